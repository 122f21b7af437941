/*
 * Receives WeChat SDK callbacks and forwards payment results to the rest of the app as a local
 * broadcast, then closes. onCreate and onNewIntent both pass the current intent to the SDK, which
 * calls back onResp. For responses of type 5, onResp builds a JSON object from the error code and
 * message, and sendLocalBroadcast delivers it.
 */
package com.zalreria.ksrcb.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.zalreria.ksrcb.PayConfig;
import com.zalreria.ksrcb.utils.LogUtils;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class CCWXPaymentActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI iwxapi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The SDK handle takes PayConfig's token as its app id and is released in onDestroy.
        iwxapi = WXAPIFactory.createWXAPI(this, PayConfig.getInstance().token);
        iwxapi.handleIntent(this.getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the new intent that the SDK handles.
        setIntent(intent);
        iwxapi.handleIntent(intent, this);
    }

    //接收微信发送的请求
    @Override
    public void onReq(BaseReq req) {
    }

    //接收微信的响应,支付结果通过本地广播发送
    @Override
    public void onResp(BaseResp resp) {
        LogUtils.w("type =" + resp.getType()
                +"/code =" + resp.errCode
                + "/msg:" + resp.errStr
                + "/resp:" + resp.toString());
        // Other response types are only logged, and the activity stays open.
        if (resp.getType() == 5) {

            JSONObject resultJson = new JSONObject();
            try {
                // If a put fails, the exception is printed and the partly filled object is still
                // sent.
                resultJson.put("code", resp.errCode);
                resultJson.put("msg", resp.errStr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            sendLocalBroadcast("resultCCPay", resultJson.toString());
        }
    }

    //广播
    private void sendLocalBroadcast(String eventName, String sendContent) {
        Intent intent = new Intent();
        intent.setAction("com.zalreria.ksrcb.CCPay.BROADCAST_SEND");
        intent.putExtra("ACTION_EVENT", eventName);
        intent.putExtra("ACTION_PASS_ARGS", sendContent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        // Finishing right after sending closes the activity once the result has been broadcast.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (iwxapi != null) {
            iwxapi.detach();
            iwxapi = null;
        }
    }
}
