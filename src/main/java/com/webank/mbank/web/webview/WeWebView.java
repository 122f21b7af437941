/*
 * Both constructors apply the same settings right after the superclass is built, so instances made
 * in code and ones inflated from layout XML start alike, before any page loads.
 */
package com.webank.mbank.web.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;

import com.tencent.smtt.sdk.WebView;

/**
 * The SDK's web view: X5's WebView with scripts and DOM storage on, as the bridge pages need.
 */
public class WeWebView extends WebView {

    public WeWebView(Context context) {
        super(context);
        initSettings();
    }

    public WeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSettings();
    }

    private void initSettings() {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
    }
}
