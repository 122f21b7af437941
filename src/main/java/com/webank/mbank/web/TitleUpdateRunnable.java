/*
 * Copies the web view's current title onto the activity each time it runs, and stops the
 * activity's timer once the web view is gone.
 */
package com.webank.mbank.web;

import android.util.Log;

class TitleUpdateRunnable implements Runnable {

    final UiThreadTimerTask host;

    TitleUpdateRunnable(UiThreadTimerTask host) {
        this.host = host;
    }

    @Override
    public void run() {
        if (host.activity.webView == null) {
            host.activity.stopTimer();
        } else {
            String title = host.activity.webView.getTitle();
            if (title == null) {
                title = "";
            }
            Log.d("H5Activity", "当前页面标题(title): " + title);
            // A null title shows as empty; non-swipeable state sends it to applySubtitle,
            // swipeable state to applyTitle.
            if (!host.activity.state.swipeable) {
                host.activity.applySubtitle(title);
            } else {
                host.activity.applyTitle(title);
            }
        }
    }
}
