/*
 * Base screen for the other activities in this package, giving subclasses shared helpers: one
 * tracked progress dialog, a toast, a non-cancelable alert, calls to show, toggle and hide the
 * soft keyboard, and a short vibration. Its onPause hides the keyboard for whatever view holds
 * focus. Its onActivityResult turns result code 256 from a child screen into the same code for
 * itself before finishing, so a chain of such screens closes one after another.
 */
package com.google.zxing.zxing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

public abstract class BaseActivity extends Activity {

    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Runs after super.onPause, so the keyboard closes whenever this screen leaves the
        // foreground; a subclass overriding onPause must call super to keep this.
        hideSoftInput();
    }

    /**
     * 启动activity
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
    }

    /**
     * 子界面以结果码256返回时，当前界面也以256结束
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // With A starting B and B starting C, C finishing with 256 makes B set 256 and finish,
        // which in turn makes A do the same.
        if (resultCode == 256) {
            this.setResult(256);
            this.finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 根据消息内容生成进度框
     */
    protected void showProgressDialog(String title, String msg) {
        // Any dialog still showing is closed first, so at most one dialog from this field is on
        // screen. With msg null, that is all that happens, and the field keeps the closed dialog.
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        if (msg != null) {
            progressDialog = new ProgressDialog(this);
            if (title != null) {
                progressDialog.setTitle(title);
            }
            progressDialog.setMessage(msg);
            // Back can close the dialog, and the field still refers to it until
            // dismissProgressDialog() is called.
            progressDialog.setCancelable(true);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }
    }

    /**
     * 去掉进度框
     */
    protected void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            // Clearing the field makes a second call do nothing.
            progressDialog = null;
        }
    }

    /**
     * 显示Toast提示
     */
    protected void showToast(String msg) {
        Toast t = Toast.makeText(this, msg, Toast.LENGTH_LONG);
        t.show();
    }

    /**
     * 自定义警告对话框
     */
    protected void showAlertDialog(String title, String msg) {
        // setCancelable(false) means back and outside taps don't close it; only the OK button,
        // handled by DismissDialogListener, does.
        new AlertDialog.Builder(this).setTitle(title).setMessage(msg)
                .setCancelable(false).setPositiveButton("OK", new DismissDialogListener(this))
                .create().show();
    }

    /**
     * 显示软键盘 *
     */
    protected void showSoftInput(View view) {
        // The view is focused first since InputMethodManager.showSoftInput expects the currently
        // focused view.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, 0);
    }

    /**
     * 切换软键盘 *
     */
    protected void toggleSoftInput(Context context, View view) {
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * 关闭软键盘
     */
    protected void hideSoftInput() {
        InputMethodManager inputMgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Without a focused view there is no window token to pass, so nothing is hidden.
        if (inputMgr != null && getCurrentFocus() != null) {
            inputMgr.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * 震动提醒
     */
    protected void vibrate() {
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // If the activity gives no vibrator, the application context is asked instead; the call
        // then vibrates for 100 ms.
        if (vibrator == null) {
            vibrator = (Vibrator) getApplicationContext().getSystemService(
                    VIBRATOR_SERVICE);
        }
        vibrator.vibrate(100);
    }
}
