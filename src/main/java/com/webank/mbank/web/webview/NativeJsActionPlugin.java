/*
 * Base plugin for a JSON message protocol between page script and native code. Incoming messages
 * go through getMessageFromJS, which parses an action name and an optional param object and hands
 * them to the subclass's onAction. Outgoing calls build the same shape and pass it to the bridge's
 * sendMsgToJs. A null bridge makes every send do nothing.
 */
package com.webank.mbank.web.webview;

import android.text.TextUtils;

import java.util.Collections;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Js与原生交互插件
 */

public abstract class NativeJsActionPlugin implements NativeJSPlugin {

    protected WeBridge bridge;

    public NativeJsActionPlugin(WeBridge bridge) {
        this.bridge = bridge;
    }

    public abstract boolean onAction(String action, JSONObject param);

    @Override
    public void init() {
    }

    @Override
    public boolean getMessageFromJS(String msg) {
        // Starts true, so a message that is not valid JSON or has no action is still reported as
        // intercepted.
        boolean intercept = true;
        WeBridgeLogger.d("NativeJsActionPlugin", "message from h5:" + msg);
        try {
            JSONObject jsonObject = new JSONObject(msg);
            String action = jsonObject.getString("action");  // native方法名称
            // param is null when absent or not an object, and onAction must accept that.
            JSONObject param = jsonObject.optJSONObject("param");  //原生方法参数

            //  交给action调用
            intercept = onAction(action, param);
        } catch (JSONException e) {
            WeBridgeLogger.e("NativeJsActionPlugin", "error convert to json:" + e.getMessage());
        }
        
        return intercept; // 拦截
    }

    protected void sendAction(String action) {
        // An empty map still yields an empty param object: sendAction("ready") sends
        // {"action":"ready","param":{}}.
        sendActionWithParams(action, Collections.<String, Object>emptyMap());
    }

    protected void sendJsonAction(String action, JSONObject params) {
        if (bridge != null) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("action", action);
                // A null params omits the param key entirely, unlike sendAction.
                if (params != null) {
                    jsonObject.put("param", params);
                }
            } catch (JSONException e) {
                WeBridgeLogger.e("NativeJsActionPlugin", "toJson error:" + e.getMessage());
            }
            WeBridgeLogger.d("NativeJsActionPlugin", "jsonObject:" + jsonObject.toString());
            sendToJs(jsonObject.toString());
        }
    }

    protected void sendActionWithParams(String action, Map<String, Object> params) {
        sendJsonAction(action, mapToJson(params));
    }

    protected void sendToJs(String msg) {
        if (bridge != null) {
            bridge.sendMsgToJs(msg);
        }
    }

    private JSONObject mapToJson(Map<String, Object> map) {
        JSONObject listJsonObject = new JSONObject();
        if (map != null) {
            try {
                for (Map.Entry<String, Object> entry : map.entrySet()) {
                    // Entries with null or empty keys are dropped; if put rejects a value, the
                    // loop stops and the entries copied before it are kept.
                    if (!TextUtils.isEmpty(entry.getKey())) {
                        listJsonObject.put(entry.getKey(), entry.getValue());
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return listJsonObject;
    }

    @Override
    public void release() {
    }
}
