package com.google.zxing.m;

import android.hardware.Camera;

import com.google.zxing.camera.CameraManager;

/**
 * b() and c() fetch the camera again on each call. Any exception is swallowed, leaving the flash
 * mode as it was.
 */
public class b_2 {
    Camera b;
    boolean a = false;

    // 闪光灯是否打开
    public boolean a() {
        return a;
    }

    // 打开闪光灯
    public void b() {
        try {
            b = CameraManager.get().getCamera();
            Camera.Parameters parameters = b.getParameters();
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            b.setParameters(parameters);
            a = true;
        } catch (Exception e) {
        }
    }

    // 关闭闪光灯
    public void c() {
        try {
            b = CameraManager.get().getCamera();
            Camera.Parameters parameters = b.getParameters();
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            b.setParameters(parameters);
            a = false;
        } catch (Exception e) {
        }
    }
}
