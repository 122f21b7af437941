/*
 * Click listener for dialogs of a BaseActivity: whichever button index arrives, it behaves the
 * same and only closes the dialog.
 */
package com.google.zxing.zxing;

import android.content.DialogInterface;

// 关闭对话框的按钮监听
class DismissDialogListener implements android.content.DialogInterface.OnClickListener {

    final BaseActivity activity;

    DismissDialogListener(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {

        // Only the dialog closes; the activity stays open.
        dialog.dismiss();
    }

}
