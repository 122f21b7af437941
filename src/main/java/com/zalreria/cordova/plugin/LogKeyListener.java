/*
 * Logs a separator line for every key event and returns false, so the event is never consumed and
 * normal key handling continues.
 */
package com.zalreria.cordova.plugin;

import android.view.KeyEvent;
import android.view.View;

import org.xutils.common.util.LogUtil;

class LogKeyListener implements View.OnKeyListener {

	/**
	 * Use the top level class this ($this)
	 */
	final CCNativeUI nativeUI;

	LogKeyListener(CCNativeUI nativeUI) {
		this.nativeUI = nativeUI;
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		LogUtil.w("============");

		return false;
	}
}
