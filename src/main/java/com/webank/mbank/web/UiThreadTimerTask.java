/*
 * Timer task that, on each run, posts a TitleUpdateRunnable to the activity's UI thread.
 */
package com.webank.mbank.web;

import java.util.TimerTask;

class UiThreadTimerTask extends TimerTask {

    final BrowserActivity activity;

    UiThreadTimerTask(BrowserActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.runOnUiThread(new TitleUpdateRunnable(this));
    }
}
