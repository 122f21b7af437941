/*
 * Shows the merchant order details read from CCConstants.paymentInfo, settles the payment status
 * for tradeNo by querying the server, and reports the outcome to PayManager.callback. onCreate
 * fills the views, starts a countdown on the progress view and begins polling, which repeats every
 * 3000 ms while the status is pending. If the countdown finishes before any result dialog appears,
 * one last query decides the outcome, and anything other than "S" counts as failure. The network
 * callbacks, the countdown listener and the handler share the flags isTimeEnd, isStartActivity and
 * isAlert, so at most one result dialog appears and polling stops after the countdown.
 */
package com.zalreria.ksrcb.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import com.zalreria.ksrcb.PayManager;
import com.zalreria.ksrcb.constant.CCConstants;
import com.zalreria.ksrcb.entity.CCPayResult;
import com.zalreria.ksrcb.utils.CCOkHttpUtils;
import com.zalreria.ksrcb.utils.ProgressDialogUtils;
import com.zalreria.venus.utils.JSONUtils;
import com.zalreria.ksrcb.utils.LogUtils;
import com.zalreria.ksrcb.utils.MResource;
import com.zalreria.ksrcb.view.ATProgressView;
import com.zalreria.ksrcb.view.CCPayCustomIOSAlertDialog;

import java.io.IOException;

/**
 * 支付处理页面
 */
public class CCPayManageActivity extends Activity {
    /**
     * Created in initParams with this Activity as context, and used by both query methods.
     */
    private CCOkHttpUtils httpUtils;

    /**
     * Order key taken from the launching Intent's "tradeNo" extra; every status query sends it.
     */
    private String tradeNo;
    /**
     * Display values read from the shared CCConstants.paymentInfo JSON, each defaulting to an
     * empty string when its key is absent.
     */
    private String paymentAmount;
    private String paymentName;
    private String paymenNuber;
    private String paymentTime;

    /**
     * Handler message codes: re-query the status, show the failure dialog, show the success
     * dialog.
     */
    private static final int HANDLE_CHECK_NOTIFY_ORDER = 30001;
    private static final int HANDLE_CHECK_PAY_ERROR = 30002;
    private static final int HANDLE_CHECK_PAY_SUCCESS = 30003;

    /**
     * Passed as the message of the CCPayResult built in each result dialog.
     */
    String errMsg = "";

    ATProgressView mATProgressView;

    /**
     * Set when the countdown finishes; after that, polling responses are ignored, queued
     * re-queries are dropped and the handler does not call endCountdown.
     */
    boolean isTimeEnd = false;
    /**
     * Set once a final outcome is known or being fetched; the countdown listener checks it so it
     * does not start the final query after success was already seen.
     */
    boolean isStartActivity;
    /**
     * The first of startFailActivity and startSuccessActivity to run sets this, so later results
     * show nothing; it also blocks queued re-queries and the countdown's final query.
     */
    boolean isAlert = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Layout and view ids are resolved by name at runtime through MResource.
        setContentView(MResource.getIdByName(getApplication(), "layout", "activity_ccpay_manage"));

