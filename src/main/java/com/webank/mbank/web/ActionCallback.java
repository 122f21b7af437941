package com.webank.mbank.web;

import com.webank.mbank.web.webview.WeBridgeWebView;

/**
 * Invoked from a click with the host and its current web view.
 */
public interface ActionCallback {

    /**
     * webView is current web page
     */
    void onAction(BrowserHost host, WeBridgeWebView webView);
}
