package com.google.zxing.zxing;

import android.view.View;

// 返回按钮监听
class b_2 implements View.OnClickListener {
    final CaptureActivity a;

    b_2(CaptureActivity activity) {
        this.a = activity;
    }

    @Override
    public void onClick(View v) {
        // Result 3 matches the hardware back key in onKeyDown.
        a.setResult(3);
        a.finish();
    }
}
