package com.google.zxing.zxing;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;

class d_2 extends Handler {
    final CaptureActivity a;

    d_2(CaptureActivity activity) {
        this.a = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        switch(msg.what) {
            case CaptureActivity.e:
                // Runnable k sleeps, so it runs on a new thread rather than on this handler's
                // thread.
                new Thread(a.k).start();
                break;
            case CaptureActivity.f:
                a.q = new ProgressDialog(a);
                a.q.setMessage("正在处理，请稍等...");
                a.q.show();
                break;
            case CaptureActivity.g:
                // q was created by message f, which k always posts before g.
                a.q.dismiss();
                a.c(CaptureActivity.c, a.d);
                break;
            default:
                break;
        }
    }
}
