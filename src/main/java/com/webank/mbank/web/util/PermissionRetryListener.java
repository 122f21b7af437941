/*
 * Rationale callback used before a runtime request. Retrying asks the system again with the
 * request code and permissions currently stored in the PermissionUtils, and cancelling reports
 * them denied with null grant results.
 */
package com.webank.mbank.web.util;

import android.app.Activity;
import android.util.Log;

class PermissionRetryListener implements PermissionUtils.RationaleCallback {
    final PermissionUtils permissionUtils;
    final Activity context;

    PermissionRetryListener(PermissionUtils permissionUtils, Activity ctx) {
        this.permissionUtils = permissionUtils;
        this.context = ctx;
    }

    @Override
    public void onCancel() {
        Log.i(PermissionUtils.TAG, "cancel: 用户不同意权限");
        permissionUtils.callback.onDenied(permissionUtils.permissions, null);
    }

    @Override
    public void onRetry() {
        permissionUtils.requestPermissions(context, permissionUtils.requestCode,
                permissionUtils.permissions);
    }
}
