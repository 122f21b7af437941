/*
 * Drives the whole app under Robolectric. It starts activities from intents resolved against the
 * manifest, keeps them on a stack whose lifecycle it steps, hands results back to the activities
 * that asked, grants permission requests and records intents that leave the app. idle() runs the
 * main looper, notes the URL Home loaded last and follows activity starts and finishes until a
 * pass changes nothing; runUntil repeats it while real time passes. Plugin calls go through Home's
 * PluginManager, whose web view reference is swapped for a recording proxy, so exec and answer
 * read results by callback id.
 */
package com.zalreria.ksrcb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.webkit.WebView;

import com.zalreria.ksrcb.base.MainApplication;
import com.zalreria.ksrcb.constant.CBuildConfig;
import com.zalreria.ksrcb.constant.CCBuildConfig;
import com.zalreria.ksrcb.guide.ViewPagerActivity;
import com.zalreria.ksrcb.ui.HomeCdvActivity;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import bankserver.BankServer;

/**
 * Runs the app under Robolectric as Android would: the Application from the manifest, the
 * manifest's launcher activity, then each activity the app starts (pushed on a stack, the one
 * below paused and stopped) until it finishes (results handed back to the one that asked).
 * The bank server stand-in runs in this JVM. The user grants the permissions the app asks for.
 * The harness also plays the parts of the web view (a page loads) and of the page's script
 * (plugin calls through Home's PluginManager.exec, as Cordova's bridge makes them).
 */
public final class AppHarness {
    /**
     * The shared server; its URL goes into both build configs before any activity starts.
     */
    public final BankServer server;
    public final MainApplication app;
    /**
     * Controllers of the live activities, bottom first; the last one is in front.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
    /**
     * Filled only for activities started with a parent. Holds the activity that asked and the
     * request code; both are removed when the child finishes.
     */
    private final Map<Activity, Activity> parents = new HashMap<Activity, Activity>();
    private final Map<Activity, Integer> requestCodes = new HashMap<Activity, Integer>();
    /**
     * Every activity created, in start order, kept after it finishes.
     */
    private final List<Activity> shown = new ArrayList<Activity>();
    /**
     * The last permission request answered for each activity, so every request is answered once.
     */
    private final Map<Activity, PermissionsRequest> answered = new HashMap<Activity, PermissionsRequest>();
    private final List<Intent> external = new ArrayList<Intent>();
    /**
     * Results sent through the recording proxy, by callback id, oldest first. record and results
     * are synchronized because plugins may send from threads other than the test's.
     */
    private final Map<String, List<PluginResult>> results = new HashMap<String, List<PluginResult>>();
    /**
     * The last HomeCdvActivity created; pluginManager and startPage belong to it and are cleared
     * when a new Home is pushed.
     */
    private HomeCdvActivity home;
    private String startPage;
    private PluginManager pluginManager;
    /**
     * Shared by all services. In start(), pageReady's call is the first numbered one, so it gets
     * CCNativeUI1, and a later call to CCUtils would get CCUtils2.
     */
    private int nextCallbackId;

