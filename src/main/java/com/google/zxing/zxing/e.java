package com.google.zxing.zxing;

// 显示进度框，等待两秒后通知处理完成
class e implements Runnable {
    final CaptureActivity a;

    e(CaptureActivity activity) {
        this.a = activity;
    }

    @Override
    public void run() {
        a.j.sendEmptyMessage(CaptureActivity.f);
        try {
            // Keeps the progress dialog up for 2000 ms.
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Sent even after an interrupt, so the dialog is always dismissed.
        a.j.sendEmptyMessage(CaptureActivity.g);
    }

}
