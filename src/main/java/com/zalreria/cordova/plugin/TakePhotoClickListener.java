/*
 * Click handler that starts a camera capture on nativeUI, then dismisses the photo picker window.
 */
package com.zalreria.cordova.plugin;

import android.view.View;

class TakePhotoClickListener implements View.OnClickListener {

	/**
	 * Use the top level class this ($this)
	 */
	final CCNativeUI nativeUI;

	TakePhotoClickListener(CCNativeUI nativeUI) {
		this.nativeUI = nativeUI;
	}

	@Override
	public void onClick(View v) {
		nativeUI.doTakePhoto();
		nativeUI.photoPickedWindow.dismiss();
	}
}
