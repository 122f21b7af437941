/*
 * Fires DOM document events in the page loaded in a WebView: each method builds a
 * "javascript:cordova.fireDocumentEvent(...)" URL and passes it to loadUrl. Most public methods
 * use their event name as the first argument and put the JSON payload under params. doSideMenu
 * instead goes through sendJSEvent, which fires one shared event name and carries the real action
 * in an action field. Several methods also log the same script at warn level through LogUtil.
 */
package com.zalreria.ksrcb.utils;

import android.webkit.WebView;

import com.zalreria.ksrcb.utils.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.util.LogUtil;

/**
 * 发送消息事件给 JS
 */

public class NativeToJSEvent {


    /** 原生向 JS 发送消息标识 */
    private final static String VENUS_NATIVE_EVENT = "venusnativeevent";


    /** 发送短信验证码事件 */
    private final static String SMS_TOKEN = "smsToken";
    /** 发送银联控件返回结果 */
    private final static String UNION_PAY = "unionpay";


    /** 登录状态变化 */
    private final static String USER_STATE_CHANGED = "userstatechanged";

    /** 消息推送 */
    private final static String MESSAGE_PUSH = "messagepush";


    /** KEY连接/断开状态改变 */
    private final static String UKEY_COON_CHANGED = "ukeyconnectionchanged";
    /** NFC卡近场事件 */
    private final static String NFC_CARD_NEAR = "nfccardnear";


    /** 启动左侧栏 */
    private final static String DO_SIDEMENU = "doSideMenu";

    /* *****************************************************************************************************
     * 以下为一些具体的方法调用
     * ******************************************************************************************************
     * */
    public static void sendSMSCode(WebView webView, JSONObject data) {
        // The JSONObject is joined into the string as its JSON text, which is valid as a JS object
        // literal. For example, {"code":"1"} produces cordova.fireDocumentEvent('smsToken',
        // {params:{"code":"1"}});.
        webView.loadUrl("javascript:cordova.fireDocumentEvent('" + SMS_TOKEN
                + "', {params:" + data + "});");
    }

    public static void sendUnionPayresult(WebView webView, JSONObject params) {
        webView.loadUrl("javascript:cordova.fireDocumentEvent('" + UNION_PAY
                + "', {params:" + params + "});");
    }

    public static void doUkeyConnChangeed(WebView webView, JSONObject ret) {
        webView.loadUrl("javascript:cordova.fireDocumentEvent('" + UKEY_COON_CHANGED
                + "', {params:" + ret + "});");
        // The logged string is built the same way as the loaded one, so the log shows exactly the
        // script that was run.
        LogUtil.w("javascript:cordova.fireDocumentEvent('" + UKEY_COON_CHANGED + "', {params:" + ret + "});");
    }

    public static void doNFCCardNear(WebView webView, JSONObject ret) {
        webView.loadUrl("javascript:cordova.fireDocumentEvent('" + NFC_CARD_NEAR
                + "', {params:" + ret + "});");
        LogUtil.w("javascript:cordova.fireDocumentEvent('" + NFC_CARD_NEAR + "', {params:" + ret + "});");
    }


    public static void doSideMenu(WebView webView, JSONObject ret) {
        // The page receives the shared venusnativeevent event with action 'doSideMenu', not a
        // doSideMenu event.
        sendJSEvent(webView, DO_SIDEMENU, ret);
    }

    public static void doGesture(WebView webView, String action, String gesture) {
        // When StringUtils.isEmpty reports the gesture as empty, the event is fired with no second
        // argument at all, not with an empty params object.
        if (StringUtils.isEmpty(gesture)) {
            sendJSEventWithoutParam(webView, action);
        }else {

            // The gesture is wrapped as {gesture: value} under params. If put throws, the trace is
            // printed and no event is fired.
            try {
                JSONObject object = new JSONObject();
                object.put("gesture", gesture);

                webView.loadUrl("javascript:cordova.fireDocumentEvent('" + action
                        + "', {params:" + object + "});");
                LogUtil.w("javascript:cordova.fireDocumentEvent('" + action
                        + "', {params:" + object + "});");
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    public static void doUserState(WebView webView) {
        sendJSEventWithoutParam(webView, USER_STATE_CHANGED);
    }

    public static void doMessagePush(WebView webView,JSONObject params) {
        webView.loadUrl("javascript:cordova.fireDocumentEvent('" + MESSAGE_PUSH
                + "', {params:" + params + "});");

        LogUtil.w("javascript:cordova.fireDocumentEvent('" + MESSAGE_PUSH + "', {params:" + params + "});");
    }


    /* *****************************************************************************************************
     * 以下为直接调用的方法
     * ******************************************************************************************************
     * */
    public static void send2JSEvent(WebView webView, String action, JSONObject params) {
        webView.loadUrl("javascript:cordova.fireDocumentEvent('" + action
                + "', {params:" + params + "});");

        LogUtil.w("javascript:cordova.fireDocumentEvent('" + action + "', {params:" + params + "});");
    }


    /* *****************************************************************************************************
     * 以下为内部方法
     * ******************************************************************************************************
     * */
    private static void sendJSEvent(WebView webView, String action, JSONObject ret) {
        // The action is placed inside single quotes in the script. The log line calls
        // ret.toString(), so ret must be non-null even though the loadUrl call before it would
        // still run.
        webView.loadUrl("javascript:cordova.fireDocumentEvent('" + VENUS_NATIVE_EVENT
                + "', {action:'" + action + "', params:" + ret + "});");
        LogUtil.w("javascript:cordova.fireDocumentEvent('" + VENUS_NATIVE_EVENT
                + "', {action:'" + action + "', params:" + ret.toString() + "});");
    }

    private static void sendJSEventWithoutParam(WebView webView, String action) {
        // Fires only the event name, with no data object. This is used by doUserState and by
        // doGesture when there is no gesture.
        webView.loadUrl("javascript:cordova.fireDocumentEvent('" + action + "');");
        LogUtil.w("javascript:cordova.fireDocumentEvent('" + action + "');");
    }


}
