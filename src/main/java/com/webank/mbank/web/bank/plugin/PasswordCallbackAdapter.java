/*
 * Adapts a WeSDK result callback to PasswordPlugin, turning errors into a cancel and results into
 * a password action.
 */
package com.webank.mbank.web.bank.plugin;

import android.os.Bundle;

import com.webank.mbank.web.WeSDK;

class PasswordCallbackAdapter extends WeSDK.ResultCallback {

    final PasswordPlugin plugin;

    PasswordCallbackAdapter(PasswordPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void onResult(String error) {
        plugin.sendCancel(error);
    }

    @Override
    public void onCallback(String result, Bundle data) {
        // requestId is read when the callback arrives, not when the request started, so a newer
        // request's id would be used.
        plugin.sendPasswordResult(result, data != null ? data.getString("MD5") : null, plugin.requestId);
    }
}
