/*
 * Closes the capture screen from its close button and leaves whatever result the activity already
 * holds.
 */
package com.google.zxing.zxing;

import android.view.View;

// 关闭界面的按钮监听
class CloseClickListener implements View.OnClickListener {
    final CaptureActivity activity;

    CloseClickListener(CaptureActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Finishes without setting a result, unlike the back icon, which sets 3.
        activity.finish();
    }
}