        // initView reads the fields that initParams fills, so this order is required.
        initParams();
        initView();
        startCountDownTaskByRxAndroid();
        getStandNotifyOrder();
    }

    private void initParams() {
        httpUtils = new CCOkHttpUtils(this);
        tradeNo = getIntent().getStringExtra("tradeNo");
        paymentAmount = JSONUtils.getString(CCConstants.paymentInfo, "MerOrderAmount", "");
        paymentName = JSONUtils.getString(CCConstants.paymentInfo, "MerName", "");
        paymenNuber = JSONUtils.getString(CCConstants.paymentInfo, "MerOrderNo", "");
        paymentTime = JSONUtils.getString(CCConstants.paymentInfo, "MerOrderTime", "");

        // Keeps only the text before the first dot, e.g. 10:15:30.250 becomes 10:15:30.
        if (paymentTime.contains(".")) {
            String[] sa = paymentTime.split("\\.");
            if (sa != null && sa.length > 0) {
                paymentTime = sa[0];
            }
        }
    }

    private void initView() {
        TextView tv_title = (TextView) findViewById(MResource.getIdByName(getApplication(), "id", "tabbar_title"));
        tv_title.setText("支付结果");
        // The back arrow is hidden; together with onKeyDown this keeps the user on this page until
        // a result dialog is confirmed.
        RelativeLayout rl_back = (RelativeLayout) findViewById(MResource.getIdByName(this, "id", "tabbar_back"));
        rl_back.setVisibility(View.GONE);

        TextView tvOrderAmount = (TextView) findViewById(MResource.getIdByName(getApplication(), "id", "order_amount"));
        // The amount is shown as stored with 元 appended, e.g. 12.50 becomes 12.50元.
        tvOrderAmount.setText(paymentAmount + "元");

        TextView tvPaymentType = (TextView) findViewById(MResource.getIdByName(getApplication(), "id", "payment_type"));//支付通道
        tvPaymentType.setText(paymentName);

        TextView tvPaymentNumber = (TextView) findViewById(MResource.getIdByName(getApplication(), "id", "payment_number"));//支付编号
        tvPaymentNumber.setText(paymenNuber);

        TextView tvPaymentTime = (TextView) findViewById(MResource.getIdByName(getApplication(), "id", "payment_time"));//支付时间
        tvPaymentTime.setText(paymentTime);
    }

    /**
     * 开始倒计时
     */
    private void startCountDownTaskByRxAndroid() {
        mATProgressView = (ATProgressView) findViewById(MResource.getIdByName(getApplication(), "id", "progressView"));
        // Countdown length of 10; when it finishes, the listener below may start the final query.
        mATProgressView.setCountdownTime(10);
        mATProgressView.startCountdown(new ATProgressView.OnCountDownFinishListener() {
            @Override
            public void countDownFinished() {
                // Skipped if success was seen or a dialog is up; otherwise it marks time as ended
                // so in-flight polling responses are discarded, then makes one last query whose
                // result is final.
                if (!isStartActivity && !isAlert) {
                    isTimeEnd = true;
                    isStartActivity = true;
                    getStandNotifyOrder2End();
                }
            }
        });
    }

    private void showAlertDialog(String erroMsg) {
        new CCPayCustomIOSAlertDialog(CCPayManageActivity.this).builder()
                .setTitle("支付结果")
                .setMsg("")
                .setNegativeButton("支付失败", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getStandNotifyOrder2End();
                    }
                })
                .setPositiveButton("支付成功", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getStandNotifyOrder2End();
                    }
                }).setCancelable(false).show();
    }

    /**
     * Polls the order status until it is final or the countdown ends. A network failure re-queries
     * after a delay through the handler, and a reject code re-queries at once.
     */
    final void getStandNotifyOrder() {
        // With return code 000000, OrderSubject "S" or "F" ends polling, and any other value
        // re-queries 3000 ms later.
        httpUtils.getStandNotifyOrder(tradeNo, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Failures reschedule through the handler, whose isTimeEnd/isAlert check is what
                // stops this path after the countdown.
                ProgressDialogUtils.dismissProgressDialog();
                LogUtils.w("cardpay fail result: " + e.getMessage());
                handler.sendEmptyMessageDelayed(HANDLE_CHECK_NOTIFY_ORDER, 3000);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Responses arriving after the countdown ended are dropped, because
                // getStandNotifyOrder2End now decides the outcome.
                if (!isTimeEnd) {
                    String result = response.body().string();
                    LogUtils.w("cardpay result: " + result);
                    String rtnCode = JSONUtils.getString(result, "_Return", "");
                    if ("000000".equals(rtnCode)) {
                        //S:支付成功 F:支付失败，其余稍后再查
                        String xml = JSONUtils.getString(result, "OrderSubject", "");
                        if ("S".equals(xml)) {
                            // Set before posting so the countdown listener cannot also start the
                            // final query.
                            isStartActivity = true;
                            handler.sendEmptyMessage(HANDLE_CHECK_PAY_SUCCESS);
                        } else if ("F".equals(xml)) {
                            handler.sendEmptyMessage(HANDLE_CHECK_PAY_ERROR);
                        } else {
                            handler.sendEmptyMessageDelayed(HANDLE_CHECK_NOTIFY_ORDER, 3000);
                        }
                    } else {
                        String errMsg = JSONUtils.getString(result, "_RejMessage", "交易失败");
                        LogUtils.w("errMsg: " + errMsg);
                        // Runs straight from the response callback with no delay, so repeated
                        // reject codes query back to back until the countdown ends.
                        getStandNotifyOrder();
                    }
                }
            }
        });
    }

    /**
     * One last status query made after the countdown; it never re-queries, so every path,
     * including network failure and a non-000000 code, posts either success or failure.
     */
    final void getStandNotifyOrder2End() {
        httpUtils.getStandNotifyOrder(tradeNo, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                ProgressDialogUtils.dismissProgressDialog();
                LogUtils.w("cardpay fail result: " + e.getMessage());
                handler.sendEmptyMessage(HANDLE_CHECK_PAY_ERROR);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ProgressDialogUtils.dismissProgressDialog();
                String result = response.body().string();
                LogUtils.w("cardpay result: " + result);
                String rtnCode = JSONUtils.getString(result, "_Return", "");
                if ("000000".equals(rtnCode)) {
                    //S:支付成功，其余按支付失败处理
                    String xml = JSONUtils.getString(result, "OrderSubject", "");
                    if ("S".equals(xml)) {
                        handler.sendEmptyMessage(HANDLE_CHECK_PAY_SUCCESS);
                    } else {
                        handler.sendEmptyMessage(HANDLE_CHECK_PAY_ERROR);
                    }
                } else {
                    handler.sendEmptyMessage(HANDLE_CHECK_PAY_ERROR);
                }
            }
        });
    }

    /**
     * Created on the main thread with the Activity, so it runs on the main looper; network
     * callbacks post here so views and dialogs are touched on the UI thread.
     */
    Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case HANDLE_CHECK_NOTIFY_ORDER: {
                    // Dropped once the countdown has ended or a dialog is shown, which ends the
                    // delayed polling loop.
                    if (!isTimeEnd && !isAlert) {
                        getStandNotifyOrder();
                    }
                    break;
                }
                case HANDLE_CHECK_PAY_ERROR: {
                    // If the countdown already finished there is nothing to stop; otherwise ending
                    // it keeps its listener from starting a final query.
                    if (!isTimeEnd) {
                        mATProgressView.endCountdown();
                    }
                    startFailActivity();
                    break;
                }
                case HANDLE_CHECK_PAY_SUCCESS: {
                    if (!isTimeEnd) {
                        mATProgressView.endCountdown();
                    }
                    startSuccessActivity();
                    break;
                }
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed so the page cannot be left before a result is delivered.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    final void startFailActivity() {
        // Only the first result shows a dialog; any later success or failure message is ignored.
        if (!isAlert) {
            isAlert = true;
            isStartActivity = true;
            new CCPayCustomIOSAlertDialog(CCPayManageActivity.this).builder()
                    .setTitle("提示：")
                    .setMsg("支付失败")
                    .setNegativeButton("确定", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            CCPayResult result = new CCPayResult("FAIL", 2, errMsg);
                            // Reports status FAIL with code 2 to the caller's callback, then
                            // closes the page.
                            PayManager.callback.done(result);
                            finish();
                        }
                    }).setCancelable(false).show();
        }
    }

    final void startSuccessActivity() {
        if (!isAlert) {
            isAlert = true;
            isStartActivity = true;
            new CCPayCustomIOSAlertDialog(CCPayManageActivity.this).builder()
                    .setTitle("提示：")
                    .setMsg("支付成功")
                    .setNegativeButton("确定", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Reports status SUCCESS with code 0 to the caller's callback, then
                            // closes the page.
                            CCPayResult result = new CCPayResult("SUCCESS", 0, errMsg);
                            PayManager.callback.done(result);
                            finish();
                        }

                    }).setCancelable(false).show();
        }
    }
}
