/*
 * Receives the outcome of the camera permission request. When every permission is granted, it
 * posts CapturePhotoRunnable to the activity's UI thread. Otherwise it shows an info dialog saying
 * the photo permission is needed and takes no photo.
 */
package com.zalreria.cordova.plugin;

import com.zalreria.ksrcb.utils.AlertDialogUtils;
import com.zalreria.ksrcb.utils.RuntimePermissionManager;

class PhotoPermissionCallback implements RuntimePermissionManager.RequestPermissionCallback {

    /**
     * Use the top level class this ($this)
     */
    final CCNativeUI nativeUI;

    PhotoPermissionCallback(CCNativeUI nativeUI) {
        this.nativeUI = nativeUI;
    }

    @Override
    public void onCallback(String[] permissions, int[] grantResults, boolean allGranted) {
        if(allGranted) {
            CapturePhotoRunnable runnable = new CapturePhotoRunnable(this);
            nativeUI.cordova.getActivity().runOnUiThread(runnable);
        } else {
            AlertDialogUtils.showInfoDialog(nativeUI.cordova.getActivity(), "需要获取拍照权限");
        }
    }
}
