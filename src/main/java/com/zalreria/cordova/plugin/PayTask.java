/*
 * Runnable that launches the UnionPay payment for owner.tn in server mode "00", reading tn at the
 * moment it runs.
 */
package com.zalreria.cordova.plugin;

import com.unionpay.UPPayAssistEx;

class PayTask implements Runnable {

	final CCPaySvc owner;
	
	PayTask(CCPaySvc owner) {
		this.owner = owner;
	}

	public void run() {
    	UPPayAssistEx.startPay(owner.cordova.getActivity(), null, null, owner.tn, "00");
	}
}
