/*
 * Runnable that opens the unlock-gesture-password screen with the login id and encrypted
 * parameters, then reports success to JavaScript.
 */
package com.zalreria.cordova.plugin;

import android.content.Intent;

import com.zalreria.ksrcb.gesture.UnlockGesturePswActivity;

import org.apache.cordova.CallbackContext;

class UnlockGestureTask implements Runnable {

	final CCNativeUI owner;
	final String loginId;	
	final String encParams;
	
	final CallbackContext callbackContext;
	
	UnlockGestureTask(CCNativeUI owner, String loginId, String encParams, final CallbackContext callbackContext) {
		this.owner = owner;
		this.loginId = loginId;
		this.encParams = encParams;
		this.callbackContext = callbackContext;
	}

	public void run() {
		Intent mIntent = new Intent();
		mIntent.putExtra("LoginId", loginId);
        mIntent.putExtra("encryptParams", encParams);
        mIntent.setClass(owner.cordova.getActivity(), UnlockGesturePswActivity.class);
        // Request code 18804 routes the screen's outcome back to owner.
        owner.cordova.startActivityForResult(owner, mIntent, 18804);
        
        // Success is sent right after the screen is started, not after the user unlocks, so it
        // only means the screen was launched.
        owner.sendPluginResultSuccess(callbackContext);
	}
}
