/*
 * Receives a password outcome as an action name plus an optional JSON payload.
 */
package com.webank.mbank.web.bank.plugin;

import org.json.JSONObject;

public interface PasswordCallback {


    public void onResult(String result,JSONObject jsonObject);
}
