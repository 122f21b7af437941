/*
 * Click handler that treats a tap on its view as a back press on the given BrowserActivity.
 */
package com.webank.mbank.web;

import android.view.View;

class BackClickListener implements View.OnClickListener {

    final BrowserActivity activity;

    BackClickListener(BrowserActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.onBackPressed();
    }
}
