/*
 * Delivers messages on its looper's thread to the listener carried in a TaskRunner.Envelope,
 * passing the message code and payload.
 */
package com.mividex.support;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class CallbackHandler extends Handler {

	CallbackHandler(Looper looper) {
		super(looper);
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);

		// Messages without an envelope, or whose envelope has a null listener, are dropped.
		if (msg.obj instanceof TaskRunner.Envelope) {
			TaskRunner.Envelope envelop = (TaskRunner.Envelope) msg.obj;
			if (envelop.listener != null) {
				envelop.listener.onEvent(msg.what, envelop.payload);
			}
		}
	}
}
