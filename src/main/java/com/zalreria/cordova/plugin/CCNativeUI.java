package com.zalreria.cordova.plugin;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.xutils.common.util.LogUtil;

/**
 * Native UI for the page. homeReady: the start page is ready, which the splash waits for on
 * com.zalreria.home.BROADCAST before it closes.
 */
public class CCNativeUI extends CordovaPlugin {

    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        LogUtil.w("CCNativeUI action:=========" + action);
        if (action.equals("homeReady")) {
            Intent intent = new Intent("com.zalreria.home.BROADCAST");
            intent.putExtra("ACTION_EVENT", "homeReady");
            LocalBroadcastManager.getInstance(cordova.getActivity()).sendBroadcast(intent);
            EncapPluginResult.sendJsonObjectResult(callbackContext, EncapPluginResult.ERRCODE_NO_ERROR, "");
        } else {
            EncapPluginResult.sendJsonObjectResult(callbackContext, EncapPluginResult.ERRCODE_INVALID_ACTION, "");
        }
        return true;
    }
}
