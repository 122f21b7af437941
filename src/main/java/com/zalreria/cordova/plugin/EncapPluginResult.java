/*
 * Builds the JSON result object {ErrorCode, ErrorMessage, Value} and sends it to JavaScript as a
 * Cordova PluginResult. The two-argument getJsonObjectResult maps a known code to its fixed
 * message, while the three-argument form takes any code and message. The sendJsonObjectResult
 * methods use OK status only for code 0 and ERROR otherwise, and close the callback. The
 * sendKeepStateResult variants keep it open for later results. The broadcast constants name the
 * action and extras of local broadcasts, such as the one SendBroadcastTask sends.
 */
package com.zalreria.cordova.plugin;

import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.xutils.common.util.LogUtil;

/**
 * plugin result code encapsulation
 *
 */

public class EncapPluginResult {
	/**
	 * 广播Action及参数名
	 */
	public static final String BROADCAST_ACTION_SEND = "com.zalreria.cordova.plugin.BROADCAST_SEND";
	public static final String BROADCAST_ACTION_RECV = "com.zalreria.cordova.plugin.BROADCAST_RECV";
	/**
	 * SendBroadcastTask uses BROADCAST_ACTION_SEND with the EVENT and ARGS extras.
	 */
	public static final String BROADCAST_ACTION_NAME = "ACTION_PLUGIN_NAME";
	public static final String BROADCAST_ACTION_EVENT = "ACTION_EVENT";
	public static final String BROADCAST_ACTION_ARGS = "ACTION_args";

    // general stage result
    public static final int ERRCODE_NO_ERROR = 0;
    public static final int ERRCODE_INVALID_PARAM = 1;
    public static final int ERRCODE_INVALID_ACTION = 2;
    public static final int ERRCODE_CANCEL = 3;
    public static final int ERRCODE_FAILURE = 4;
    public static final int ERRCODE_NETWORK = 5;

    /**
     * NO_FINGER, NETWORK and MULTI_EXEC have no branch in the two-argument getJsonObjectResult, so
     * there they come out as ERRCODE_UNKNOWN.
     */
    public static final int ERRCODE_FINGER_ERROR = 303;
    public static final int ERRCODE_NO_FINGER = 304;
    public static final int ERRCODE_UNKNOWN = 100;
    public static final int ERRCODE_MULTI_EXEC = 99;

    public static final String ERRMSG_NO_ERROR = "NoError";
    public static final String ERRMSG_INVALID_PARAM = "Invalid Arguments";
    public static final String ERRMSG_INVALID_ACTION = "Invalid Action";
    public static final String ERRMSG_CANCEL = "method cancel";
    public static final String ERRMSG_FAILURE = "method failure";
    public static final String ERRMSG_NETWORK = "NETWORK timeout";
    public static final String ERRMSG_FINGER_ERROR = "finger error";
    public static final String ERRMSG_NO_FINGER = "no fingerprint";
    public static final String ERRMSG_UNKNOWN = "Unknown";
    public static final String ERRMSG_MULTI_EXEC = "multi exec";

    /**
     * Keys of every result object sent to JavaScript.
     */
    public static final String PLUGIN_ERROR_CODE = "ErrorCode";
    public static final String PLUGIN_ERROR_MESSAGE = "ErrorMessage";
    public static final String PLUGIN_VALUE = "Value";

    /**
     * Puts value under Value in every branch. Example: code 5 (ERRCODE_NETWORK) has no branch, so
     * the result is {ErrorCode:100, ErrorMessage:"Unknown", Value:value}. Returns null only if a
     * put throws.
     */
    public static JSONObject getJsonObjectResult(int code, Object value) {
        JSONObject resultJson = null;
        try {
            resultJson = new JSONObject();

            if (code == ERRCODE_NO_ERROR) {
                resultJson.put(PLUGIN_ERROR_CODE, ERRCODE_NO_ERROR);
                resultJson.put(PLUGIN_ERROR_MESSAGE, ERRMSG_NO_ERROR);
                resultJson.put(PLUGIN_VALUE, value);
            } else if (code == ERRCODE_INVALID_PARAM) {
                resultJson.put(PLUGIN_ERROR_CODE, ERRCODE_INVALID_PARAM);
                resultJson.put(PLUGIN_ERROR_MESSAGE, ERRMSG_INVALID_PARAM);
                resultJson.put(PLUGIN_VALUE, value);
            } else if (code == ERRCODE_INVALID_ACTION) {
                resultJson.put(PLUGIN_ERROR_CODE, ERRCODE_INVALID_ACTION);
                resultJson.put(PLUGIN_ERROR_MESSAGE, ERRMSG_INVALID_ACTION);
                resultJson.put(PLUGIN_VALUE, value);
            } else if (code == ERRCODE_CANCEL) {
                resultJson.put(PLUGIN_ERROR_CODE, ERRCODE_CANCEL);
                resultJson.put(PLUGIN_ERROR_MESSAGE, ERRMSG_CANCEL);
                resultJson.put(PLUGIN_VALUE, value);
            } else if (code == ERRCODE_FAILURE) {
                resultJson.put(PLUGIN_ERROR_CODE, ERRCODE_FAILURE);
                resultJson.put(PLUGIN_ERROR_MESSAGE, ERRMSG_FAILURE);
                resultJson.put(PLUGIN_VALUE, value);
            } else if (code == ERRCODE_FINGER_ERROR) {
                resultJson.put(PLUGIN_ERROR_CODE, ERRCODE_FINGER_ERROR);
                resultJson.put(PLUGIN_ERROR_MESSAGE, ERRMSG_FINGER_ERROR);
                resultJson.put(PLUGIN_VALUE, value);
            } else {
                resultJson.put(PLUGIN_ERROR_CODE, ERRCODE_UNKNOWN);
                resultJson.put(PLUGIN_ERROR_MESSAGE, ERRMSG_UNKNOWN);
                resultJson.put(PLUGIN_VALUE, value);
            }
        } catch (Exception e) {
            // A null result makes sendJsonObjectResult try again with ERRCODE_UNKNOWN.
            resultJson = null;
        }

        return resultJson;
    }

