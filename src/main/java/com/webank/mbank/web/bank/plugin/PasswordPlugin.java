/*
 * Handles the "password" action from the page by showing a password entry and sending the outcome
 * back as a "password" or "password_cancel" action. If WeSDK has a custom PwdView, an
 * AbstractPwdView runs through an activity result with request code 998 handled in handleResult.
 * Any other PwdView replies through a PasswordCallbackAdapter. Without one, the built-in
 * KeyboardPopup is shown with this plugin as its callback. requestId is shared state: the latest
 * request's id is reported by every reply path.
 */
package com.webank.mbank.web.bank.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.webank.mbank.web.BrowserActivity;
import com.webank.mbank.web.WeLog;
import com.webank.mbank.web.WeSDK;
import com.webank.mbank.web.WeWebComponent;
import com.webank.mbank.web.webview.NativeJsActionPlugin;

import org.json.JSONException;
import org.json.JSONObject;

public class PasswordPlugin extends NativeJsActionPlugin implements BrowserActivity.ActivityResultListener, PasswordCallback {

    private BrowserActivity activity;
    /**
     * True only while the built-in keyboard is open; it is set after showing it and cleared in
     * onResult.
     */
    private boolean passwordPending = false;
    String requestId;

    public PasswordPlugin(WeWebComponent weWebComponent) {
        super(weWebComponent.getBridge());
        this.activity = (BrowserActivity) weWebComponent;
        this.passwordPending = false;
    }

    /**
     * Example: "  8 " gives 8, while "x", null or "" give the default.
     */
    private int parseIntOrDefault(String content, int defaultValue) {
        if (!TextUtils.isEmpty(content)) {
            try {
                defaultValue = Integer.parseInt(content.trim());
            } catch (NumberFormatException ignored) {
            }
        }
        return defaultValue;
    }

    final void sendPasswordResult(String random, String md5, String requestid) {
        JSONObject resultParams = new JSONObject();
        try {
            resultParams.put("requestid", requestid);
            resultParams.put("MD5", md5);
            resultParams.put("RSA", random);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendJsonAction("password", resultParams);
    }

    final void sendCancel(String cancel) {
        JSONObject paramsResult = new JSONObject();
        try {
            paramsResult.put("msg", cancel);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendJsonAction("password_cancel", paramsResult);
    }

    @Override
    public void handleResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 998) {
            // The plugin is added as a listener only for the AbstractPwdView path and removed here
            // once its result arrives.
            activity.removeJsBridge(this);
            // Success needs RESULT_OK, non-null data and a true "result" extra; anything else,
            // including a user back-out with no data, is sent as a cancel with a possibly null
            // message.
            if (resultCode == Activity.RESULT_OK && data != null && data.getBooleanExtra("result", false)) {
                sendPasswordResult(data.getStringExtra("result_pwd"), data.getStringExtra("MD5"), this.requestId);
            } else {
                String msg = null;
                if (data != null) msg = data.getStringExtra("result_msg");
                sendCancel(msg);
            }
        }
    }

    /**
     * Reached from both keyboard listeners; extra is null for a dismissal, so the cancel goes out
     * with no payload.
     */
    @Override
    public void onResult(String result, JSONObject extra) {
        this.passwordPending = false;
        if (extra == null) {
            sendAction(result);
        } else {
            sendJsonAction(result, extra);
        }
    }

    @Override
    public boolean onAction(String action, JSONObject params) {
        try {
            if (!"password".equals(action)) {
                return false;
            }
            // A second request while the keyboard is open is consumed without showing another one.
            if (passwordPending) {
                // keyboard already showing
                return true;
            }
            if (params == null) {
                return false;
            }
            // randomFactor, title and requestid are required: if one is missing, getString throws
            // and the catch below logs it and still returns true.
            String random = params.getString("randomFactor");
            String title = params.getString("title");
            String secondTitle = params.optString("detail", "");

            this.requestId = params.getString("requestid");
            parseIntOrDefault(params.optString("length", "6"), 6);
            params.optString("version");
            params.optString("appid");
            int type = params.optInt("status", 0);

            String hintTitle = params.optString("amount", "");
            String bankCardTails = params.optString("cardNo", "");
            String thirdPartyId = params.optString("other", "");

            // 支持自定义密码键盘实现
            WeSDK.PwdView pwdView = WeSDK.getInstance().getPwdView();
            if (pwdView != null) {
                Bundle bundle = new Bundle();
                bundle.putString("key_amount", hintTitle);
                bundle.putString("key_card_no", bankCardTails);
                bundle.putString("key_random_factor", random);
                bundle.putString("key_random_other", thirdPartyId);

                // For the custom views passwordPending stays false, so repeat requests are not
                // blocked on these paths.
                if (pwdView instanceof WeSDK.AbstractPwdView) {
                    activity.addJsBridge(this);
                    ((WeSDK.AbstractPwdView) pwdView).verify(activity, title, secondTitle, bundle, 998);
                } else {
                    pwdView.verify(activity, title, secondTitle, bundle, new PasswordCallbackAdapter(this));
                }
                return true;
            }
            // 默认使用内置键盘
            new KeyboardPopup().showKeyboard(bridge, title, secondTitle, hintTitle, type, this.requestId, random, this);
            // Set only after the popup is shown, so an exception in showKeyboard leaves the flag
            // clear.
            passwordPending = true;
            return true;
        } catch (JSONException ex) {
            WeLog.error("KeyBoardPlugin", "JSON_ERROR:" + ex.getMessage());
            return true;
        }
    }

    @Override
    public void release() {
    }
}
