/*
 * Runs the post-scan sequence for CaptureActivity as messages. MSG_PROCESS starts processRunnable
 * on a worker thread, which posts MSG_SHOW_PROGRESS and later MSG_PROCESS_DONE back here. The
 * handler then shows the progress dialog, dismisses it, and closes the activity with resultText
 * under SUCCESS_KEY.
 */
package com.google.zxing.zxing;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;

class ProcessHandler extends Handler {
    final CaptureActivity activity;

    ProcessHandler(CaptureActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        switch(msg.what) {
            case CaptureActivity.MSG_PROCESS:
                // processRunnable sleeps, so it runs on a new thread rather than on this handler's
                // thread.
                new Thread(activity.processRunnable).start();
                break;
            // The dialog is created and shown here, on this handler's thread, rather than on the
            // worker that asked for it.
            case CaptureActivity.MSG_SHOW_PROGRESS:
                activity.progressDialog = new ProgressDialog(activity);
                activity.progressDialog.setMessage("正在处理，请稍等...");
                activity.progressDialog.show();
                break;
            case CaptureActivity.MSG_PROCESS_DONE:
                // progressDialog was created by MSG_SHOW_PROGRESS, which processRunnable always
                // posts before MSG_PROCESS_DONE.
                activity.progressDialog.dismiss();
                activity.closeWithResult(CaptureActivity.SUCCESS_KEY, activity.resultText);
                break;
            // Any other message code is ignored.
            default:
                break;
        }
    }
}
