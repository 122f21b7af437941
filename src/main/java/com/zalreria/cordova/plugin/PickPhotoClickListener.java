/*
 * Click handler that starts the plain gallery pick on nativeUI, then dismisses the photo picker
 * window.
 */
package com.zalreria.cordova.plugin;

import android.view.View;

class PickPhotoClickListener implements View.OnClickListener{

	/**
	 * Use the top level class this ($this)
	 */
	final CCNativeUI nativeUI;

	PickPhotoClickListener(CCNativeUI nativeUI) {
		this.nativeUI = nativeUI;
	}

	@Override
	public void onClick(View v) {
		nativeUI.doPickPhotoFromGallery();
		nativeUI.photoPickedWindow.dismiss();
	}
}
