/*
 * Handles the CAMERA and WRITE_EXTERNAL_STORAGE request made before taking a photo. A grant starts
 * the camera through FileChooserHelper. A denial shows a toast and closes the chooser popup. The
 * rationale dialog routes its two buttons to the video rationale listeners.
 */
package com.webank.mbank.web;

import android.app.AlertDialog;
import android.widget.Toast;

import com.webank.mbank.web.util.PermissionUtils;

/**
 * 拍照前请求相机和存储权限的回调
 */
class VideoPermissionCallback implements PermissionUtils.PermissionCallback {

    final FileChooserHelper owner;

    VideoPermissionCallback(FileChooserHelper owner) {
        this.owner = owner;
    }

    @Override
    public void showRationale(PermissionUtils.RationaleCallback rationaleCallback) {
        new AlertDialog.Builder(owner.activity)
                .setTitle("需要相机权限和打开相机应用,以便进行后续操作")
                .setPositiveButton("确定", new VideoRationaleConfirmListener(this, rationaleCallback))
                .setNegativeButton("取消", new VideoRationaleCancelListener(this, rationaleCallback))
                .show();
    }

    @Override
    public void onGranted(String... permissions) {
        // Starts photo capture under request code 123.
        owner.launchCameraCapture();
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