    /**
     * The app is pointed at the server before the first activity starts. The Application is the
     * one Robolectric built from the manifest.
     */
    private AppHarness() throws Exception {
        server = BankServer.shared();
        CBuildConfig.SVC_URL = server.url();
        CCBuildConfig.SVC_URL = server.url();
        app = (MainApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * Starts the launcher activity (Home, which opens the splash) and runs the splash's checks
     * with the server serving its default data, until Home loads its start page or the splash
     * stops at a dialog.
     */
    public static AppHarness launch() throws Exception {
        // The path is relative to the working directory.
        return launch(new File("stubs/server/data"));
    }

    /** launch() with the server serving dataDir (see serverData). */
    public static AppHarness launch(File dataDir) throws Exception {
        AppHarness h = new AppHarness();
        // The data is loaded into the shared server before the first activity can make a request.
        h.server.load(dataDir);
        h.startLauncher();
        return h;
    }

    /** launch(), with the app started by this intent (a card's tag…) instead of the launcher's. */
    public static AppHarness launch(Intent intent) throws Exception {
        AppHarness h = new AppHarness();
        h.server.load(new File("stubs/server/data"));
        h.startWith(intent);
        return h;
    }

    /** launch(), then the start page loads and tells CCNativeUI it is ready: the splash closes. */
    public static AppHarness start() throws Exception {
        AppHarness h = launch();
        // null means the splash stopped at a dialog, or 30 s passed without Home loading a page.
        if (h.startPageUrl() == null) {
            throw new AssertionError("Home loaded no start page; in front: " + h.top());
        }
        // The page must have loaded before its script could call homeReady, hence this order.
        h.pageLoaded();
        h.pageReady();
        return h;
    }

    /** start(), then the first-run guide is closed: Home is in front. */
    public static AppHarness atHome() throws Exception {
        AppHarness h = start();
        // Finishing the guide is enough: idle() removes it from the stack and resumes Home below
        // it.
        h.shown(ViewPagerActivity.class).finish();
        h.idle();
        return h;
    }

    /**
     * A copy of the server's default data dir with files replaced or added: pairs of a path in
     * the data dir and its new content.
     */
    public static File serverData(String... pathAndContent) throws IOException {
        File dir = Files.createTempDirectory("bankdata").toFile();
        copy(new File("stubs/server/data"), dir);
        // Arguments are read two at a time, so an even count is required; with an odd count,
        // reading the last path's content throws. Missing parent directories of each path are
        // created.
        for (int i = 0; i < pathAndContent.length; i += 2) {
            File f = new File(dir, pathAndContent[i]);
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), pathAndContent[i + 1].getBytes(StandardCharsets.UTF_8));
        }
        return dir;
    }

    private static void copy(File from, File to) throws IOException {
        // listFiles gives null for a missing directory, which is then copied as empty. Files.copy
        // needs targets that do not exist yet, which holds for the fresh temp dir.
        File[] files = from.listFiles();
        for (File f : files == null ? new File[0] : files) {
            File target = new File(to, f.getName());
            if (f.isDirectory()) {
                target.mkdirs();
                copy(f, target);
            } else {
                Files.copy(f.toPath(), target.toPath());
            }
        }
    }

    /** Starts the manifest's launcher activity again, as a tap on the app's icon does. */
    public void startLauncher() {
        // getLaunchIntentForPackage builds the intent for the manifest's launcher entry.
        startWith(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Starts the app with this intent, until Home loads its start page or a dialog shows. */
    private void startWith(Intent intent) {
        // No parent and request code -1: nothing is handed back when this activity finishes.
        push(intent, null, -1);
        runUntil(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                // Done when Home reports a page or any dialog, such as the splash's, is showing.
                return startPageUrl() != null || dialog() != null;
            }
        }, 30000);
    }

    /**
     * An intent from outside the app (a notification, a tag, another app) starts its activity;
     * a singleTop activity already in front gets it through onNewIntent.
     */
    public void open(Intent intent) {
        push(intent, null, -1);
        idle();
    }

    public HomeCdvActivity home() {
        return home;
    }

