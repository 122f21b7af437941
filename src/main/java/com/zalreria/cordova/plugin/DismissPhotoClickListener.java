/*
 * Click handler that sends a cancel result on nativeUI's stored callback and then dismisses the
 * photo picker window, exactly as CancelPhotoClickListener does.
 */
package com.zalreria.cordova.plugin;

import android.view.View;

class DismissPhotoClickListener implements View.OnClickListener{

	/**
	 * Use the top level class this ($this)
	 */
	final CCNativeUI nativeUI;

	DismissPhotoClickListener(CCNativeUI nativeUI) {
		this.nativeUI = nativeUI;
	}

	@Override
	public void onClick(View v) {
		nativeUI.sendPluginResultCancel(nativeUI.callbackContext);
		nativeUI.photoPickedWindow.dismiss();
	}
}
