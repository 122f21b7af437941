/*
 * Negative button of the rationale dialog shown before photo capture: a tap passes the cancel
 * choice back through onCancel on the stored PermissionUtils rationale callback.
 */
package com.webank.mbank.web;

import android.content.DialogInterface;

import com.webank.mbank.web.util.PermissionUtils;

class VideoRationaleCancelListener implements DialogInterface.OnClickListener {
    final PermissionUtils.RationaleCallback retryCallback;
    final VideoPermissionCallback parent;

    VideoRationaleCancelListener(VideoPermissionCallback videoPermissionCallback, PermissionUtils.RationaleCallback rationaleCallback) {
        this.parent = videoPermissionCallback;
        retryCallback = rationaleCallback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        retryCallback.onCancel();
    }
}