    /** The activity in front, or null when the app has none left. */
    public Activity top() {
        // The activity of the last controller on the stack.
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Every activity the app showed, in the order they were started. */
    public List<Activity> shown() {
        return Collections.unmodifiableList(shown);
    }

    /** The activity of this class shown last, or null. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T shown(Class<T> cls) {
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (cls.isInstance(shown.get(i))) {
                return (T) shown.get(i);
            }
        }
        return null;
    }

    /** Intents the app sent out of itself (installer, settings, dialer…). */
    public List<Intent> externalIntents() {
        return Collections.unmodifiableList(external);
    }

    /** The page (not a javascript: URL) that Home's web view was told to load last, or null. */
    public String startPageUrl() {
        // lastLoadedUrl updates startPage as a side effect, so the value reflects the latest load.
        lastLoadedUrl();
        return startPage;
    }

    /** The URL Home's web view was told to load last: a page, or javascript: for an event. */
    public String lastLoadedUrl() {
        // startPage keeps the last URL that is not javascript:, so events fired later do not hide
        // the page.
        String url = home == null ? null : shadowOf(webView()).getLastLoadedUrl();
        if (url != null && !url.startsWith("javascript:")) {
            startPage = url;
        } else if (url != null && startPage == null) {
            // an event sent in the same looper pass as the page hides it: Cordova kept the page
            startPage = org.robolectric.util.ReflectionHelpers.getField(cordovaWebView(), "loadedUrl");
        }
        return url;
    }

    public WebView webView() {
        return (WebView) cordovaWebView().getView();
    }

    /** The web view reports the page it was told to load as started and finished. */
    public void pageLoaded() {
        // Robolectric's web view never reports a load itself, so the client the app installed is
        // called by hand with the start page.
        WebView view = webView();
        String url = startPageUrl();
        shadowOf(view).getWebViewClient().onPageStarted(view, url, null);
        shadowOf(view).getWebViewClient().onPageFinished(view, url);
        idle();
    }

    /** The page's script tells CCNativeUI that the page is ready. */
    public PluginResult pageReady() {
        return exec("CCNativeUI", "homeReady", "[]");
    }

    /** Home's Cordova plugin manager; results of its plugins are recorded by callback id. */
    public PluginManager pluginManager() {
        // Made once per Home and cached; push clears the cache when a new Home appears.
        if (pluginManager == null) {
            try {
                final CordovaWebView real = cordovaWebView();
                final PluginManager manager = real.getPluginManager();
                // The proxy forwards every CordovaWebView call to the real one. For
                // sendPluginResult it first records the result (args[0]) under its callback id
                // (args[1]), so the page still gets every result.
                CordovaWebView recording = (CordovaWebView) Proxy.newProxyInstance(
                        CordovaWebView.class.getClassLoader(), new Class<?>[] { CordovaWebView.class },
                        new InvocationHandler() {
                            @Override
                            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                                if (method.getName().equals("sendPluginResult")) {
                                    record((String) args[1], (PluginResult) args[0]);
                                }
                                try {
                                    return method.invoke(real, args);
                                } catch (InvocationTargetException e) {
                                    // The real web view's own exception is rethrown unwrapped, so
                                    // callers see what it threw.
                                    throw e.getCause();
                                }
                            }
                        });
                // PluginManager sends plugin results through its app field; pointing that field at
                // the proxy routes every result through record.
                Field app = PluginManager.class.getDeclaredField("app");
                app.setAccessible(true);
                app.set(manager, recording);
                pluginManager = manager;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return pluginManager;
    }

    /**
     * Calls the plugin as the bridge does (PluginManager.exec on the calling thread), then runs
     * the main looper. Returns the first result sent to callbackId, or null if none came yet.
     */
    public PluginResult exec(String service, String action, String callbackId, String rawArgs) {
        // The plugin runs on the test thread as the bridge runs it, then idle() lets work posted
        // to the main looper answer. A result sent later from another thread is not seen here;
        // answer() waits for it.
        pluginManager().exec(service, action, callbackId, rawArgs);
        idle();
        List<PluginResult> list = results(callbackId);
        // The first result may be a NO_RESULT that keeps the callback open; answer() skips those.
        return list.isEmpty() ? null : list.get(0);
    }

    /** exec with a new callback id. */
    public PluginResult exec(String service, String action, String rawArgs) {
        return exec(service, action, service + (++nextCallbackId), rawArgs);
    }

    /** The results sent so far to this callback id, oldest first. */
    public synchronized List<PluginResult> results(String callbackId) {
        // A copy, so callers can iterate while plugin threads record.
        List<PluginResult> list = results.get(callbackId);
        return list == null ? new ArrayList<PluginResult>() : new ArrayList<PluginResult>(list);
    }

    /**
     * Waits (running the main looper, 20 s at most) for a result that is not NO_RESULT; the last
     * such result, as the page reads it.
     */
    public JSONObject answer(final String callbackId) throws JSONException {
        // One-element array so the anonymous supplier can store what it finds.
        final PluginResult[] found = new PluginResult[1];
        runUntil(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                // Each check rescans all results and keeps the latest non-NO_RESULT one, so a
                // callback answered several times gives its newest answer.
                for (PluginResult r : results(callbackId)) {
                    if (r.getStatus() != PluginResult.Status.NO_RESULT.ordinal()) {
                        found[0] = r;
                    }
                }
                return found[0] != null;
            }
        }, 20000);
        // After 20 s without a real answer the test fails, naming the callback id.
        if (found[0] == null) {
            throw new AssertionError(callbackId + " answered nothing");
        }
        // The message must be a JSON object; a plain string result makes this throw JSONException.
        return new JSONObject(found[0].getMessage());
    }

