/*
 * A process-wide singleton around the legacy android.hardware.Camera: init creates it once,
 * openDriver opens the back camera onto a preview surface, startPreview and stopPreview toggle
 * previewing, and requestPreviewFrame asks for exactly one frame delivered to a Handler. The
 * previewing flag makes start and stop safe to repeat and makes frame requests do nothing while
 * stopped. closeDriver stops and releases the camera, after which openDriver can open it again.
 */
package com.google.zxing.camera;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * The capture screen's camera: opened onto the preview surface, and handing one preview frame at a
 * time to whoever asks.
 */
public final class CameraManager {

    /**
     * Null until init runs, so get returns null before that.
     */
    private static CameraManager cameraManager;

    private Camera camera;
    private boolean previewing;

    private CameraManager() {
    }

    public static void init(Context context) {
        // Later calls keep the first instance, and the context is not used.
        if (cameraManager == null) {
            cameraManager = new CameraManager();
        }
    }

    public static CameraManager get() {
        return cameraManager;
    }

    /** Opens the back camera, once, onto holder's surface. */
    public void openDriver(SurfaceHolder holder) throws IOException {
        if (camera == null) {
            camera = Camera.open();
            if (camera == null) {
                throw new IOException("no back-facing camera");
            }
            camera.setPreviewDisplay(holder);
            camera.setDisplayOrientation(90);
        }
    }

    /** Releases the camera. */
    public void closeDriver() {
        if (camera != null) {
            stopPreview();
            camera.release();
            camera = null;
        }
    }

    public Camera getCamera() {
        return camera;
    }

    public void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    public void stopPreview() {
        if (camera != null && previewing) {
            // Clears a pending one-shot request so no frame arrives after the stop.
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            previewing = false;
        }
    }

    /** The next preview frame goes to handler as message what: arg1 width, arg2 height, obj the NV21 data. */
    public void requestPreviewFrame(final Handler handler, final int what) {
        // While not previewing, nothing is requested and the handler never hears back.
        if (camera != null && previewing) {
            camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
                public void onPreviewFrame(byte[] data, Camera camera) {
                    Camera.Size size = camera.getParameters().getPreviewSize();
                    handler.obtainMessage(what, size.width, size.height, data).sendToTarget();
                }
            });
        }
    }
}
