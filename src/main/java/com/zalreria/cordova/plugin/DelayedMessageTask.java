/*
 * Runnable that asks owner's pluginHandler to handle message 16999 after a 200 ms delay.
 */
package com.zalreria.cordova.plugin;

class DelayedMessageTask implements Runnable {

	final CCNativeUI owner;
	
	DelayedMessageTask(CCNativeUI owner) {
		this.owner = owner;
	}

	public void run() {
    	owner.pluginHandler.sendEmptyMessageDelayed(16999, 200L);
	}
}
