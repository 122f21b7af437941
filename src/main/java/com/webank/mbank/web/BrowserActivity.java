/*
 * Hosts a bridged web page in a full-screen activity whose title bar, back button, icons and
 * progress bar are driven by the page through plugins and the `WeWebComponent` calls. The static
 * launch helpers pack the URL, config class, debug flag, theme and two booleans into intent
 * extras. `onCreate` reads those extras, builds the views and the web view, registers plugins and
 * loads the URL. The shared `state` object records the back mode, icon mode, title text and swipe
 * flag; the title-bar setters write it and `onBackPressed` reads it to decide between finishing,
 * walking history, asking the page, or deferring to a listener. Page events from the web view are
 * mirrored to an optional `PageStatusListener`, and activity and permission results are forwarded
 * to registered listeners and the file chooser.
 */
package com.webank.mbank.web;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.webank.mbank.web.debug.DebugDialog;
import com.webank.mbank.web.plugin.PopActionPlugin;
import com.webank.mbank.web.plugin.TitleBarPlugin;
import com.webank.mbank.web.plugin.X5ConfigPlugin;
import com.webank.mbank.web.util.BrowserBundleConfig;
import com.webank.mbank.web.util.DeviceInfo;
import com.webank.mbank.web.webview.PageStatusListener;
import com.webank.mbank.web.webview.WeBridge;
import com.webank.mbank.web.webview.WeBridgeWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;

public class BrowserActivity extends Activity implements WeWebComponent, PageStatusListener {


    public static final String PRESS_BACK_ACTION_JSON = "{\"action\":\"user_opt\",\"param\":{\"type\":\"press_back\"}}";
    public static final String APP_URI_KEY = "KEY_APP_URI";
    public static final String CONFIG_KEY = "KEY_CONFIG";
    public static final String DEBUG_KEY = "KEY_DEBUG";
    public static final String TRANSLUCENT_STATUS_KEY = "key_translucent_status";
    public static final String TRANSLUCENT_NAVIGATION_KEY = "key_translucent_navigation";
    public static final String THEME_KEY = "key_theme";

    private PageStatusListener pageStatusListener;
    private FileChooserHelper fileChooser;
    private BackPressListener backPressListener;
    private WebEventListener lifecycleListener;
    private List<ActivityResultListener> activityResultListeners;
    private View customView;
    protected BrowserBundleConfig appParams;
    private ThemeHelper titleBarController;
    private WeConfig webConfig;
    private RelativeLayout rootLayout;
    private RelativeLayout titleBar;
    WeBridgeWebView webView;
    private TextView pageTitleView;
    private RelativeLayout returnLayout;
    private ImageView upImage;
    private TextView titleView;
    private LinearLayout moreLayout;
    private ImageView moreImage;
    private FrameLayout webContainer;
    private Timer timer;
    private String appUrl;

    /**
     * Shared page state: the back-handling, title and progress code all read and write this one
     * object, and `getAppConfig` exposes it to outside callers.
     */
    WebConfig state = new WebConfig();
    private ProgressBar progressBar = null;
    /**
     * True once the first load of `appUrl` has finished; `onCreate` clears it before each load and
     * `onDestroy` clears it again, so `checkFirstPage` can tell a first finish from a repeat.
     */
    private boolean pageLoaded = false;
    int retryCount = 0;
    long startTime = 0;

    static DebugDialog createDialog(BrowserActivity context, WeBridgeWebView webView) {
        return context.createDebugHelper(webView);
    }

    public static void startForResult(Activity activity, int requestCode, String url, Class config, boolean debug, String theme) {
        launch(activity, requestCode, url, config, debug, theme, true,false);
    }

