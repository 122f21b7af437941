/*
 * Positive button of the rationale dialog shown before video recording: a tap passes the confirm
 * choice back through onRetry on the stored PermissionUtils rationale callback.
 */
package com.webank.mbank.web;

import android.content.DialogInterface;

import com.webank.mbank.web.util.PermissionUtils;

class CameraRationaleConfirmListener implements DialogInterface.OnClickListener {

    final CameraPermissionCallback parent;
    final PermissionUtils.RationaleCallback retryCallback;

    CameraRationaleConfirmListener(CameraPermissionCallback parent, PermissionUtils.RationaleCallback callback) {
        this.parent = parent;
        retryCallback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        retryCallback.onRetry();
    }

}
