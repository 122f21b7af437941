/*
 * Runnable that packs the user id, nonce, signature and app id into a Bundle and launches the
 * WeSDK web flow from the owner's activity.
 */
package com.zalreria.cordova.plugin;

import android.os.Bundle;

import com.webank.mbank.web.WeSDK;

class WeSdkLaunchTask implements Runnable {

	final CCNativeUI owner;
	final String userId;
	final String nonce;
	final String signature;
	final String appId;
	
	WeSdkLaunchTask(CCNativeUI owner, String userId, String nonce, String signature, String appId) {
		this.owner = owner;
		this.userId = userId;
		this.nonce = nonce;
		this.signature = signature;
		this.appId = appId;
	}

	public void run() {
        // 传入参数
        Bundle param = new Bundle();
        // Values go in as given, null included; nothing here checks them before the launch.
        param.putString("user_id", userId);
        param.putString("nonce", nonce);
        param.putString("signature", signature);
        param.putString("app_id", appId);

        // 传参数并启动 WeSDK
        WeSDK.getInstance().launch(owner.cordova.getActivity(), param);        	  	
	}
}
