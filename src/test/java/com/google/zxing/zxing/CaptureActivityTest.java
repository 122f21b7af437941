/*
 * Robolectric test that CaptureActivity decodes a QR code from a camera preview frame. frame draws
 * the code into the luma plane of an NV21 buffer; the test marks the preview surface as created,
 * feeds the frame to the camera's preview callback and polls the main looper until the activity
 * finishes. The result intent must carry the encoded text and a pass type of 3.
 */
package com.google.zxing.zxing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.yitong.ksrcb.mbank.android.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CaptureActivityTest {

    /** A 640x480 NV21 preview frame showing a QR code of text. */
    static byte[] frame(String text) throws Exception {
        int width = 640, height = 480;
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        // NV21 is a full-size luma plane followed by a half-size chroma plane: 640 * 480 * 3 / 2 =
        // 460800 bytes, the first 307200 being luma.
        byte[] nv21 = new byte[width * height * 3 / 2];
        // 128 leaves the chroma neutral; the loop below overwrites only the luma bytes.
        Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // The offsets centre the 300-pixel code: (640 - 300) / 2 = 170 and (480 - 300) / 2
                // = 90; dark modules become 0 and all else 255.
                int qx = x - 170, qy = y - 90;
                boolean dark = qx >= 0 && qy >= 0 && qx < 300 && qy < 300 && qr.get(qx, qy);
                nv21[y * width + x] = (byte) (dark ? 0 : 255);
            }
        }
        return nv21;
    }

    @Test
    public void decodesAPreviewFrameAndReturnsItsText() throws Exception {
        String text = "https://example.com/pay?order=42";
        CaptureActivity activity = Robolectric.buildActivity(CaptureActivity.class).setup().get();
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) activity.findViewById(R.id.preview_view)).getFakeSurfaceHolder();
        // Each registered callback is told the surface exists, so the activity opens the camera
        // before the frame is sent below.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // The frame goes through the camera that CameraManager holds, the same path a real preview
        // frame would take.
        shadowOf(com.google.zxing.camera.CameraManager.get().getCamera()).invokePreviewCallback(frame(text));

        // Waits up to 15 seconds, running work posted to the main looper every 50 ms, until the
        // activity finishes.
        long end = System.currentTimeMillis() + 15000;
        while (!activity.isFinishing() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(activity.isFinishing());
        assertEquals(0, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(text, result.getStringExtra("ACTION_RET_ARGS"));
        // getIntExtra falls back to 0 when the extra is absent, so 3 shows it was set.
        assertEquals(3, result.getIntExtra("ACTION_PASS_TYPE", 0));
    }
}
