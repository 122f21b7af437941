/*
 * Builds the app's Cordova host activity under Robolectric, loads the bundled start page and lets
 * tests call plugins as the JS bridge would. exec sends a call under a new numbered callback id,
 * idles the main looper and pops the next message from the native-to-JS queue; result cuts the
 * text after the callback id. popAndEncode returns whichever message is next, whatever its id, so
 * answers must be read in the order they were queued.
 */
package com.zalreria.cordova.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;

import com.zalreria.ksrcb.base.BaseCdrActivity;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.NativeToJsMessageQueue;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/**
 * The app's Cordova host (BaseCdrActivity) with the app's config.xml; exec calls a plugin through
 * its plugin manager as the bridge does and reads the answer from the native-to-JS queue the page
 * would read.
 */
class PluginHost {

    final ActivityController<BaseCdrActivity> controller;
    final Activity host;
    final CordovaWebView webView;
    final NativeToJsMessageQueue queue;
    /**
     * The number of execRaw calls so far. The latest call's callback id is its service name
     * followed by this number, e.g. "CCiProtect3" for the third call.
     */
    int calls;

    PluginHost() {
        controller = Robolectric.buildActivity(BaseCdrActivity.class).setup();
        CordovaActivity activity = controller.get();
        String page = "file:///android_asset/www/index.html";
        activity.loadUrl(page);
        host = activity;
        // appView is CordovaActivity's web view field, read by reflection.
        webView = ReflectionHelpers.getField(host, "appView");
        // The web view loads the page: else Cordova's load timeout fires 20 s later, in a later test.
        WebView view = (WebView) webView.getView();
        // The client's start and finish callbacks are called by hand because the Robolectric web
        // view reports no load itself.
        shadowOf(view).getWebViewClient().onPageStarted(view, page, null);
        shadowOf(view).getWebViewClient().onPageFinished(view, page);
        queue = ReflectionHelpers.getField(webView, "nativeToJsMessageQueue");
        // A no-op bridge is added and selected so that messages stay in the queue for popAndEncode
        // instead of being sent to a page.
        queue.addBridgeMode(new NativeToJsMessageQueue.NoOpBridgeMode());
        queue.setBridgeMode(0);
    }

    /** The result object of the call; null when it answered nothing (yet). */
    JSONObject exec(String service, String action, Object... args) throws Exception {
        String message = execRaw(service, action, args);
        return message == null ? null : new JSONObject(message);
    }

    /** The encoded answer of the call (after its callback id); null when none. */
    String execRaw(String service, String action, Object... args) {
        String id = service + (++calls);
        // Args go in as a JSON array string, as the bridge passes them.
        webView.getPluginManager().exec(service, action, id, new JSONArray(Arrays.asList(args)).toString());
        shadowOf(Looper.getMainLooper()).idle();
        return result(id);
    }

    String result(String callbackId) {
        // Pops the next pending message and keeps the text after the callback id and one space.
        // null when the queue is empty.
        String message = queue.popAndEncode(false);
        return message == null ? null : message.substring(message.indexOf(callbackId + " ") + callbackId.length() + 1);
    }
}
