/*
 * Runnable that opens the change-gesture-password screen for a CCNativeUI plugin, passing the
 * encrypted parameters as the encryptParams extra.
 */
package com.zalreria.cordova.plugin;

import android.content.Intent;

import com.zalreria.ksrcb.gesture.ChangeGesturePswActivity;

class ChangeGestureTask implements Runnable {

	final CCNativeUI owner;
	final String encParams;
	
	ChangeGestureTask(CCNativeUI owner, String encParams) {
		this.owner = owner;
		this.encParams = encParams;
	}

	public void run() {
		Intent mIntent = new Intent();
        mIntent.putExtra("encryptParams", encParams);
        mIntent.setClass(owner.cordova.getActivity(), ChangeGesturePswActivity.class);
        // Request code 18805, with owner as the plugin, routes the screen's result back to owner's
        // onActivityResult.
        owner.cordova.startActivityForResult(owner, mIntent, 18805);
	}
}
