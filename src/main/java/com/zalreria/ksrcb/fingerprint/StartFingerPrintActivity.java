/*
 * Runs one fingerprint login attempt in a bottom popup and reports the outcome both by local
 * broadcast and by activity result. onCreate builds the popup, reads the challenge extra, starts
 * authentication and then posts PopupShowTask; MyAuthCallback posts messages to
 * FingerPrintHandler, which calls back into showStatus, handleAuthError, showErrorMessage and
 * broadcastResult here. The package-private fields rootLayout, popupWindow, cancellationSignal and
 * challenge are shared with those helper classes. Result codes set here are 0 on success, 3 on
 * cancel and 4 on failure, paired with a broadcast of the signature, CANCEL or FAIL.
 */
package com.zalreria.ksrcb.fingerprint;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.support.v4.os.CancellationSignal;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalreria.ksrcb.utils.StringUtils;
import com.yitong.ksrcb.mbank.android.R;

public class StartFingerPrintActivity extends Activity implements View.OnClickListener {
    /**
     * Created with the activity on the main thread, so messages from MyAuthCallback are handled
     * there.
     */
    private Handler handler = new FingerPrintHandler(this);
    RelativeLayout rootLayout;
    PopupWindow popupWindow;
    private TextView statusText;
    private Button cancelButton;
    CancellationSignal cancellationSignal;
    /**
     * 待签名的挑战码
     */
    String challenge;

