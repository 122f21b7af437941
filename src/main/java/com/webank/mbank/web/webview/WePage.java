/*
 * Implemented by WeBridgeWebView, whose onPlugin returns true once a registered plugin has
 * consumed the message.
 */
package com.webank.mbank.web.webview;

/**
 * Receives what WeWebViewClient reads off the page: links, bridge messages and load status.
 */
public interface WePage {

    boolean onIntercept(String url, String extra);

    boolean onPlugin(String msg);

    void onPageStatusChanged(PageStatus status);
}
