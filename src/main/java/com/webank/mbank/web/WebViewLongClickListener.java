/*
 * Long-press handler that shows the dialog from BrowserActivity.createDialog for this web view and
 * returns true, so the long press counts as consumed.
 */
package com.webank.mbank.web;

import android.view.View;

import com.webank.mbank.web.webview.WeBridgeWebView;

class WebViewLongClickListener implements View.OnLongClickListener {

    final BrowserActivity activity;
    final WeBridgeWebView webView;

    WebViewLongClickListener(BrowserActivity activity, WeBridgeWebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    @Override
    public boolean onLongClick(View v) {
        BrowserActivity.createDialog(activity, webView).show();
        return true;
    }
}
