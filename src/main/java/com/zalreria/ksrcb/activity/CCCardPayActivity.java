/*
 * Collects a card number and phone number, requests an SMS code for the trade number passed in by
 * the caller, then submits card, phone and code for checking and, on success, opens
 * CCPswVerifyActivity with the returned AuthCode. Network calls go through CCOkHttpUtils with
 * OkHttp callbacks that run off the UI thread, so toasts, alerts, the progress dialog and the
 * resend countdown are posted as messages to the handler field, which runs them on the main
 * thread. The caller gets result 2 when no trade number arrived, 1 when the user backs out, and 0
 * when the password screen finishes with 0.
 */
package com.zalreria.ksrcb.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalreria.ksrcb.utils.CCOkHttpUtils;
import com.zalreria.ksrcb.utils.ProgressDialogUtils;
import com.zalreria.venus.utils.JSONUtils;
import com.zalreria.ksrcb.utils.LogUtils;
import com.zalreria.ksrcb.utils.MResource;
import com.zalreria.ksrcb.utils.StringUtils;

import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;

import java.io.IOException;

import org.json.JSONObject;

public class CCCardPayActivity extends Activity implements View.OnClickListener
{
    /**
     * Message codes for the handler below; the background callbacks send these instead of touching
     * views themselves.
     */
    private static final int HANDLE_TOAST_MSG = 20001;
    private static final int HANDLE_ALERT_MSG = 20002;
    private static final int HANDLE_TIMER_MSG = 20003;
    private static final int HANDLE_PROGRS_MSG = 20004;

    /**
     * Request code for the password screen; onActivityResult only reacts to results carrying this
     * code.
     */
    private static final int BANK_PAY_REQ_FLAG = 20010;

    private EditText edCardNo, edPhoneNo, edVeriCode;
    TextView tvGetCode;
    private CCOkHttpUtils httpUtils;
    /**
     * Trade number from the starting intent; it is sent with both the SMS request and the code
     * check, and forwarded to the password screen.
     */
    private String tradeNo;
    Context context;

    /**
     * Created while the activity is constructed on the main thread, so handleMessage runs there
     * and may update views; msg.what selects the action, and any text arrives in the bundle under
     * the key errMsg.
     */
    Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
            case HANDLE_TOAST_MSG:
                String toastMsg = msg.getData().getString("errMsg");
                Toast.makeText(context, toastMsg, Toast.LENGTH_SHORT).show();
                break;
            case HANDLE_ALERT_MSG:
                String alertMsg = msg.getData().getString("errMsg");
                showAlertDialog(alertMsg);
                break;
            case HANDLE_TIMER_MSG:
                // Each timer message starts a fresh 60-second timer ticking once a second; the
                // link shows whole seconds left by integer division, e.g. 45300 ms shows "45s",
                // and stays disabled until onFinish restores its text, color and click.
                CountDownTimer timer = new CountDownTimer(60 * 1000, 1000)
                {
                    @Override
                    public void onTick(long millisUntilFinished)
                    {
                        tvGetCode.setText(new StringBuilder(String.valueOf(millisUntilFinished / 1000)).append("s")
                                .toString());
                        tvGetCode.setTextColor(Color.parseColor("#666666"));
                        tvGetCode.setEnabled(false);
                    }

                    @Override
                    public void onFinish()
                    {
                        tvGetCode.setText("重新获取");
                        tvGetCode.setTextColor(Color.parseColor("#005dc1"));
                        tvGetCode.setEnabled(true);
                    }

                };
                timer.start();
                break;
            case HANDLE_PROGRS_MSG:
                // Posted by checkSmsCode before its request; both branches of that request's
                // callback dismiss the dialog again.
                ProgressDialogUtils.showProgressDialog(CCCardPayActivity.this, "处理中...");
                break;

            default:
                break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Layout and view ids are resolved by name at runtime through MResource instead of through
        // generated R constants.
        int contentView = MResource.getIdByName(this, "layout", "activity_cccard_pay");
        setContentView(contentView);
        context = this;
        httpUtils = new CCOkHttpUtils(this);

        try
        {
            // A missing or empty trade number ends the screen with result code 2, since both
            // requests below send it.
            tradeNo = getIntent().getStringExtra("tradeNo");
            if (StringUtils.isEmpty(tradeNo))
            {
                setResult(2);
                finish();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            setResult(2);
            finish();
        }

        initView();
    }