    private synchronized void record(String callbackId, PluginResult result) {
        List<PluginResult> list = results.get(callbackId);
        if (list == null) {
            list = new ArrayList<PluginResult>();
            results.put(callbackId, list);
        }
        list.add(result);
    }

    /** Runs what is due on the main looper and follows the activities started and finished. */
    public void idle() {
        // Looping is needed because following a start or finish runs lifecycle callbacks that can
        // post more work or start more activities. It stops after a pass that changed nothing.
        boolean changed = true;
        while (changed) {
            ShadowLooper.idleMainLooper();
            lastLoadedUrl();
            changed = followActivities();
        }
    }

    /**
     * Runs the main looper (background work such as HTTP goes on meanwhile), the app's clock
     * keeping pace with real time, until done, for at most timeoutMs. Returns done's last answer.
     */
    public boolean runUntil(BooleanSupplier done, long timeoutMs) {
        // The clock moves by the real time that passed since the last round, so timers due in that
        // span fire. A 10 ms sleep plus 5 ms of idling moves it about 15 ms.
        long end = System.currentTimeMillis() + timeoutMs;
        long last = System.currentTimeMillis();
        while (true) {
            idle();
            // done is checked before the deadline, so a condition met on the last pass still
            // returns true.
            if (done.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set and gives up as on a timeout.
                Thread.currentThread().interrupt();
                return false;
            }
            long now = System.currentTimeMillis();
            ShadowLooper.idleMainLooper(now - last, TimeUnit.MILLISECONDS);
            last = now;
        }
    }

    /** Moves the app's clock on by ms (timers fire), following the activities. */
    public void advance(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
        idle();
    }

    /** Answers the user's part of a permission request: grants all asked for. */
    private void grantRequestedPermissions(Activity activity) {
        ShadowActivity shadow = shadowOf(activity);
        PermissionsRequest request = shadow.getLastRequestedPermission();
        // Compared by identity with the request answered last, so a request is not answered again
        // on later passes.
        if (request != null && answered.get(activity) != request) {
            answered.put(activity, request);
            shadowOf((Application) app).grantPermissions(request.requestedPermissions);
            // A zero-filled array: 0 is PackageManager.PERMISSION_GRANTED, so the activity reads
            // every permission as granted.
            int[] granted = new int[request.requestedPermissions.length];
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        }
    }

