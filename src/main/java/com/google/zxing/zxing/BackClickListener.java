/*
 * Closes the capture screen from its back icon and returns result code 3 to the caller.
 */
package com.google.zxing.zxing;

import android.view.View;

// 返回按钮监听
class BackClickListener implements View.OnClickListener {
    final CaptureActivity activity;

    BackClickListener(CaptureActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Result 3 matches the hardware back key in onKeyDown.
        activity.setResult(3);
        // setResult has to come before finish for the caller to receive the code.
        activity.finish();
    }
}
