/*
 * Handler that starts StartFingerPrintActivity when it gets message 16999. It passes owner's
 * challenge and uses request code 18808. Other message codes are ignored.
 */
package com.zalreria.cordova.plugin;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.zalreria.ksrcb.fingerprint.StartFingerPrintActivity;

/**
 * Handler that starts the fingerprint activity on request
 * 
 */
class PluginMessageHandler extends Handler 
{
	final CCNativeUI owner;
	
	PluginMessageHandler(CCNativeUI owner) {
		this.owner = owner; 
	}

	@Override
	public void handleMessage(Message msg) {

		switch (msg.what) {
		case 16999: // start fingerPrintActivity
        {
            Intent intent = new Intent();
            // challenge is read when the message is handled, so it must be set on owner before
            // then; with DelayedMessageTask that leaves its 200 ms delay.
            intent.putExtra("challenge", owner.challenge);
            intent.setClass(owner.cordova.getActivity(), StartFingerPrintActivity.class); 
            owner.cordova.startActivityForResult(owner, intent, 18808);
        }
        break;
		}
		
	}
}
