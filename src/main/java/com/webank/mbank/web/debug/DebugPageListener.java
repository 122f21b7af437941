/*
 * Receives page-status callbacks for the debug dialog's inspection web view; every callback
 * returns without acting, so that view's loading events change nothing in the dialog.
 */
package com.webank.mbank.web.debug;

import com.webank.mbank.web.webview.PageStatusListener;

class DebugPageListener implements PageStatusListener {
    final DebugDialog dialog;

    DebugPageListener(DebugDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onPageStart(String url) {

    }

    @Override
    public void onProcessChanged(int newProgress) {

    }

    @Override
    public void onPageFinish(String url) {

    }

    @Override
    public void onReceivedError(int errorCode, String description, String failingUrl) {

    }
}
