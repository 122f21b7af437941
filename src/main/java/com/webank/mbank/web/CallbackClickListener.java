/*
 * Click handler that runs an ActionCallback with the activity as host and the web view the
 * activity holds when the click happens.
 */
package com.webank.mbank.web;

import android.view.View;

class CallbackClickListener implements View.OnClickListener {

    final BrowserActivity activity;
    final ActionCallback callback;

    CallbackClickListener(BrowserActivity activity, ActionCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public void onClick(View v) {
        callback.onAction(activity, activity.webView);
    }
}
