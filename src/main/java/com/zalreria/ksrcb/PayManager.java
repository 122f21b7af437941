/*
 * Entry point for a payment. getInstance stores the calling Activity, and pay selects the
 * environment, records the callback, checks the params and sends the order request whose reply
 * OrderCallback handles. The callback and activity are static fields shared with OrderCallback, so
 * each pay replaces the previous callback and reset clears both.
 */
package com.zalreria.ksrcb;

import android.app.Activity;
import android.content.Context;

import com.alipay.sdk.app.EnvUtils;
import com.zalreria.ksrcb.constant.CCBuildConfig;
import com.zalreria.ksrcb.entity.CCPayResult;
import com.zalreria.ksrcb.utils.CCOkHttpUtils;
import com.zalreria.ksrcb.utils.ProgressDialogUtils;
import com.zalreria.ksrcb.utils.LogUtils;
import com.zalreria.ksrcb.utils.StringUtils;

public class PayManager {
    private static PayManager instance;
    public static PayCallback callback;
    static Activity activity;
    
    /**
     * A non-null context must be an Activity, or the cast throws. A null context keeps the
     * previously stored activity.
     */
    public static PayManager getInstance(Context context) {
        if (instance == null) {
            instance = new PayManager();
            callback = null;
        }
        if (context != null) activity = (Activity) context;
        return instance;
    }
    
    public void pay(String payParams, String env, PayCallback payCallback) {
        // The environment is applied before the callback check, so a call with a null callback
        // still changes the settings.
        setEnvironment(env);
        if (payCallback == null) {
            LogUtils.w("callback is null");
            return;
        }
        callback = payCallback;
        
        // An empty params string gets the same FAIL code 10 that OrderCallback uses for an empty
        // reply.
        if (StringUtils.isEmpty(payParams)) {
            LogUtils.w("params is null");
            CCPayResult CCPayResult = new CCPayResult("FAIL", 10, "FAIL_INVALID_PARAMS");
            callback.done(CCPayResult);
            return;
        }
        requestOrder(payParams);
    }
    
    /**
     * 设置环境
     */
    private void setEnvironment(String env) {
        // "01" and "02" both select channel "01" with sandbox on, and "00" is production. Any
        // other value leaves the previous settings unchanged. Every environment's pay host is the
        // ksrcb.svc.url setting (this machine's stand-in server), as CCBuildConfig.SVC_URL starts.
        String payUrl = System.getProperty("ksrcb.svc.url", "http://localhost:8089/");
        if ("01".equals(env)) {
            CCBuildConfig.SVC_URL = payUrl;
            EnvUtils.setEnv(EnvUtils.EnvEnum.SANDBOX);
            PayConfig.getInstance().channel = "01";
            PayConfig.getInstance().sandbox = true;
        } else if ("02".equals(env)) {
            CCBuildConfig.SVC_URL = payUrl;
            EnvUtils.setEnv(EnvUtils.EnvEnum.SANDBOX);
            PayConfig.getInstance().channel = "01";
            PayConfig.getInstance().sandbox = true;
        } else if ("00".equals(env)) {
            CCBuildConfig.SVC_URL = payUrl;
            PayConfig.getInstance().channel = "00";
            PayConfig.getInstance().sandbox = false;
        }
    }
    
    /**
     * 获取订单信息
     */
    private void requestOrder(String params) {
        // Needs activity to be non-null, set through getInstance, for both the dialog and the
        // application context. The params string is also what OrderCallback receives as tradeNo.
        ProgressDialogUtils.showProgressDialog(activity, "处理中...");
        CCOkHttpUtils okHttpUtils = new CCOkHttpUtils(activity.getApplicationContext());
        okHttpUtils.getOrderData(params, new OrderCallback(this, params));
    }
    
    /**
     * After reset, getInstance must be called with an Activity again before the next pay can show
     * its dialog.
     */
    public static void reset() {
        activity = null;
        callback = null;
    }
}
