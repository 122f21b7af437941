/*
 * Runs on the worker thread that ProcessHandler starts, and acts only by sending messages to
 * processHandler, never by touching views.
 */
package com.google.zxing.zxing;

// 显示进度框，等待两秒后通知处理完成
class ProcessRunnable implements Runnable {
    final CaptureActivity activity;

    ProcessRunnable(CaptureActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // This is posted before the sleep, so the dialog exists before MSG_PROCESS_DONE is handled
        // on the same queue.
        activity.processHandler.sendEmptyMessage(CaptureActivity.MSG_SHOW_PROGRESS);
        try {
            // Keeps the progress dialog up for 2000 ms.
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Sent even after an interrupt, so the dialog is always dismissed.
        activity.processHandler.sendEmptyMessage(CaptureActivity.MSG_PROCESS_DONE);
    }

}