    /**
     * What codes sent by MyAuthCallback and switched on by FingerPrintHandler.
     */
    public static final int MSG_SUCCESS = 100;
    public static final int MSG_RETRY = 101;
    public static final int MSG_ERROR = 102;
    public static final int MSG_HELP = 103;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fingerprint_start);
        // setupPopup must run before startAuth, because startAuth and cancelAuth call
        // popupWindow.dismiss and the field is only assigned in setupPopup.
        setupPopup();
        checkChallenge();
        startAuth();
        // rootLayout is assigned only here; PopupShowTask reads it when the posted runnable runs,
        // after onCreate has returned.
        rootLayout = (RelativeLayout) findViewById(R.id.activity_fingerprint);
        rootLayout.post(new PopupShowTask(this));
    }

    private void setupPopup() {
        // 加载PopupWindow控件的布局
        View contentView = LayoutInflater.from(StartFingerPrintActivity.this)
                .inflate(R.layout.view_fingerprint_popup, null);

        // 初始化PopupWindow控件，也就是声明PopupWindow对象为全局变量
        popupWindow = new PopupWindow(contentView,
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, false);

        // 必要的设置，点击非主界面，应该响应的操作
        popupWindow.setContentView(contentView);
        popupWindow.setTouchable(true);
        // Touches outside the popup do not dismiss it; leaving goes through the cancel button or
        // the back key.
        popupWindow.setOutsideTouchable(false);

        // 监听返回键
        contentView.setOnKeyListener(new BackKeyListener(this));

        popupWindow.setAnimationStyle(R.style.anim_popupwindow_bottom);// 样式配置,动画
        statusText = (TextView) contentView.findViewById(R.id.fingerprint_status);
        cancelButton = (Button) contentView.findViewById(R.id.fingerprint_cancel);
        cancelButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.fingerprint_cancel) {
            cancelAuth();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The back key on the activity window cancels as well, alongside BackKeyListener on the
        // popup view; super is still called afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            cancelAuth();
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Reached from the cancel button, the back key and a failing startAuth. It passes any held
     * signal to cancel(), nulls the field, broadcasts CANCEL and sets result 3.
     */
    final void cancelAuth() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
        broadcastResult("CCNativeUI", "FINGER_PASSWORD_FOR_LOGIN", "CANCEL");
        setResult(3);
        popupWindow.dismiss();
        finish();
    }

    private void checkChallenge() {
        challenge = getIntent().getStringExtra("challenge");
        // StringUtils.isEmpty decides; on an empty challenge FAIL is broadcast and result 4 is
        // set, and onCreate continues with startAuth afterwards.
        if (StringUtils.isEmpty(challenge)) {
            broadcastResult("CCNativeUI", "FINGER_PASSWORD_FOR_LOGIN", "FAIL");
            setResult(4);
        }
    }

    @SuppressLint("NewApi")
    private void startAuth() {
    	// 先调指纹处理类进行指纹校验
        if (!FingerprintSupport.isFingerprintAvailable(this)) {
            broadcastResult("CCNativeUI", "FINGER_PASSWORD_FOR_LOGIN", "FAIL");
            setResult(4);
            popupWindow.dismiss();
            finish();
        } else {
            try {
                FingerprintManagerCompat fingerprintManager = FingerprintManagerCompat.from(this);
                MyAuthCallback authCallback = new MyAuthCallback(handler);
                CryptoObjectHelper cryptoObj = new CryptoObjectHelper();
                // A new signal is made only when none is held. The success message nulls the field,
                // so a later start gets a fresh one.
                if (cancellationSignal == null) {
                    cancellationSignal = new CancellationSignal();
                }
                fingerprintManager.authenticate(cryptoObj.buildCryptoObject(),//取得调用加密功能的对象
                        0, cancellationSignal, authCallback, null);
            } catch (Exception e) {
                // Any exception from building the crypto object or starting authentication becomes
                // a cancel: CANCEL broadcast, result 3, popup dismissed and activity finished.
                e.printStackTrace();
                cancelAuth();
            }
        }
    }

    /**
     * 指纹采集过程中的提示语句
     */
    void showErrorMessage(int errCode) {
        // Maps help codes arriving through MSG_HELP arg1 to status text; codes 0 to 5 have their
        // own wording and anything else, for example 6, shows the generic retry message.
        switch (errCode) {
            case 0://指纹图像获取良好
                showStatus("指纹图像获取良好");
                break;
            case 1://指纹图像只获取部分
                showStatus("指纹图像只获取部分，请重试");
                break;
            case 2://指纹图像获取杂乱
                showStatus("指纹图像获取杂乱，请重试");
                break;
            case 3://指纹图像获取模糊
                showStatus("指纹图像获取模糊，请重试");
                break;
            case 4://手指缺乏移动，指纹图像不可读
                showStatus("手指缺少移动，指纹图像不可读");
                break;
            case 5://操作太快，指纹获取未完成
                showStatus("操作太快，指纹获取未完成");
                break;
            default:
                showStatus("指纹验证失败，请重试");
                break;
        }
    }

    final void handleAuthError(int errMsgId) {
        // Maps error codes arriving through MSG_ERROR arg1; only 7 ends the flow with a FAIL
        // broadcast, result 4, dismissal and finish. Codes 1 to 5 just change the text, and
        // unlisted ones such as 6 leave the status unchanged.
        switch (errMsgId) {
            case 1://硬件故障
                showStatus("硬件故障，识别失败");
                break;
            case 2://识别错误
                showStatus("识别错误，操作未完成");
                break;
            case 3://超时
                showStatus("操作超时");
                break;
            case 4://内存不足
                showStatus("设备内存不足，操作未完成");
                break;
            case 5://传感器失效
                showStatus("感应器失效，识别失败");
                break;
            case 7://尝试次数过多
                showStatus("尝试次数过多，操作取消");
                broadcastResult("CCNativeUI", "FINGER_PASSWORD_FOR_LOGIN", "FAIL");
                setResult(4);
                popupWindow.dismiss();
                finish();
                break;
            default:
                break;
        }
    }

    @SuppressLint("NewApi")
    void showStatus(String text) {
        // statusText stays null until setupPopup runs. Only the exact success string gets the
        // success colour; every other message, including the code 0 help text, is shown in the
        // warning colour.
        if (statusText != null) {
            if ("识别成功".equals(text)) {
                statusText.setTextColor(getColor(R.color.success_color));
            } else {
                statusText.setTextColor(getColor(R.color.warning_color));
            }
            statusText.setText(text);
        }
    }

    final void broadcastResult(String pluginName, String event, String args) {
        Intent intent = new Intent();
        // Every outcome uses this same action; receivers tell them apart by the plugin name, event
        // and args extras. LocalBroadcastManager delivers only within this app's process.
        intent.setAction("com.zalreria.cordova.plugin.BROADCAST_RECV");
        intent.putExtra("ACTION_PLUGIN_NAME", pluginName);
        intent.putExtra("ACTION_EVENT", event);
        intent.putExtra("ACTION_args", args);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only a signal that is still held is passed to cancel(). Paths that already nulled the field
        // skip this.
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
        }
    }

}
