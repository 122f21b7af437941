/*
 * Thin adapter that forwards the engine's chrome callbacks to the owning WeBridgeWebView; it holds
 * no state besides that view.
 */
package com.webank.mbank.web.webview;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Passes load progress and the page's file chooser requests to the WeBridgeWebView.
 */
class WeChromeClient extends WebChromeClient {

    final WeBridgeWebView webView;

    WeChromeClient(WeBridgeWebView webView) {
        this.webView = webView;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        webView.onProgressChanged(newProgress);
    }

    @Override
    public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // When no file listener is set this returns false, which tells the engine the callback
        // will not be used.
        return webView.openFileChooser(filePathCallback, fileChooserParams.getAcceptTypes());
    }
}
