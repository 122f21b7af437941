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
 * Once a surface exists the camera is opened. A result stores its text in d and posts e. Runnable
 * k then posts f to show progress and g to close with d as the result.
 */
public class CaptureActivity extends BaseActivity implements SurfaceHolder.Callback {

    /**
     * 宿主activity 类名
     */
    public static final String a = "com.zalreria.zxing.zxing.CaptureActivity";

    /**
     * 扫码成功的映射键
     */
    public static final String c = "SUCCESS_KEY";

    /**
     * 扫码失败的映射键
     */
    public static final String b = "FAILED_KEY";

    // e、f、g 为 Handler 的消息类型：开始处理、显示进度框、处理完成
    public static final int e = 1;
    public static final int f = 2;
    public static final int g = 3;
    public static final int h = 4;
    public static final int i = 5;

    /**
     * 预览界面
     */
    private ViewfinderView m;

    /**
     * 是否有预览
     */
    private boolean n;

    /**
     * 字符集
     */
    private String p;

    /**
     * 扫描成功后的文本
     */
    public String d;

    /**
     * 相机处理类
     */
    private CaptureActivityHandler l;

    ProgressDialog q;


    @SuppressLint("HandlerLeak")
    Handler j = new d_2(this);

    Runnable k = new e(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_capture);
        CameraManager.init(getApplication());
        m = (ViewfinderView) findViewById(R.id.viewfinder_view);
        n = false;
        ImageView back = (ImageView)findViewById(R.id.back_icon);
        back.setOnClickListener(new b_2(CaptureActivity.this));
    }

    @Override
    public void onResume() {
        super.onResume();
        SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        // n is true only while a surface exists. Otherwise the camera opens from surfaceCreated.
        if (n)
            a(surfaceHolder);
        else
            // surfaceCreated 方法激活的回调函数
            surfaceHolder.addCallback(this);

        // Both are cleared on every resume, so l is always built with null values for them.
        o = null;
        p = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (l != null) {
            l.quitSynchronously();
            // Nulled so that the next resume creates a new instance.
            l = null;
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
    private void a(SurfaceHolder surfaceHolder) {
        // If this throws, a dialog whose button finishes the screen is shown, and l is not
        // created.
        try {
            CameraManager.get().openDriver(surfaceHolder);
        }
        catch (Exception e) {
            AlertDialogUtils.showCustomAlertDialog(this, "温馨提示", "无法使用摄像头,请在设备设置中的应用权限管理的里面设置摄像头权限.", "确定",
                    new c_2(CaptureActivity.this));
            return;
        }

        // Created only once, even if this runs again before onPause.
        if (l == null)
            l = new CaptureActivityHandler(this, o, p);
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceholder, int i, int j, int k) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceholder) {
        // n makes the camera open once per surface lifetime; surfaceDestroyed clears it.
        if (!n) {
            n = true;
            a(surfaceholder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceholder) {
        this.n = false;
    }

    // 返回取景框视图
    public ViewfinderView d() {
        return this.m;
    }

    // 返回相机处理Handler
    public Handler e() {
        // Null before the camera opens, after a failed open, and after onPause.
        return this.l;
    }

    // 重绘取景框
    public void f() {
        this.m.a();
    }

    private Vector<com.google.zxing.BarcodeFormat> o;

    /**
     * 处理扫描结果
     */
    public void a(Result rawResult, Bitmap barcode) {
        m.a(barcode);
        b(rawResult.getText());
    }

    // 保存扫描文本并开始处理
    private void b(String text) {
        LogUtil.w("checkResultText:" + text);
        this.d = text;
        // Processing continues in handler j on its own thread.
        j.sendEmptyMessage(e);
    }

    /**
     * 根据byte数组，生成Bitmap
     */
    public static Bitmap a(byte[] data, BitmapFactory.Options options) {
        // Null data gives null. Null options decode with the defaults.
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
    public static byte[] a(InputStream inputStream) throws Exception {
        // The stream is read to its end. If read throws, neither stream reaches the close calls.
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
    public boolean onKeyDown(int paramInt, KeyEvent paramKeyEvent) {
        // Key code 4 is KEYCODE_BACK. It sets result 3, the same as the back icon.
        if (paramInt == 4) {
            setResult(3);
            finish();
        }
        return super.onKeyDown(paramInt, paramKeyEvent);
    }

    /**
     * 关闭当前界面
     */
    final synchronized void c(final String resultCodeType, final String result) {
        try {
            // A null or empty result returns without finishing or setting a result.
            if (result == null || result.isEmpty()) {
                return;
            }
            Intent intent = getIntent();
            intent.putExtra("ACTION_RET_ARGS", result);
            intent.putExtra("ACTION_PASS_TYPE", 3);
            intent.putExtra("ACTION_EVENT", "ACTION_FINISH");
            // The extras travel on the intent that started this screen.
            setResult(0, intent);
            finish();
        } catch (Exception e) {
            ToastUtils.show(this, "程序出现异常");
            e.printStackTrace();
        }
    }

}