    private void initView()
    {
        ((TextView) findViewById(MResource.getIdByName(this, "id", "tabbar_title"))).setText("收银台");

        ((RelativeLayout) findViewById(MResource.getIdByName(this, "id", "tabbar_back"))).setOnClickListener(this);
        edCardNo = (EditText) findViewById(MResource.getIdByName(this, "id", "ed_card_no"));
        edPhoneNo = (EditText) findViewById(MResource.getIdByName(this, "id", "ed_phone_no"));
        edVeriCode = (EditText) findViewById(MResource.getIdByName(this, "id", "ed_verify_code"));
        tvGetCode = (TextView) findViewById(MResource.getIdByName(this, "id", "tv_get_code"));

        Button btnPay = (Button) findViewById(MResource.getIdByName(this, "id", "btn_submit"));

        // The title back area, the code link and the submit button all route to onClick, which
        // tells them apart by resource id.
        tvGetCode.setOnClickListener(this);
        btnPay.setOnClickListener(this);

    }

    @Override
    public void onClick(View v)
    {
        // Ids are compared against names resolved again on each click; the title back area returns
        // result code 1 to the caller.
        if (v.getId() == MResource.getIdByName(this, "id", "tabbar_back"))
        {
            setResult(1);
            finish();
        }
        else if (v.getId() == MResource.getIdByName(this, "id", "tv_get_code"))
        {
            getSMSCode();
        }
        else if (v.getId() == MResource.getIdByName(this, "id", "btn_submit"))
        {
            checkSmsCode();
        }

    }

    private void getSMSCode()
    {
        // All spaces are stripped, so a number typed as "6222 0000 1234" is checked and sent as
        // "622200001234".
        final String cardNo = edCardNo.getText().toString().replace(" ", "");
        final String phone = edPhoneNo.getText().toString().replace(" ", "");

        // A failed check has already shown a toast naming the empty field, so no request is made.
        if (!checkInputForSMS(cardNo, phone))
        {
            return;
        }
        ProgressDialogUtils.showProgressDialog(this, "处理中...");

        // The callback runs on an OkHttp worker thread; it dismisses the progress dialog and hands
        // the visible reaction to the handler.
        httpUtils.getSMSCode(cardNo, phone, tradeNo, new Callback()
        {

            @Override
            public void onResponse(Call arg0, Response response) throws IOException
            {
                ProgressDialogUtils.dismissProgressDialog();
                String jsonString = response.body().string();

                // Only a _Return of "000000" starts the resend countdown; any other value,
                // including a missing key that defaults to empty, shows the server's _RejMessage,
                // or a default text, in an alert.
                String _RetCode = JSONUtils.getString(jsonString, "_Return", "");
                if ("000000".equals(_RetCode))
                {
                    handler.sendEmptyMessage(HANDLE_TIMER_MSG);
                }
                else
                {
                    LogUtils.w("SMS req fail:" + jsonString);
                    String errMsg = JSONUtils.getString(jsonString, "_RejMessage", "交易失败");
                    LogUtils.w("errMsg: " + errMsg);
                    handleAlertMsg(errMsg);
                }

            }

            @Override
            public void onFailure(Call arg0, IOException exception)
            {
                // Transport failures end in a toast rather than the alert used for server
                // rejections.
                ProgressDialogUtils.dismissProgressDialog();
                LogUtils.w("exception:" + exception.getMessage());
                handleToastMsg("获取短信验证码失败");

            }
        });

    }

