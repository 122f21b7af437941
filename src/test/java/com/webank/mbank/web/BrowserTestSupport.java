package com.webank.mbank.web;

import android.app.Activity;
import android.os.Bundle;

import com.webank.mbank.web.webview.WeBridgeWebView;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Opens the SDK's page the way the app does (WeSDK.launch from a host activity) and plays the
 * page's side of the JS bridge.
 */
public class BrowserTestSupport {

    /** The SDK's server, on this machine. */
    public static final String SERVER = "http://localhost:8089/webank/";

    static {
        // Runs when the class is first loaded, which is before any launch() here, so the property
        // is set before the SDK is started.
        System.setProperty("webank.svc.url", SERVER);
    }

    public static Activity host() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    public static Bundle params() {
        Bundle params = new Bundle();
        params.putString(WeSDK.KEY_USER_ID, "u1");
        params.putString(WeSDK.KEY_NONCE, "n1");
        params.putString(WeSDK.KEY_SIGNATURE, "s1");
        params.putString(WeSDK.KEY_APP_ID, "a1");
        return params;
    }

    /** WeSDK.launch from a host activity, then the BrowserActivity it asked for (request 103). */
    public static ActivityController<BrowserActivity> launch() {
        Activity host = host();
        WeSDK.getInstance().init(host.getApplication());
        WeSDK.getInstance().launch(host, params());
        // The request the host made is captured, not run, so the test checks its request code and
        // builds BrowserActivity from its intent itself.
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(103, started.requestCode);
        return Robolectric.buildActivity(BrowserActivity.class, started.intent).setup();
    }

    /** The page sends bridge://json; true when a plugin consumed it. */
    public static boolean bridge(BrowserActivity activity, String json) {
        WeBridgeWebView webView = activity.getWebView();
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "bridge://" + json);
    }

    /** The last message the page's notifyCallback received. */
    public static JSONObject lastMessage(BrowserActivity activity) throws Exception {
        String url = shadowOf(activity.getWebView()).getLastLoadedUrl();
        String prefix = "javascript:notifyCallback(";
        assertTrue(url, url.startsWith(prefix) && url.endsWith(")"));
        // For a last URL javascript:notifyCallback({"action":"x"}), the prefix and the final
        // parenthesis are cut, leaving {"action":"x"} to parse; any other last URL fails the
        // assertion.
        return new JSONObject(url.substring(prefix.length(), url.length() - 1));
    }
}
