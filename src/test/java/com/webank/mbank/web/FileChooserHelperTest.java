/*
 * Plays the page's image file input end to end. use_native_compress sets the size limit, the
 * chooser popup's album button starts a pick for request 122, and a generated JPEG comes back as
 * the result. The answer arrives through the ValueCallback once compression on its own thread has
 * posted back to the main looper. One test checks that the compressed file fits the limit; the
 * other blocks the output folder and checks that no file and a failure toast are answered.
 */
package com.webank.mbank.web;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import com.webank.mbank.web.webview.WeBridgeWebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The page's file input: the chooser popup, the album pick, BankConfig's native compression to
 * the size that the page set with use_native_compress.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = FileChooserHelperTest.ShadowDecodeFile.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class FileChooserHelperTest {

    /**
     * 20 × 1024 = 20480 bytes, sent to the page as max_compress_size; the picked image must be
     * larger than this and the compressed one no larger.
     */
    private static final int MAX_COMPRESS_SIZE = 20 * 1024;

    private ActivityController<BrowserActivity> page = BrowserTestSupport.launch();
    private BrowserActivity activity = page.get();
    private Uri[] answer;
    /**
     * Set on any callback, so a null answer after a failed compression still ends the wait in
     * pickImage.
     */
    private boolean answered;

    @After
    public void tearDown() {
        page.destroy();
    }

    @Test
    public void pickedImageIsCompressedToTheSizeThePageSet() throws Exception {
        File picked = pickImage();
        assertTrue(picked.length() > MAX_COMPRESS_SIZE);
        assertEquals(1, answer.length);
        File sent = new File(answer[0].getPath());
        // The compressed copy is written under a wepower folder, which the other test blocks to
        // make compression fail.
        assertTrue(sent.getPath().contains("/wepower/"));
        assertTrue(sent.length() <= MAX_COMPRESS_SIZE);
    }

    @Test
    public void failedCompressionAnswersNoFileAndSaysSo() throws Exception {
        // No output folder can be made: files/wepower is a plain file.
        new File(activity.getFilesDir(), "wepower").createNewFile();
        pickImage();
        // The callback still fires, with null, so the page learns no file was chosen, and a toast
        // says compression failed.
        assertNull(answer);
        assertEquals("压缩失败,请稍后重试", ShadowToast.getTextOfLatestToast());
    }

    private File pickImage() throws Exception {
        // The plugin takes the sizes but leaves the message unconsumed, as written.
        BrowserTestSupport.bridge(activity, "{\"action\":\"use_native_compress\",\"param\":"
                + "{\"min_file_size\":1024,\"max_compress_size\":" + MAX_COMPRESS_SIZE + "}}");
        WeBridgeWebView webView = activity.getWebView();
        // true means the chrome client took over the chooser and will answer through the callback.
        assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] value) {
                answer = value;
                answered = true;
            }
        }, new ImageInput()));

        // The chooser shows a popup window; clicking its album entry starts an activity for
        // result, which is captured here rather than run.
        shadowOf((Application) RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.select_photo_from_album).performClick();
        ShadowActivity.IntentForResult album = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(122, album.requestCode);

        File picked = new File(activity.getCacheDir(), "picked.jpg");
        // Each pixel is ((x*y) & 0xffffff) ^ (x << 16) with full alpha; for example, x 2 and y 3
        // give 6 ^ 0x20000, so the pixel is 0xff020006. The busy pattern saved at quality 100
        // keeps the file above 20480 bytes, which the first test asserts.
        Bitmap image = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 300; x++) {
                image.setPixel(x, y, 0xff000000 | ((x * y) & 0xffffff) ^ (x << 16));
            }
        }
        FileOutputStream out = new FileOutputStream(picked);
        image.compress(Bitmap.CompressFormat.JPEG, 100, out);
        out.close();
        // Delivers the album result to the activity with the picked file's URI, as the gallery
        // would.
        shadowOf(activity).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        // Compression runs on BankConfig's own thread and answers through the UI thread.
        for (int i = 0; i < 500 && !answered; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(answered);
        return picked;
    }

    /**
     * Robolectric's legacy BitmapFactory.decodeFile leaves outMimeType unset (native graphics, which
     * sets it, is missing on Linux Arm); Android's decodeFile reads through decodeStream, as here.
     */
    @Implements(BitmapFactory.class)
    public static class ShadowDecodeFile extends ShadowBitmapFactory {
        @Implementation
        protected static Bitmap decodeFile(String pathName, BitmapFactory.Options opts) {
            try (InputStream in = new FileInputStream(pathName)) {
                return BitmapFactory.decodeStream(in, null, opts);
            } catch (IOException e) {
                return null;
            }
        }
    }

    /** The page's &lt;input type="file" accept="image/*"&gt;. */
    private static class ImageInput extends WebChromeClient.FileChooserParams {
        /**
         * MODE_OPEN picks one existing file; only images are accepted, capture is off, and there
         * is no title, filename hint or intent.
         */
        @Override
        public int getMode() {
            return MODE_OPEN;
        }

        @Override
        public String[] getAcceptTypes() {
            return new String[]{"image/*"};
        }

        @Override
        public boolean isCaptureEnabled() {
            return false;
        }

        @Override
        public CharSequence getTitle() {
            return null;
        }

        @Override
        public String getFilenameHint() {
            return null;
        }

        @Override
        public Intent createIntent() {
            return null;
        }
    }
}
