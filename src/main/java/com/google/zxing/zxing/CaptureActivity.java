/*
 * Runs the barcode scanning screen. The camera opens from onResume when a preview surface already
 * exists, or else from surfaceCreated, and a CaptureActivityHandler is then built to drive
 * decoding; onPause stops that handler and closes the camera driver. A decoded result arrives in
 * handleDecode, which draws the frame and passes the text on, and closeWithResult returns
 * non-empty text to the caller in the launching Intent. Static helpers read a stream into bytes
 * and decode bytes into a Bitmap.
 */
package com.google.zxing.zxing;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.widget.ImageView;

import com.zalreria.ksrcb.utils.AlertDialogUtils;
import com.zalreria.venus.utils.ToastUtils;
import com.google.zxing.Result;
import com.google.zxing.camera.CameraManager;
import com.google.zxing.decoding.CaptureActivityHandler;
import com.google.zxing.view.ViewfinderView;
import com.yitong.ksrcb.mbank.android.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import org.xutils.common.util.LogUtil;

/**
 * Once a surface exists the camera is opened. A result stores its text in resultText and posts
 * MSG_PROCESS. processRunnable then posts MSG_SHOW_PROGRESS to show progress and MSG_PROCESS_DONE to
 * close with resultText as the result.
 */
public class CaptureActivity extends BaseActivity implements SurfaceHolder.Callback {

    /**
     * 宿主activity 类名
     */
    public static final String HOST_CLASS_NAME = "com.zalreria.zxing.zxing.CaptureActivity";

    /**
     * 扫码成功的映射键
     */
    public static final String SUCCESS_KEY = "SUCCESS_KEY";

    /**
     * 扫码失败的映射键
     */
    public static final String FAILED_KEY = "FAILED_KEY";

    // Handler 的消息类型：开始处理、显示进度框、处理完成
    public static final int MSG_PROCESS = 1;
    public static final int MSG_SHOW_PROGRESS = 2;
    public static final int MSG_PROCESS_DONE = 3;
    public static final int h = 4;
    public static final int i = 5;

    /**
     * 预览界面
     */
    private ViewfinderView viewfinderView;

    /**
     * 是否有预览
     */
    private boolean hasSurface;

    /**
     * 字符集
     */
    private String characterSet;

    /**
     * 扫描成功后的文本
     */
    public String resultText;

    /**
     * 相机处理类
     */
    private CaptureActivityHandler captureHandler;

    /**
     * A separate field from BaseActivity's private progressDialog, so showProgressDialog and
     * dismissProgressDialog never touch this one.
     */
    ProgressDialog progressDialog;


    /**
     * Each activity instance gets its own handler and runnable, both given this activity.
     */
    @SuppressLint("HandlerLeak")
    Handler processHandler = new ProcessHandler(this);

