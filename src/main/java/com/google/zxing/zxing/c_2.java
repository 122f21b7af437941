package com.google.zxing.zxing;

import android.view.View;

// 关闭界面的按钮监听
class c_2 implements View.OnClickListener {
    final CaptureActivity a;

    c_2(CaptureActivity activity) {
        this.a = activity;
    }

    @Override
    public void onClick(View v) {
        // Finishes without setting a result, unlike the back icon, which sets 3.
        a.finish();
    }
}
