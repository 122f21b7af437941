/*
 * Dismisses the photo picker and sends a cancel result on any key event, whatever the key or
 * action; returning false leaves the event unconsumed.
 */
package com.zalreria.cordova.plugin;

import android.view.KeyEvent;
import android.view.View;

class PhotoPickedKeyListener implements View.OnKeyListener {

	/**
	 * Use the top level class this ($this)
	 */
	final CCNativeUI nativeUI;

	PhotoPickedKeyListener(CCNativeUI nativeUI) {
		this.nativeUI = nativeUI;
	}

	@Override
	public boolean onKey(View v, int keyCode,KeyEvent event){
		nativeUI.photoPickedWindow.dismiss();
		nativeUI.sendPluginResultCancel(nativeUI.callbackContext);
		return false;
	}
}