    Runnable processRunnable = new ProcessRunnable(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_capture);
        // init runs here, before any CameraManager.get() call in initCamera or onPause.
        CameraManager.init(getApplication());
        viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
        hasSurface = false;
        ImageView back = (ImageView)findViewById(R.id.back_icon);
        back.setOnClickListener(new BackClickListener(CaptureActivity.this));
    }

    @Override
    public void onResume() {
        super.onResume();
        SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        // hasSurface is true only while a surface exists. Otherwise the camera opens from surfaceCreated.
        if (hasSurface)
            initCamera(surfaceHolder);
        else
            // surfaceCreated 方法激活的回调函数
            surfaceHolder.addCallback(this);

        // Both are cleared on every resume, so captureHandler is always built with null values for them.
        decodeFormats = null;
        characterSet = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The handler is stopped and dropped before the driver closes; with the field null, the
        // next initCamera builds a new handler for the reopened camera.
        if (captureHandler != null) {
            captureHandler.quitSynchronously();
            captureHandler = null;
        }
        CameraManager.get().closeDriver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * 开始打开相机
     */
    private void initCamera(SurfaceHolder surfaceHolder) {
        // If this throws, a dialog whose button finishes the screen is shown, and captureHandler is
        // not created.
        try {
            CameraManager.get().openDriver(surfaceHolder);
        }
        catch (Exception e) {
            AlertDialogUtils.showCustomAlertDialog(this, "温馨提示", "无法使用摄像头,请在设备设置中的应用权限管理的里面设置摄像头权限.", "确定",
                    new CloseClickListener(CaptureActivity.this));
            // Returning here leaves captureHandler null, so getHandler gives null until a later
            // initCamera succeeds.
            return;
        }

        // The null check keeps the existing handler if initCamera runs again before onPause has
        // cleared it.
        if (captureHandler == null)
            captureHandler = new CaptureActivityHandler(this, decodeFormats, characterSet);
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceholder, int i, int j, int k) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceholder) {
        // hasSurface makes the camera open once per surface lifetime; surfaceDestroyed clears it.
        if (!hasSurface) {
            hasSurface = true;
            initCamera(surfaceholder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceholder) {
        // Clearing the flag lets the next surfaceCreated open the camera again.
        this.hasSurface = false;
    }

    // 返回取景框视图
    public ViewfinderView getViewfinderView() {
        return this.viewfinderView;
    }

    // 返回相机处理Handler
    public Handler getHandler() {
        // Null while the camera is closed, between onPause and a successful initCamera, and after
        // a failed open.
        return this.captureHandler;
    }

    // 重绘取景框
    public void drawViewfinder() {
        this.viewfinderView.drawViewfinder();
    }

    private Vector<com.google.zxing.BarcodeFormat> decodeFormats;

    /**
     * 处理扫描结果
     */
    public void handleDecode(Result rawResult, Bitmap barcode) {
        // The decoded frame is drawn into the viewfinder before the text is handed on.
        viewfinderView.drawResultBitmap(barcode);
        checkResultText(rawResult.getText());
    }

    // 保存扫描文本并开始处理
    private void checkResultText(String text) {
        LogUtil.w("checkResultText:" + text);
        this.resultText = text;
        // Processing continues in processHandler on its own thread.
        processHandler.sendEmptyMessage(MSG_PROCESS);
    }

    /**
     * 根据byte数组，生成Bitmap
     */
    public static Bitmap getPicFromBytes(byte[] data, BitmapFactory.Options options) {
        // Null data gives null; null options decodes with defaults. BitmapFactory also returns
        // null for bytes it can't decode.
        if (data != null) {
            if (options != null) {
                return BitmapFactory.decodeByteArray(data, 0, data.length, options);
            }

            return BitmapFactory.decodeByteArray(data, 0, data.length);
        }
        return null;
    }

    /**
     * 读取流
     *
     * @throws Exception
     */
    public static byte[] readStream(InputStream inputStream) throws Exception {
        // Reads at most 1024 bytes per call until read returns -1; a 2500-byte stream could arrive
        // as 1024, 1024 and 452, giving a 2500-byte array. Both streams are closed after the loop,
        // so the caller's stream can't be read again.
        byte[] buffer = new byte[1024];
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        while (true) {
            int len = inputStream.read(buffer);
            if (len == -1) {
                break;
            }
            outputStream.write(buffer, 0, len);
        }
        byte[] bytes = outputStream.toByteArray();
        outputStream.close();
        inputStream.close();
        return bytes;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key sets result 3, the same as the back icon.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(3);
            finish();
        }
        // Other keys, and the back key after finish(), still go to the default handling.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 关闭当前界面
     */
    final synchronized void closeWithResult(final String resultCodeType, final String result) {
        try {
            // Null or empty text returns at once, leaving the screen open with no result set.
            if (result == null || result.isEmpty()) {
                return;
            }
            // The launching Intent is reused, so its existing extras are returned along with the
            // three added here.
            Intent intent = getIntent();
            intent.putExtra("ACTION_RET_ARGS", result);
            intent.putExtra("ACTION_PASS_TYPE", 3);
            intent.putExtra("ACTION_EVENT", "ACTION_FINISH");
            // Result code 0 is the value of Activity.RESULT_CANCELED; the text travels in the
            // ACTION_RET_ARGS extra.
            setResult(0, intent);
            finish();
        } catch (Exception e) {
            // Any exception shows a toast and leaves the screen open.
            ToastUtils.show(this, "程序出现异常");
            e.printStackTrace();
        }
    }

}
