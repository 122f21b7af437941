/*
 * Runnable that opens WebViewActivity with the owner's webUrl, webTitle and isMall fields as
 * extras.
 */
package com.zalreria.cordova.plugin;

import android.content.Intent;

import com.zalreria.ksrcb.ui.WebViewActivity;

class OpenWebViewTask implements Runnable {

	final CCNativeUI owner;
	
	OpenWebViewTask(CCNativeUI owner) {
		this.owner = owner;
	}

	public void run() {
		Intent intent = new Intent();  
        intent.setClass(owner.cordova.getActivity(), WebViewActivity.class);  
        // The owner's fields are read when run executes, not when the task is built, so changes
        // made before it runs are used.
        intent.putExtra("ACTION_PASS_ARGS", owner.webUrl);
        intent.putExtra("ACTION_PASS_PARAMS", owner.webTitle);
        intent.putExtra("isMall", owner.isMall);
        // Request code 18806 tags the result delivered back to owner.
        owner.cordova.startActivityForResult(owner, intent, 18806);
	}
}
