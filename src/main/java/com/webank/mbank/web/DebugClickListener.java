/*
 * Opens a DebugDialog for the bound web view after a fast tap sequence, counting taps in the
 * activity's retryCount and startTime fields.
 */
package com.webank.mbank.web;

import android.os.SystemClock;
import android.view.View;

import com.webank.mbank.web.debug.DebugDialog;
import com.webank.mbank.web.webview.WeBridgeWebView;

class DebugClickListener implements View.OnClickListener {

    final BrowserActivity activity;
    final WeBridgeWebView webView;

    DebugClickListener(BrowserActivity activity, WeBridgeWebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    @Override
    public void onClick(View v) {
        // Once seven quick taps are counted, the eighth tap opens the dialog whatever its timing,
        // and the code below restarts the count at 1.
        if (activity.retryCount == 7) {
            activity.retryCount = 0;
            new DebugDialog(
                    webView,
                    activity,
                    activity.appParams.getAppUri(),
                    false
            ).show();
        }
        if (activity.retryCount == 0) {
            activity.retryCount = 1;
            activity.startTime = SystemClock.uptimeMillis();
        } else {
            long now = SystemClock.uptimeMillis();
            // A tap more than 200 ms after the last counted one leaves both count and timestamp
            // unchanged.
            if (now - activity.startTime <= 200) {
                activity.retryCount++;
                activity.startTime = now;
            }
        }
    }
}