    /**
     * The `cache` flag is stored under `TRANSLUCENT_STATUS_KEY` and `fullscreen` under
     * `TRANSLUCENT_NAVIGATION_KEY`; `initViews` reads them back from those same keys, with
     * defaults of true and false. An empty or null URL throws before any intent is sent.
     */
    public static void launch(Context context, int requestCode, String url, Class config, boolean debug, String theme, boolean cache, boolean fullscreen) {
        Intent intent = new Intent(context, BrowserActivity.class);
        if (TextUtils.isEmpty(url)) throw new IllegalArgumentException("appUrl cannot be null");
        intent.putExtra(APP_URI_KEY, url);
        intent.putExtra(CONFIG_KEY, config);
        intent.putExtra(DEBUG_KEY, debug);
        intent.putExtra(THEME_KEY, theme);
        intent.putExtra(TRANSLUCENT_STATUS_KEY, cache);
        intent.putExtra(TRANSLUCENT_NAVIGATION_KEY, fullscreen);

        // From an `Activity`, the request code goes to `startActivityForResult`, and the value -1
        // used by `start` and `startWithConfig` means no result is delivered. Any other `Context`
        // starts the activity plainly and ignores the request code.
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, requestCode);
        } else {
            context.startActivity(intent);
        }
    }

    public static void start(Context context, String url) {
        launch(context, -1, url, null, false, null,true,false);
    }

    public static void startWithConfig(Context context, String url, Class config, boolean debug, String theme) {
        launch(context, -1, url, config, debug, theme, true,false);
    }


    private void bindLongClick(WeBridgeWebView webView) {
        titleBar.setOnLongClickListener(new WebViewLongClickListener(this, webView));
    }

    private void setHardwareLayer(boolean isX5Core) {
        // `&&` binds tighter than `||`, so this reads as (SDK below 19 and not the X5 core) or
        // hardware acceleration switched off in config, always gated on SDK 11 or later. Example:
        // SDK 18 with the system core gives a software layer; SDK 21 gives one only when the
        // config flag is set.
        if (Build.VERSION.SDK_INT >= 11 && (Build.VERSION.SDK_INT < 19 && !isX5Core || WeConfig.getInstance(this).isNoHardwareAcc())) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    private DebugDialog createDebugHelper(WeBridgeWebView webView) {
        DebugDialog helper = new DebugDialog(webView, this, appParams.getAppUri());
        // A view can have only one parent, so `customView` is detached from a `LinearLayout`
        // parent before being inserted at the top of the debug view.
        if (customView != null) {
            ViewParent parent = customView.getParent();
            if (parent instanceof LinearLayout) {
                LinearLayout layout = (LinearLayout) parent;
                layout.removeView(customView);
            }
            helper.getDebugView().addView(customView, 0);
        }
        return helper;
    }


    private void logX5Status(boolean success) {
        int sdkVersion = X5Compat.getSdkVersion(this);
        int coreVersion = X5Compat.getCoreVersion(this);
        state.extraObjects.put("imei", DeviceInfo.getImei(this));
        state.extraObjects.put("x5sdkversion", sdkVersion);
        state.extraObjects.put("x5", success);
        state.extraObjects.put("x5version", coreVersion);
        state.extraObjects.putAll(DeviceInfo.getDeviceExtras(this));

        WeLog.info("H5Activity", "x5 status : " + (success ? "success" : "failed"));
        WeLog.info("H5Activity", "x5 version : " + coreVersion);
        WeLog.info("H5Activity", "x5 sdk version : " + sdkVersion);
    }

    private void bindClick(WeBridgeWebView webView) {
        titleBar.setOnClickListener(new DebugClickListener(this, webView));
    }

    final void applyTitle(final String title) {
        if (pageTitleView != null) {
            pageTitleView.setVisibility(View.GONE);
        }
        if (titleView != null && webView != null) {
            String url = webView.getUrl();
            if (url == null) {
                url = "";
            }
            if (!title.startsWith("http://") && !title.startsWith("https://") && !url.equals(title)) {
                state.url = title;
                if (TextUtils.isEmpty(title))
                    setTitleText2("");
                else
                    setTitleText2(title);
            } else {
                state.url = "";
                setTitleText2("");
            }
        }
    }

    /**
     * Same filter as `applyTitle`, but it writes to the subtitle view, shows it, and stores
     * `title` in `state.url` even when the displayed text is cleared.
     */
    final void applySubtitle(final String title) {
        if (pageTitleView != null) {
            pageTitleView.setVisibility(View.VISIBLE);
            String url = webView.getUrl();
            if (url == null) {
                url = "";
            }
            if (!title.startsWith("http://") && !title.startsWith("https://") && !url.equals(title)) {
                state.url = title;
                if (TextUtils.isEmpty(title))
                    setSubtitleText("");
                else
                    setSubtitleText(title);
            } else {
                state.url = title;
                setSubtitleText("");
            }
        }
    }

    private void setTitleText2(String text) {
        titleView.setText(text);
    }

    private void setSubtitleText(String text) {
        pageTitleView.setText(text);
    }


    /**
     * Only finishes of the exact launch URL count. The first one hands the web view to the
     * lifecycle listener once; any later finish of the same URL is logged as an error.
     */
    private void checkFirstPage(String url) {
        if (url.equals(appUrl)) {
            WeLog.debug("H5Activity", "首页监听");
            if (!pageLoaded) {
                if (lifecycleListener != null) {
                    lifecycleListener.onWebViewBound(webView);
                }
                pageLoaded = true;
            } else if (pageLoaded) {
                WeLog.debug("H5Activity", "onPageFinish error occur: reload app url .");
                Logger.logError(new IllegalStateException("load app url again:" + url));
            }
        }
    }

    private void startTimer() {
        timer = new Timer();
        // Runs `UiThreadTimerTask` every 500 ms after an initial 500 ms delay until `stopTimer`
        // cancels it.
        timer.schedule(new UiThreadTimerTask(this), 500, 500);
    }


    final void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Requires `webView` to exist, so `onCreate` calls this only after `initViews`.
     */
    private void registerPlugins() {
        webView.registerPlugin(new PopActionPlugin(this));
        webView.registerPlugin(new X5ConfigPlugin(this));
        webView.registerPlugin(new TitleBarPlugin(this, this));
    }

    private void initViews() {
        rootLayout = (RelativeLayout) findViewById(R.id.h5_app_root);
        webContainer = (FrameLayout) findViewById(R.id.h5_webview_container);

        webView = new WeBridgeWebView(this);
        webContainer.addView(webView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        titleBar = (RelativeLayout) findViewById(R.id.titlebar);
        pageTitleView = (TextView) findViewById(R.id.pageTitleTv);
        titleView = (TextView) findViewById(R.id.titleTv);
        moreLayout = (LinearLayout) findViewById(R.id.ll_btnMore);
        moreImage = (ImageView) moreLayout.findViewById(R.id.btn_more);
        progressBar = (ProgressBar) findViewById(R.id.progressBar1);
        returnLayout = (RelativeLayout) findViewById(R.id.returnRl);
        upImage = (ImageView) findViewById(R.id.upIb);
        ImageView bgImage = (ImageView) findViewById(R.id.bg_full);
        View statusbarHolder = findViewById(R.id.status_bar_holder);

        // Theme and flags come from the launch extras. A missing theme name falls back to the
        // default theme, and the config must be applied to `state` before `ThemeHelper` is built
        // from it.
        String themeName = null;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            state.cacheEnabled = extras.getBoolean(TRANSLUCENT_STATUS_KEY, true);
            state.fullscreen = extras.getBoolean(TRANSLUCENT_NAVIGATION_KEY, false);
            themeName = extras.getString(THEME_KEY);
        }
        if (!TextUtils.isEmpty(themeName)) {
            state.themeConfig = ThemeConfig.get(this, themeName);
        } else {
            state.themeConfig = ThemeConfig.getDefault(this);
        }
        state.applyTheme(state.themeConfig);

        titleBarController = new ThemeHelper(this, state);
        titleBarController.bindViews(rootLayout, bgImage, statusbarHolder, titleBar, pageTitleView, returnLayout, upImage, titleView, moreLayout, moreImage, progressBar, webView);

        titleBarController.applyTheme(state.themeConfig);

        returnLayout.setOnClickListener(new BackClickListener(this));
        // Must come after `titleBarController` is assigned, because the back-mode path shows or
        // hides the title through it. The icon value of -1 makes a system back press step one page
        // back in history.
        this.setBackMode(BackMode.BACK, -1);
        webView.setPageStatusListener(this);
        fileChooser = new FileChooserHelper(this);
        webView.setFileChoseListener(fileChooser);

    }

    @Override
    public WeBridgeWebView getWebView() {
        return webView;
    }

    @Override
    public void setTitleBarColor(int value) {
        titleBarController.setBackgroundColor(value);
    }

    @Override
    public void setProgressRange(int min, int max) {
        titleBarController.applyThemeColor(min, max);
    }

    @Override
    public void showIcon(int fullResId, Bitmap bitmap, int defaultResId, boolean isCircle, boolean canBlur) {
        // A positive resource id wins over the bitmap; with neither present, a null drawable goes
        // to the theme helper together with `defaultResId`.
        Drawable drawable = null;
        if (fullResId > 0) {
            drawable = getResources().getDrawable(fullResId);
        } else if (bitmap != null) {
            drawable = new BitmapDrawable(bitmap);
        }
        titleBarController.setBackground(drawable, defaultResId, isCircle, canBlur);
    }

    public void onFileChosen(Uri uri) {
        webView.onFileChooseFinish(uri);
    }

    public void setTitleLongClickListener(View.OnLongClickListener longClickListener) {
        titleBar.setOnLongClickListener(longClickListener);
    }

    public void setCustomView(View customView) {
        this.customView = customView;
    }

    /**
     * Creates the list lazily and skips duplicates according to `equals`, so a bridge registered
     * twice receives each activity result only once.
     */
    public void addJsBridge(ActivityResultListener bridge) {
        if (bridge != null) {
            if (activityResultListeners == null)
                activityResultListeners = new ArrayList<>();
            if (!activityResultListeners.contains(bridge))
                activityResultListeners.add(bridge);
        }
    }

    @Override
    public void setBackPressListener(BackPressListener listener) {
        this.backPressListener = listener;
    }

    /**
     * Changes only the mode and keeps the current icon mode stored in `state`.
     */
    @Override
    public void setBackMode(BackMode mode) {
        setBackMode(mode, state.getStatusIconMode());
    }

    @Override
    public void setBackMode(BackMode mode, int icon) {
        // Stores the enum and passes its name to `loadUrl(String, int)`, which shows or hides the
        // title bar and records both values that `onBackPressed` reads later.
        this.state.backAction = mode;
        loadUrl(mode.name(), icon);
    }

    @Override
    public void setPageHandler(WebEventListener listener) {
        this.lifecycleListener = listener;
    }


    @Override
    public void setWebConfig(ActionCallback callback) {
        if (callback != null) {
            moreLayout.setOnClickListener(new CallbackClickListener(this, callback));
        }
    }

    @Override
    public void addPageStatusListener(PageStatusListener listener) {
        this.pageStatusListener = listener;
    }

    /**
     * Only records the back-action name; unlike the two-argument overload, it leaves the title bar
     * visibility and icon mode untouched.
     */
    @Override
    public void loadUrl(String type) {
        state.backActionName = type;
    }

    @Override
    public void loadUrl(String type, int iconType) {
        // Only `HIDDEN`, compared case-insensitively, hides the title bar; every other name shows
        // it.
        if (BackMode.HIDDEN.name().equalsIgnoreCase(type)) {
            titleBarController.hideTitle();
        } else {
            titleBarController.showTitle();
        }
        state.backActionName = type;
        this.state.statusIconMode = iconType;
    }

    @Override
    public void setLeftButton(boolean show, int resId, Bitmap bitmap) {
        Drawable backIcon = null;
        if (resId > 0) {
            backIcon = getResources().getDrawable(resId);
        } else if (bitmap != null) {
            backIcon = new BitmapDrawable(bitmap);
        } else {
            // With neither a resource nor a bitmap there is nothing to draw, so the button is
            // forced hidden whatever the caller passed.
            show = false;
        }
        titleBarController.setBackIcon(show, backIcon);
    }

    @Override
    public void setRightText(boolean zoom, String title, boolean isMainTitle) {
        // Turning zoom on shows the main title and sets `swipeable` from `isMainTitle`; an empty
        // title leaves the old text in place. Turning it off hides the view and leaves `swipeable`
        // as it was. `swipeable` later decides which view `setTitleText` and `setTitleColors`
        // target.
        state.zoomEnabled = zoom;
        if (zoom) {
            titleView.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(title)) {
                setTitleText2(title);
            }
            state.swipeable = isMainTitle;
        } else {
            titleView.setVisibility(View.GONE);
        }
    }

    @Override
    public void setButtonsVisible(boolean backVisible, boolean titleVisible, boolean menuVisible) {
        titleBarController.setWindowFlags(backVisible, titleVisible, menuVisible);
    }

    protected boolean shouldLoadPage(WeBridgeWebView webView, Bundle bundle) {
        return true;
    }

    @Override
    public FileChooserHelper getFileChooser() {
        return fileChooser;
    }

    /**
     * Treats `mode` as a history step count: negative goes back, positive goes forward. Zero
     * switches to hidden back mode instead of navigating.
     */
    @Override
    public void setTitleMode(int mode) {
        WeLog.debug("H5Activity", "go back or forward:" + mode);
        if (mode == 0) {
            setBackMode(BackMode.HIDDEN, 0);
            return;
        }
        // If the exact step is possible it is taken. A backward step past the start of history
        // closes the activity.
        if (webView.canGoBackOrForward(mode)) {
            webView.goBackOrForward(mode);
        } else if (mode < 0) {
            finish();
        } else if (mode > 0) {
            // Probes forward one step at a time to find the furthest reachable entry. Example:
            // `mode` 3 with two forward entries: steps 1 and 2 succeed and step 3 fails, so
            // `modeAbs` ends at 3 and the view moves forward 2. With no forward history nothing
            // happens.
            int modeAbs = 1;
            while (webView.canGoBackOrForward(modeAbs)) {
                modeAbs++;
            }
            if (modeAbs > 1) {
                webView.goBackOrForward(modeAbs - 1);
            }
        } else {
            finish();
        }
    }

    @Override
    public void setTitleColors(int foreground, int background) {
        // `swipeable`, set through `setRightText`, chooses whether the colours style the
        // right-hand text or the title.
        if (state.swipeable) {
            titleBarController.setRightTextStyle(foreground, background);
        } else {
            titleBarController.setTitleStyle(foreground, background);
        }
    }


    public void removeJsBridge(ActivityResultListener bridge) {
        if (bridge != null) {
            if (activityResultListeners == null)
                activityResultListeners = new ArrayList<>();
            if (activityResultListeners.contains(bridge)) {
                activityResultListeners.remove(bridge);
            }
        }
    }

    @Override
    public void handleBackMode(BackMode type) {
        handleBackMode(type, -1);
    }

    @Override
    public void handleBackMode(BackMode type, int icon) {
        setBackMode(type,icon);
        if (type != BackMode.HIDDEN) {
            onBackPressed();
        }
    }

    @Override
    public void setPageTitle(String title) {

    }

    @Override
    public void setRightButton(boolean show, int resId, Bitmap bitmap) {
        Drawable rightIcon = null;
        if (resId > 0) {
            rightIcon = getResources().getDrawable(resId);
        } else if (bitmap != null) {
            rightIcon = new BitmapDrawable(bitmap);
        } else {
            show = false;
        }
        titleBarController.setRightIcon(show, rightIcon);
    }

    @Override
    public void setTitleText(String title) {
        // A null title becomes an empty string. `swipeable` picks the main title view or the
        // subtitle view, and neither path hides or shows a view.
        if (title == null) {
            title = "";
        }
        this.state.url = title;
        if (this.state.swipeable) {
            setTitleText2(title);
        } else {
            setSubtitleText(title);
        }
    }

    public boolean isPageLoaded() {
        return pageLoaded;
    }

    @Override
    public WebConfig getAppConfig() {
        return state;
    }

    @Override
    public View getTitleBarView() {
        // Returns the back-button layout, not the whole title bar.
        return this.returnLayout;
    }

    @Override
    public WeBridge getBridge() {
        return webView;
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public ImageView getLogoView() {
        return moreImage;
    }

    @Override
    public Resources getResources() {
        // `setToDefaults` leaves font scale at 1 and the other fields undefined, and this
        // configuration is pushed into the resources on every lookup before they are returned.
        Resources res = super.getResources();
        Configuration config = new Configuration();
        config.setToDefaults();                           //置为默认配置
        res.updateConfiguration(config, res.getDisplayMetrics());      //设置系统配置
        return res;
    }

    @Override
    public Map<String, Object> getExtraParams() {
        return state.extraObjects;
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void goBack() {
        WeLog.debug("H5Activity", "close browser.");
        finish();
    }

    public RelativeLayout getTitleBar() {
        return titleBar;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results go to every registered listener in registration order; the base implementation
        // is not called.
        if (activityResultListeners != null) {
            for (int i = 0; i < activityResultListeners.size(); i++) {
                activityResultListeners.get(i).handleResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onBackPressed() {
        WeLog.info("H5Activity", "onBackPress:" + state.backAction.name());
        // Order matters: while a load is in progress, or in `CLOSE` mode, back always closes the
        // activity before any other mode is checked. Names are compared case-insensitively with
        // the enum names.
        if (state.loading || BackMode.CLOSE.name().equalsIgnoreCase(state.backActionName)) {
            finish();
            return;
        }

        if (BackMode.BACK.name().equalsIgnoreCase(state.backActionName)) {
            // In `BACK` mode the stored icon mode doubles as the history step. Example: -1 goes
            // back one page, or finishes when there is none.
            setTitleMode(state.statusIconMode);
        } else if (BackMode.BY_H5.name().equalsIgnoreCase(state.backActionName)) {
            // In `BY_H5` mode the press is reported to the page as a JSON message and the page
            // decides what happens.
            webView.sendMsgToJs(PRESS_BACK_ACTION_JSON);
            return;
        } else if (BackMode.HIDDEN.name().equalsIgnoreCase(state.backActionName)) {
            WeLog.debug("H5Activity", "onPressBack:user press system back and back type is hidden.");
        } else {
            // Any other action name goes first to the back-press listener, which consumes the
            // press by returning true. Otherwise the default back behaviour runs.
            if (backPressListener != null && backPressListener.onBackPress(this, state.backActionName)) {
                WeLog.debug("H5Activity", "onBackPress:BackPressListener process it");
                return;
            }
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature must be requested before `setContentView`, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        webConfig = WeConfig.getInstance(this);
        webConfig.resetX5Temporary();// 每次都重置x5加载状态

        setContentView(R.layout.webank_activity_web_app);
        initViews();
        registerPlugins();

        appParams = new BrowserBundleConfig();

        // If the launch extras fail validation, a toast is shown and the activity finishes before
        // any X5 setup or page load.
        if (!appParams.initialize(this, getIntent().getExtras())) {
            Toast.makeText(this, "参数不足", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            boolean x5Core = X5Compat.isX5Core(webView);
            // The X5 status is written only while it still holds its initial value, so the first
            // activity to get here records whether the X5 core was active.
            if (X5Status.getStatus().equals("未设置")) {
                X5Status.setStatus(x5Core ? "已打开" : "未开启");// 第一次加载记录x5状态
            }
            setHardwareLayer(x5Core);
            logX5Status(x5Core);

            // Subclasses can override `shouldLoadPage` to skip the automatic load; the timer then
            // does not start either.
            if (shouldLoadPage(webView, getIntent().getExtras())) {
                WeLog.debug("H5Activity", "load page start: " + System.currentTimeMillis());
                // load app page
                appUrl = appParams.getAppUri();
                WeLog.info("H5Activity", "load app url:" + appUrl);
                // Cleared just before loading so that the next finish of `appUrl` counts as the
                // first.
                pageLoaded = false;
                webView.loadUrl(appUrl);
                WeLog.debug("H5Activity", "load page end: " + System.currentTimeMillis());

                // start timer
                startTimer();
            }
            if (lifecycleListener != null) {
                lifecycleListener.onPageCreated(this);
            }
            BridgeActionHandler.attachActivity(this);
        }
    }

    @Override
    protected void onDestroy() {
        // Loading a blank page and clearing history before detaching and destroying the view
        // releases the page content. Any throwable is logged so that the cleanup below still runs.
        try {
            // clear resource
            webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            webView.clearHistory();
            webContainer.removeAllViews();

            webView.destroy();
            webView = null;
            ((ViewGroup) getWindow().getDecorView()).removeAllViews();
        } catch (Throwable e) {
            Log.d("H5Activity", "onDestroy: onDestroy clean error:" + e.getMessage());
            Logger.logError(e);
        }
        // Stops the timer, resets the load flag, notifies the lifecycle listener and resets the
        // bridge handler, all after the web view teardown and before the base `onDestroy`.
        stopTimer();

        pageLoaded = false;
        if (lifecycleListener != null) {
            lifecycleListener.onPageFinished(this);
        }
        BridgeActionHandler.reset();
        super.onDestroy();
    }

    @Override
    public void onPageFinish(String url) {
        WeLog.info("H5Activity", "onPageFinish:" + url);
        checkFirstPage(url);
        if (pageStatusListener != null) {
            pageStatusListener.onPageFinish(url);
        }
    }

    @Override
    public void onPageStart(String url) {
        WeLog.info("H5Activity", "onPageStart:" + url);
        if (pageStatusListener != null) {
            pageStatusListener.onPageStart(url);
        }
    }

    @Override
    public void onProcessChanged(int newProgress) {
        WeLog.debug("H5Activity", "newProgress:" + newProgress);
        // The progress bar is updated only when `state.hideNavigation` is set. Any value other
        // than 100 shows it, and 100 hides it. The listener is notified in every case.
        if (state != null && state.hideNavigation && progressBar != null) {
            progressBar.setProgress(newProgress);
            if (newProgress != 100) {
                progressBar.setVisibility(View.VISIBLE);
            } else {
                progressBar.setVisibility(View.GONE);
            }
        }

        if (pageStatusListener != null) {
            pageStatusListener.onProcessChanged(newProgress);
        }
    }

    @Override
    public void onReceivedError(int errorCode, String description, String failingUrl) {
        WeLog.error("H5Activity", "error occur:ulr=" + failingUrl + ",type=" + errorCode + ",msg=" + description);
        if (pageStatusListener != null) {
            pageStatusListener.onReceivedError(errorCode, description, failingUrl);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Permission results go to the file chooser, which owns the permission requests made while
        // picking a file.
        fileChooser.forwardPermissionResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        WeLog.debug("H5Activity", "onResume");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start. In debug mode the web view's debug features are switched on and a
        // long press on the title bar is bound; otherwise a click listener is bound only when
        // config enables the debug view. Each run replaces the earlier listener.
        if (appParams.isDebug()) {
            webView.openDebug();
            bindLongClick(webView);// 添加debug模式打开标题栏debug界面的功能
        } else {
            if (WeConfig.getInstance(this).isOpenDebugView()) {
                bindClick(webView);
            }
        }
    }

    /**
     * Gets any back-action name that is not one of the built-in modes; returning true marks the
     * press as handled and skips the default back behaviour.
     */
    public interface BackPressListener {
        boolean onBackPress(BrowserActivity activity, String action);
    }

    /**
     * Registered through `addJsBridge`; each registered listener gets every activity result,
     * whatever the request code.
     */
    public interface ActivityResultListener {
        void handleResult(int requestCode, int resultCode, Intent data);
    }

}