    private boolean followActivities() {
        boolean changed = false;
        Activity top = top();
        if (top != null) {
            List<ShadowActivity.IntentForResult> started = new ArrayList<ShadowActivity.IntentForResult>();
            ShadowActivity.IntentForResult next;
            // Starts are popped newest first. Inserting each at the front restores start order, so
            // they are pushed in order and the last one started ends up on top.
            while ((next = shadowOf(top).getNextStartedActivityForResult()) != null) {
                started.add(0, next);
            }
            // Clears the record of starts, so they are not pushed again on the next pass.
            shadowOf(top).clearNextStartedActivities();
            for (ShadowActivity.IntentForResult s : started) {
                push(s.intent, top, s.requestCode);
                changed = true;
            }
            // Every activity on the stack, not only the top one, gets its pending permission
            // request answered.
            for (ActivityController<? extends Activity> c : new ArrayList<ActivityController<? extends Activity>>(stack)) {
                grantRequestedPermissions(c.get());
            }
        }
        // Walks from the top down, so removing index i does not shift the entries still to check.
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            Activity activity = c.get();
            if (activity.isFinishing()) {
                // Only the top activity is resumed, so only it needs a pause; the ones below were
                // paused and stopped when they were covered.
                boolean wasTop = i == stack.size() - 1;
                if (wasTop) {
                    c.pause();
                }
                c.stop().destroy();
                stack.remove(i);
                ActivityController<? extends Activity> below = wasTop && !stack.isEmpty() ? stack.get(stack.size() - 1) : null;
                if (below != null) {
                    // The activity below is restarted, given its result, then resumed.
                    // onActivityResult thus comes before onResume, as on a device.
                    below.restart();
                }
                Activity parent = parents.remove(activity);
                Integer requestCode = requestCodes.remove(activity);
                // Request codes below zero mean no result was asked for, as with the launcher's
                // -1; nothing is delivered for them.
                if (parent != null && requestCode != null && requestCode >= 0) {
                    shadowOf(parent).callOnActivityResult(requestCode, shadowOf(activity).getResultCode(),
                            shadowOf(activity).getResultIntent());
                }
                if (below != null) {
                    below.resume();
                }
                changed = true;
            }
        }
        return changed;
    }

    @SuppressWarnings("unchecked")
    private void push(Intent intent, Activity parent, int requestCode) {
        // Activity.requestPermissions starts an intent with this action for the system's
        // permission dialog. It is not pushed; grantRequestedPermissions answers the request
        // instead.
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            return; // the system's permission dialog: answered by grantRequestedPermissions
        }
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // Intents that resolve to nothing or to another package leave the app: they are recorded,
        // not run.
        if (info == null || !app.getPackageName().equals(info.activityInfo.packageName)) {
            external.add(intent);
            return;
        }
        ActivityInfo a = info.activityInfo;
        // An activity-alias names its targetActivity, which is the class to build.
        String name = a.targetActivity != null ? a.targetActivity : a.name;
        Class<? extends Activity> cls;
        try {
            cls = (Class<? extends Activity>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("manifest names a missing activity " + name, e);
        }
        if (!stack.isEmpty()) {
            ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
            // With the same class on top and singleTop, set by launch mode or by flag, the intent
            // goes to onNewIntent and no new instance is made.
            if (top.get().getClass() == cls && (a.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP
                    || (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0)) {
                top.newIntent(intent);
                return;
            }
            top.pause().stop();
        }
        // The new activity goes on the stack, and setup() then runs its lifecycle up to resumed
        // and visible.
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
        stack.add(c);
        c.setup();
        Activity activity = c.get();
        shown.add(activity);
        if (parent != null) {
            parents.put(activity, parent);
            requestCodes.put(activity, requestCode);
        }
        // A new Home has a new web view, so the cached manager and start page are dropped.
        if (activity instanceof HomeCdvActivity) {
            home = (HomeCdvActivity) activity;
            pluginManager = null;
            startPage = null;
        }
    }

    private CordovaWebView cordovaWebView() {
        try {
            // Before any Home exists, reading the field of null fails; that failure is rethrown as
            // IllegalStateException.
            Field f = CordovaActivity.class.getDeclaredField("appView");
            f.setAccessible(true);
            return (CordovaWebView) f.get(home);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The dialog the app showed last, while it shows; else null. */
    public Dialog dialog() {
        // getLatestDialog still returns a dismissed dialog, hence the isShowing check.
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** The text of a TextView in the dialog shown, by id; null when none shows. */
    public String dialogText(int id) {
        Dialog d = dialog();
        // Throws when the showing dialog has no view with this id.
        return d == null ? null : String.valueOf(((android.widget.TextView) d.findViewById(id)).getText());
    }
}
