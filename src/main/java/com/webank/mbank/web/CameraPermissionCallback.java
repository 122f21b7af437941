/*
 * Handles the CAMERA permission request made before video recording. A grant starts recording
 * through FileChooserHelper. A denial shows a toast and closes the chooser popup. The rationale
 * dialog routes its two buttons to the camera rationale listeners.
 */
package com.webank.mbank.web;

import android.app.AlertDialog;
import android.widget.Toast;

import com.webank.mbank.web.util.PermissionUtils;

/**
 * 录像前请求相机权限的回调
 */
class CameraPermissionCallback implements PermissionUtils.PermissionCallback {

    final FileChooserHelper owner;

    CameraPermissionCallback(FileChooserHelper owner) {
        this.owner = owner;
    }

    @Override
    public void showRationale(PermissionUtils.RationaleCallback rationaleCallback) {
        new AlertDialog.Builder(owner.activity)
                .setTitle("需要相机权限拍摄身份证照片上传,以便进行后续操作")
                .setPositiveButton("确定", new CameraRationaleConfirmListener(this, rationaleCallback))
                .setNegativeButton("取消", new CameraRationaleCancelListener(this, rationaleCallback))
                .show();
    }

    @Override
    public void onGranted(String... permissions) {
        // Starts video recording under request code 124.
        owner.launchVideoCapture();
    }

    @Override
    public void onDenied(String[] permissions, int[] grantResult) {
        Toast.makeText(owner.activity, "未获取到相机权限,无法启动相机应用", Toast.LENGTH_SHORT).show();
        owner.releasePopup();
    }

    @Override
    public boolean shouldShowRationale(String[] permissions) {
        // Closes the chooser popup on every call and always answers false.
        owner.releasePopup();
        return false;
    }
}