    private void checkSmsCode()
    {
        // Spaces are stripped as in getSMSCode, and all three values must be non-empty before
        // anything is sent.
        final String cardNo = edCardNo.getText().toString().replace(" ", "");
        final String phone = edPhoneNo.getText().toString().replace(" ", "");
        final String veriCode = edVeriCode.getText().toString().replace(" ", "");
        LogUtils.w("checkSmsCode: card, phone and veriCode entered");
        if (!checkInputForPay(cardNo, phone, veriCode))
        {
            return;
        }

        JSONObject json = new JSONObject();
        try
        {
            json.put("cardNo", cardNo);
            json.put("phone", phone);
            json.put("veriCode", veriCode);
            json.put("tradeNo", tradeNo);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // The progress dialog is shown through a handler message before the request starts.
        handler.sendEmptyMessage(HANDLE_PROGRS_MSG);
        httpUtils.checkSMSCode(cardNo, phone, veriCode, tradeNo, new Callback()
        {

            @Override
            public void onResponse(Call arg0, Response response) throws IOException
            {
                ProgressDialogUtils.dismissProgressDialog();
                String jsonString = response.body().string();
                LogUtils.w("cardpay result: " + jsonString);

                // On "000000" the AuthCode, empty if absent, is handed to the password screen;
                // otherwise the rejection message is shown in an alert.
                String _ret = JSONUtils.getString(jsonString, "_Return", "");
                if ("000000".equals(_ret))
                {
                    String authCode = JSONUtils.getString(jsonString, "AuthCode", "");

                    gotoPasswordView(authCode);
                }
                else
                {
                    String errMsg = JSONUtils.getString(jsonString, "_RejMessage", "交易失败");
                    LogUtils.w("errMsg: " + errMsg);
                    handleAlertMsg(errMsg);
                }

            }

            @Override
            public void onFailure(Call arg0, IOException exception)
            {
                ProgressDialogUtils.dismissProgressDialog();
                LogUtils.w("cardpay fail result: " + exception.getMessage());

                handleToastMsg("支付失败");
            }
        });

    }

    /**
     * Packs the text into a message bundle under errMsg so it can be called from any thread;
     * handleMessage then shows it as an alert dialog.
     */
    final void handleAlertMsg(String errMsg)
    {
        Bundle b = new Bundle();
        b.putString("errMsg", errMsg);
        Message msg = new Message();
        msg.what = HANDLE_ALERT_MSG;
        msg.setData(b);
        handler.sendMessage(msg);
    }

    /**
     * Same packing as handleAlertMsg, but handleMessage shows the text as a short toast.
     */
    final void handleToastMsg(String errMsg)
    {
        Bundle b = new Bundle();
        b.putString("errMsg", errMsg);
        Message msg = new Message();
        msg.what = HANDLE_TOAST_MSG;
        msg.setData(b);
        handler.sendMessage(msg);
    }

    final void showAlertDialog(String errMsg)
    {
        new AlertDialog.Builder(context).setTitle("温馨提示").setMessage(errMsg)
                .setPositiveButton("确定", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Checks the card number first, then the phone, and toasts only the first empty one; returns
     * true only when both are non-empty.
     */
    private boolean checkInputForSMS(String cardNo, String phone)
    {
        boolean pass = false;
        if (StringUtils.isEmpty(cardNo))
        {
            handleToastMsg("卡号不能为空");
        }
        else if (StringUtils.isEmpty(phone))
        {
            handleToastMsg("电话不能为空");
        }
        else
        {
            pass = true;
        }

        return pass;
    }

    /**
     * Same order and messages as checkInputForSMS, with the SMS code checked last.
     */
    private boolean checkInputForPay(String cardNo, String phone, String veriCode)
    {
        boolean pass = false;
        if (StringUtils.isEmpty(cardNo))
        {
            handleToastMsg("卡号不能为空");
        }
        else if (StringUtils.isEmpty(phone))
        {
            handleToastMsg("电话不能为空");
        }
        else if (StringUtils.isEmpty(veriCode))
        {
            handleToastMsg("短信验证码不能为空");
        }
        else
        {
            pass = true;
        }

        return pass;
    }

    /**
     * 标题栏“返回” 按钮事件
     * 
     * @param view
     */
    public void onBackClick(View view)
    {
        // Finishes without setting a result code, unlike the back key and the title back area,
        // which set 1.
        finish();
    }

    // ******************************************** 跳转页面 *********************************************

    /**
     * 跳转到查看密码界面
     * 
     * @param authCode
     */
    final void gotoPasswordView(String authCode)
    {
        // Started for a result so that onActivityResult can close this screen once the password
        // step ends.
        Intent intent = new Intent();
        intent.setClass(CCCardPayActivity.this, CCPswVerifyActivity.class);
        intent.putExtra("tradeNo", tradeNo);
        intent.putExtra("AuthCode", authCode);
        startActivityForResult(intent, BANK_PAY_REQ_FLAG);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The back key reports result code 1 to the caller before finishing.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            setResult(1);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a 0 result from the password screen is passed on to the caller; any other result
        // leaves this screen open for another attempt.
        if (BANK_PAY_REQ_FLAG == requestCode && resultCode == 0)
        {
            setResult(0);
            finish();
        }
    }

}
