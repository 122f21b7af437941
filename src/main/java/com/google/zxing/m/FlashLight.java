/*
 * Switches the light of the camera that CameraManager currently holds between continuous torch and
 * off, and records which of the two modes was last applied.
 */
package com.google.zxing.m;

import android.hardware.Camera;

import com.google.zxing.camera.CameraManager;

/**
 * turnOnFlash() and turnOffFlash() fetch the camera again on each call. Any exception is swallowed, leaving the flash
 * mode as it was.
 */
public class FlashLight {
    Camera camera;
    /**
     * This changes only after setParameters returns, so after a failure it still reports the
     * previous mode.
     */
    boolean flashOn = false;

    // 闪光灯是否打开
    public boolean isFlashOn() {
        return flashOn;
    }

    // 打开闪光灯
    public void turnOnFlash() {
        try {
            camera = CameraManager.get().getCamera();
            Camera.Parameters parameters = camera.getParameters();
            // Torch mode keeps the light on while the preview runs, rather than flashing at
            // capture.
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            camera.setParameters(parameters);
            flashOn = true;
        } catch (Exception e) {
        }
    }

    // 关闭闪光灯
    public void turnOffFlash() {
        try {
            camera = CameraManager.get().getCamera();
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(parameters);
            flashOn = false;
        } catch (Exception e) {
        }
    }
}
