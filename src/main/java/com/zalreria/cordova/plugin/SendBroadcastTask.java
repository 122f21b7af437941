/*
 * Runnable that sends a plugin event to receivers in this app through LocalBroadcastManager. The
 * event name goes in ACTION_EVENT and ACTION_args is empty.
 */
package com.zalreria.cordova.plugin;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

class SendBroadcastTask implements Runnable {

	final CCNativeUI owner;
	final String action;
	
	SendBroadcastTask(CCNativeUI owner, String action) {
		this.owner = owner;
		this.action = action;
	}

	public void run() {
    	Intent mIntent = new Intent();
        mIntent.setAction(EncapPluginResult.BROADCAST_ACTION_SEND);
        mIntent.putExtra(EncapPluginResult.BROADCAST_ACTION_EVENT, action);
        mIntent.putExtra(EncapPluginResult.BROADCAST_ACTION_ARGS, "");
        
        // A local broadcast stays inside this app process, and only receivers registered for
        // BROADCAST_ACTION_SEND get it.
        LocalBroadcastManager.getInstance(owner.cordova.getActivity()).sendBroadcast(mIntent);		
	}
}
