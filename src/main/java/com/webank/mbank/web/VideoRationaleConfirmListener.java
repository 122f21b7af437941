/*
 * Positive button of the rationale dialog shown before photo capture: a tap passes the confirm
 * choice back through onRetry on the stored PermissionUtils rationale callback.
 */
package com.webank.mbank.web;

import android.content.DialogInterface;

import com.webank.mbank.web.util.PermissionUtils;

class VideoRationaleConfirmListener implements DialogInterface.OnClickListener {

    final VideoPermissionCallback parent;
    final PermissionUtils.RationaleCallback retryCallback;

    VideoRationaleConfirmListener(VideoPermissionCallback parent, PermissionUtils.RationaleCallback callback) {
        this.parent = parent;
        retryCallback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        retryCallback.onRetry();
    }

}
