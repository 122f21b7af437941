/*
 * Callbacks for web view binding and for page creation and page finish on a BrowserHost.
 */
package com.webank.mbank.web;

import com.webank.mbank.web.webview.WeWebView;

public interface WebEventListener {
    void onWebViewBound(WeWebView webView);

    void onPageCreated(BrowserHost host);

    void onPageFinished(BrowserHost host);
}
