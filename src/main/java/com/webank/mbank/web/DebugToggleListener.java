/*
 * Click listener that toggles the debug SDK URL through DebugSdkHandler, passing the
 * BrowserActivity as the context for the preferences and the toast.
 */
package com.webank.mbank.web;

import android.view.View;

class DebugToggleListener implements View.OnClickListener {
    final BankConfig config;
    final BrowserActivity activity;

    DebugToggleListener(BankConfig bankConfig, BrowserActivity activity) {
        this.config = bankConfig;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        DebugSdkHandler.toggleDebugSdk(activity);
    }
}
