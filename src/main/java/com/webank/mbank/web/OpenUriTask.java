/*
 * Runnable that, when run, passes a stored Uri to BrowserActivity.onFileChosen on whatever thread
 * runs it.
 */
package com.webank.mbank.web;

import android.net.Uri;

class OpenUriTask implements Runnable {

    final Uri uri;
    final BankConfig config;
    final BrowserActivity activity;

    OpenUriTask(BankConfig bankConfig, BrowserActivity activity, Uri uri) {
        this.config = bankConfig;
        this.activity = activity;
        this.uri = uri;
    }

    @Override
    public void run() {
        activity.onFileChosen(uri);
    }
}
