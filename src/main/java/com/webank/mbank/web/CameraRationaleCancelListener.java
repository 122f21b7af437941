/*
 * Negative button of the rationale dialog shown before video recording: a tap passes the cancel
 * choice back through onCancel on the stored PermissionUtils rationale callback.
 */
package com.webank.mbank.web;

import android.content.DialogInterface;

import com.webank.mbank.web.util.PermissionUtils;

class CameraRationaleCancelListener implements DialogInterface.OnClickListener {

    final CameraPermissionCallback parent;
    final PermissionUtils.RationaleCallback retryCallback;

    CameraRationaleCancelListener(CameraPermissionCallback parent, PermissionUtils.RationaleCallback callback) {
        this.parent = parent;
        retryCallback = callback;

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        retryCallback.onCancel();
    }
}
