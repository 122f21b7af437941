/*
 * Negative-button handler for the rationale dialog built by DefaultPermissionCallback. A click
 * only forwards to the RationaleCallback's onCancel, so the effect depends on whether a retry or a
 * settings listener was passed in.
 */
package com.webank.mbank.web.util;

import android.content.DialogInterface;

class NegativeClickListener implements DialogInterface.OnClickListener {
    final PermissionUtils.DefaultPermissionCallback defaultPermissionCallback;
    final PermissionUtils.RationaleCallback callback;

    NegativeClickListener(PermissionUtils.DefaultPermissionCallback defaultPermissionCallback, PermissionUtils.RationaleCallback callback) {
        this.defaultPermissionCallback = defaultPermissionCallback;
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        callback.onCancel();
    }
}
