/*
 * Runs a one-frame-at-a-time scan loop between this handler on its creating thread, the camera's
 * frame callback and a HandlerThread named decode. Each request sends the next preview frame to
 * the decode handler as DECODE. decode tries the MultiFormatReader and posts SUCCEEDED or FAILED
 * back here, where FAILED requests another frame and SUCCEEDED hands the result to the activity
 * and ends the loop. CameraManager must be initialised with its driver open before construction,
 * and quitSynchronously stops everything.
 */
package com.google.zxing.decoding;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.camera.CameraManager;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.zxing.CaptureActivity;

import java.util.EnumMap;
import java.util.Map;
import java.util.Vector;

/**
 * Drives the capture screen: preview frames are decoded on a thread of their own; a code found goes
 * to CaptureActivity.handleDecode(Result, Bitmap), a frame with none asks for the next.
 */
public final class CaptureActivityHandler extends Handler {

    /**
     * DECODE is handled by the decode thread, while SUCCEEDED and FAILED come back to this
     * handler.
     */
    private static final int DECODE = 1;
    private static final int SUCCEEDED = 2;
    private static final int FAILED = 3;

    private final CaptureActivity activity;
    private final MultiFormatReader reader = new MultiFormatReader();
    private final HandlerThread thread = new HandlerThread("decode");
    private final Handler decodeHandler;
    /**
     * Cleared by quitSynchronously so results still queued are dropped.
     */
    private boolean running = true;

    /** formats null or empty: all formats; characterSet null: the reader's guess. */
    public CaptureActivityHandler(CaptureActivity activity, Vector<BarcodeFormat> formats, String characterSet) {
        this.activity = activity;
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        if (formats != null && !formats.isEmpty()) {
            hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        }
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        reader.setHints(hints);
        // Started first, because a HandlerThread's looper is not available until the thread runs.
        thread.start();
        decodeHandler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                decode((byte[]) msg.obj, msg.arg1, msg.arg2);
            }
        };
        // If CameraManager.init was never called, get() returns null and this throws; with no open
        // camera, no frame ever arrives.
        CameraManager.get().startPreview();
        requestFrame();
    }

    private void requestFrame() {
        CameraManager.get().requestPreviewFrame(decodeHandler, DECODE);
        activity.drawViewfinder();
    }

    private void decode(byte[] data, int width, int height) {
        // The whole frame is the crop, unmirrored, and only the first width * height bytes, the
        // luminance plane of an NV21 frame, are read.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        try {
            Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            Bitmap thumbnail = Bitmap.createBitmap(source.renderThumbnail(), source.getThumbnailWidth(),
                    source.getThumbnailHeight(), Bitmap.Config.ARGB_8888);
            obtainMessage(SUCCEEDED, new Object[]{result, thumbnail}).sendToTarget();
        } catch (ReaderException e) {
            // Only ReaderException becomes FAILED, which makes this handler ask for the next
            // frame.
            sendEmptyMessage(FAILED);
        } finally {
            // Runs on both paths, so state kept by decodeWithState does not carry into the next
            // frame.
            reader.reset();
        }
    }

    @Override
    public void handleMessage(Message msg) {
        if (!running) {
            return;
        }
        if (msg.what == SUCCEEDED) {
            Object[] found = (Object[]) msg.obj;
            // No new frame is requested here, so scanning stays paused after a hit.
            activity.handleDecode((Result) found[0], (Bitmap) found[1]);
        } else if (msg.what == FAILED) {
            requestFrame();
        }
    }

    /** Stops the preview and the decoding thread. */
    public void quitSynchronously() {
        running = false;
        CameraManager.get().stopPreview();
        thread.quit();
        try {
            // Waits at most 500 ms for a decode in progress, and re-flags an interrupt rather than
            // swallowing it.
            thread.join(500L);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Clears results posted before the decode thread stopped.
        removeMessages(SUCCEEDED);
        removeMessages(FAILED);
    }
}
