/*
 * Click handler for the photo picker's cancel control: it reports a cancel result on nativeUI's
 * stored callback, then dismisses the picker window.
 */
package com.zalreria.cordova.plugin;

import android.view.View;

class CancelPhotoClickListener implements View.OnClickListener {

	/**
	 * Use the top level class this ($this)
	 */
	final CCNativeUI nativeUI;

	CancelPhotoClickListener(CCNativeUI nativeUI) {
		this.nativeUI = nativeUI;
	}

	@Override
	public void onClick(View v) {
		nativeUI.sendPluginResultCancel(nativeUI.callbackContext);
		nativeUI.photoPickedWindow.dismiss();
	}
}
