/*
 * Stand-in for the closed Tencent X5 (TBS) SDK's WebView: the X5 browser core can't be had, so
 * this is X5's WebView with no X5 core installed, running on the system WebView. It reports no X5
 * core (extension null, versions 0), so the SDK's system-WebView path is taken.
 */
package com.tencent.smtt.sdk;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Extends the system WebView directly, where X5's WebView is a FrameLayout that wraps its core's
 * view.
 */
public class WebView extends android.webkit.WebView {

    public WebView(Context context) {
        super(context);
    }

    public WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The X5 core's extension object; null while the system core renders. */
    public Object getX5WebViewExtension() {
        return null;
    }

    /** Version of the X5 SDK's core loader; 0: none. */
    public static int getTbsSDKVersion(Context context) {
        return 0;
    }

    /** Version of the installed X5 core; 0: none. */
    public static int getTbsCoreVersion(Context context) {
        return 0;
    }
}
