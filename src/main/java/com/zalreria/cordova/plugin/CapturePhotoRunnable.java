/*
 * Creates the photo directory, stores a new target file on the shared nativeUI and launches the
 * capture intent through Cordova.
 */
package com.zalreria.cordova.plugin;

import android.annotation.SuppressLint;
import android.content.Intent;

import java.io.File;

import org.xutils.common.util.LogUtil;

class CapturePhotoRunnable implements Runnable {

    final PhotoPermissionCallback callback;


    CapturePhotoRunnable(PhotoPermissionCallback callback) {
        this.callback = callback;
    }


    /**
     * Only PhotoPermissionCallback builds this runnable, and only after every requested permission
     * is granted, so the lint permission check is silenced here.
     */
    @SuppressLint("MissingPermission")
    @Override
    public void run() {
        callback.nativeUI.PHOTO_DIR.mkdirs();// 创建照片的存储目录

        callback.nativeUI.photoFile = new File(callback.nativeUI.PHOTO_DIR, callback.nativeUI.getPhotoFileName());// 给新照的照片文件命名

        LogUtil.w("FILE:" + callback.nativeUI.photoFile.getPath());
        final Intent intent = callback.nativeUI.getTakePickIntent(callback.nativeUI.photoFile);
        // Cordova hands the activity's result back to nativeUI with this request code.
        callback.nativeUI.cordova.startActivityForResult(callback.nativeUI, intent, 18833);
    }
}