    /**
     * Takes code and msg exactly as given, with no check against the known codes. That is how
     * sendMultiExecReult and sendKeepStateResult keep codes that the two-argument form would turn
     * into 100.
     */
    public static JSONObject getJsonObjectResult(int code, String msg, Object value) {
        JSONObject resultJson = null;

        try {
            resultJson = new JSONObject();

            resultJson.put(PLUGIN_ERROR_CODE, code);
            resultJson.put(PLUGIN_ERROR_MESSAGE, msg);
            resultJson.put(PLUGIN_VALUE, value);
        } catch (Exception e) {
            Log.e("tag", e.getMessage());
            resultJson = null;
        }

        return resultJson;
    }

    public static void sendJsonObjectResult(final CallbackContext callbackContext, int code, Object value) {
        JSONObject result = getJsonObjectResult(code, value);
        // The fallback keeps the same value and only swaps the code and message for the unknown
        // pair.
        if (result == null) {
            result = getJsonObjectResult(EncapPluginResult.ERRCODE_UNKNOWN, value);
        }

        LogUtil.w("result: " + result);

        PluginResult pluginResult;
        // Status follows the requested code, not the code in the result object. Example: code 5
        // gives ERROR status carrying ErrorCode 100.
        if (code == EncapPluginResult.ERRCODE_NO_ERROR) {
            pluginResult = new PluginResult(PluginResult.Status.OK, result);
        } else {
            pluginResult = new PluginResult(PluginResult.Status.ERROR, result);
        }

        // With keepCallback false this is the final result, and Cordova drops the JavaScript
        // callback after it.
        pluginResult.setKeepCallback(false);
        callbackContext.sendPluginResult(pluginResult);
    }

    public static void sendJsonObjectResult(final CallbackContext callbackContext, int code, String msg, Object value) {
        JSONObject result = getJsonObjectResult(code, msg, value);
        if (result == null) {
            result = getJsonObjectResult(EncapPluginResult.ERRCODE_UNKNOWN, value);
        }

        LogUtil.w("result2: " + result);

        PluginResult pluginResult;

        if (code == EncapPluginResult.ERRCODE_NO_ERROR) {
            pluginResult = new PluginResult(PluginResult.Status.OK, result);
        } else {
            pluginResult = new PluginResult(PluginResult.Status.ERROR, result);
        }

        pluginResult.setKeepCallback(false);
        callbackContext.sendPluginResult(pluginResult);
    }

    public static void sendKeepStateResult(final CallbackContext callbackContext) {
        // NO_RESULT with keepCallback true sends nothing to JavaScript but keeps the callback
        // open, so a later send can still reach it.
        PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
        pluginResult.setKeepCallback(true);
        callbackContext.sendPluginResult(pluginResult);
    }

    public static void sendKeepStateResult(final CallbackContext callbackContext, int code, String msg) {
        // Status is always OK whatever the code. Value is passed as null, so the object has no
        // Value key. The callback stays open for further results.
        JSONObject result = getJsonObjectResult(code, msg, null);
        LogUtil.e(code + " " + msg);
        PluginResult pluginResult;
        pluginResult = new PluginResult(PluginResult.Status.OK, result);
        pluginResult.setKeepCallback(true);
        callbackContext.sendPluginResult(pluginResult);
    }

    /**
     * Fixed error with code 99 and message "multi exec" that closes the callback.
     */
    public static void sendMultiExecReult(CallbackContext callbackContext) {
        JSONObject result = EncapPluginResult.getJsonObjectResult(EncapPluginResult.ERRCODE_MULTI_EXEC, "multi exec", null);
        PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, result);
        pluginResult.setKeepCallback(false);
        callbackContext.sendPluginResult(pluginResult);
    }
}
