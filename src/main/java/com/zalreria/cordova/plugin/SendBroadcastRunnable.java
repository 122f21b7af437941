/*
 * Sends an in-process broadcast with the fixed action com.zalreria.cordova.plugin.BROADCAST_SEND,
 * carrying action and params as the ACTION_EVENT and ACTION_args extras.
 */
package com.zalreria.cordova.plugin;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

class SendBroadcastRunnable implements Runnable {

    /**
     * Use the top level class this ($this)
     */
    final CCNativeUI nativeUI;
    final String action;
    final String params;

    SendBroadcastRunnable(CCNativeUI nativeUI, String action, String params) {
        this.nativeUI = nativeUI;
        this.action = action;
        this.params = params;
    }

    @Override
    public void run() {
        Intent intent = new Intent();
        intent.setAction("com.zalreria.cordova.plugin.BROADCAST_SEND");
        intent.putExtra("ACTION_EVENT", this.action);
        intent.putExtra("ACTION_args", this.params);
        // LocalBroadcastManager delivers only to receivers registered with it inside this app
        // process, not to system-wide receivers.
        LocalBroadcastManager.getInstance(nativeUI.cordova.getActivity()).sendBroadcast(intent);
    }
}
