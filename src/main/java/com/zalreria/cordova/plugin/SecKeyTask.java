/*
 * Runnable that derives a secure key under the name CCFingerPrint from the app public key and
 * returns it ciphered to JavaScript. It sets the public modulus to appPubKey with an exponent made
 * by HMAC-SHA1 of appPubKey, then generates the key. It then fetches the ciphered key for
 * timestamp and sends {key: ...} as the success value.
 */
package com.zalreria.cordova.plugin;

import cn.zalreria.iprotect.utils.SecKeyUtils;

import com.zalreria.venus.utils.HMACUtils;

import org.apache.cordova.CallbackContext;
import org.json.JSONException;
import org.json.JSONObject;

class SecKeyTask implements Runnable {

	final CCNativeUI owner;
	final String appPubKey;
	final String timestamp;
	
	final CallbackContext callbackContext;
	
	SecKeyTask(CCNativeUI owner, String appPubKey, String timestamp, CallbackContext callbackContext) {
		this.owner = owner;
		this.appPubKey = appPubKey;
		this.timestamp = timestamp;
		this.callbackContext = callbackContext;
	}

	public void run() {
        String cipherStr = null;
        try {
            //1) generate EK
            String exp = HMACUtils.doHMACSHA1(appPubKey, "HMAC_KEY_PLACEHOLDER"); //指数
            SecKeyUtils keyUtils = new SecKeyUtils(owner.cordova.getActivity());
            keyUtils.setPublicModulus(appPubKey, exp);
            int ret = keyUtils.generateSecKey("CCFingerPrint");
            
            // Only return codes 0 and 16 go on to fetch the key; any other code reports failure
            // and ends the task.
            if(ret == 0 || ret == 16) {
                //2) get the ciphered sec key
                cipherStr = keyUtils.getCipheredSecKey("CCFingerPrint", null, timestamp);
            } else {
                owner.sendPluginResultFailure(callbackContext);
                return;
            }
            
            JSONObject resultJson = new JSONObject();
            resultJson.put("key", cipherStr);
            
            EncapPluginResult.sendJsonObjectResult(callbackContext, EncapPluginResult.ERRCODE_NO_ERROR, resultJson);
        } catch (JSONException e) {
            owner.sendPluginResultFailure(callbackContext);
        }
	}
}
