/*
 * Receives the built-in keyboard's finished input and forwards it to a PasswordCallback as a
 * "password" result carrying the request id, the MD5 value and the RSA value.
 */
package com.webank.mbank.web.bank.plugin;

import com.webank.mbank.keyboard.OnInputDoneListener;

import org.json.JSONException;
import org.json.JSONObject;

class KeyboardInputListener implements OnInputDoneListener {

    final KeyboardPopup    popup;
    final PasswordCallback callback;
    final String           requestId;

    KeyboardInputListener(KeyboardPopup keyboardPopup, String requestid, PasswordCallback callback) {
        super();
        this.popup = keyboardPopup;
        this.requestId = requestid;
        this.callback = callback;
    }

    @Override
    public void onInputDone(String result) {

    }

    /**
     * A JSONException on put is ignored, so the callback can get an object with fewer keys.
     */
    @Override
    public void onInputDoneWithExtra(String result, String md5) {
        JSONObject resultJson = new JSONObject();
        try {
            resultJson.put("requestid", this.requestId);
            resultJson.put("MD5", md5);
            resultJson.put("RSA", result);
        } catch (JSONException ignored) {
        }
        // The flag is set before the callback, so when the popup later closes its dismiss listener
        // does not also report "password_cancel".
        popup.inputDone = true;
        this.callback.onResult("password", resultJson);
    }
}
