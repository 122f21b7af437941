/*
 * Positive-button handler for the rationale dialog built by DefaultPermissionCallback. A click
 * only forwards to the RationaleCallback's onRetry, which either requests again or opens the app
 * settings, depending on the listener passed in.
 */
package com.webank.mbank.web.util;

import android.content.DialogInterface;

class PositiveClickListener implements DialogInterface.OnClickListener {
    final PermissionUtils.DefaultPermissionCallback defaultPermissionCallback;
    final PermissionUtils.RationaleCallback callback;

    PositiveClickListener(PermissionUtils.DefaultPermissionCallback defaultPermissionCallback, PermissionUtils.RationaleCallback callback) {
        this.defaultPermissionCallback = defaultPermissionCallback;
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        callback.onRetry();
    }
}
