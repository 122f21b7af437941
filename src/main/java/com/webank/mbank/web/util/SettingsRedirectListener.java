/*
 * Rationale callback used after a refused request. Retrying opens this app's system settings page
 * through startActivityForResult, so the result returns to the activity under the stored request
 * code.
 */
package com.webank.mbank.web.util;

import android.app.Activity;

class SettingsRedirectListener implements PermissionUtils.RationaleCallback {
    final PermissionUtils permissionUtils;
    final Activity ctx;
    final int requestCode;

    SettingsRedirectListener(PermissionUtils permissionUtils, Activity ctx, int requestCode) {
        this.permissionUtils = permissionUtils;
        this.ctx = ctx;
        this.requestCode = requestCode;
    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onRetry() {
        this.permissionUtils.openAppSettings(ctx, requestCode);
    }
}
