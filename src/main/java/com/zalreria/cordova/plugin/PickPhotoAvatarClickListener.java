/*
 * Click handler that starts the gallery pick for the avatar flow on nativeUI, then dismisses the
 * photo picker window.
 */
package com.zalreria.cordova.plugin;

import android.view.View;

class PickPhotoAvatarClickListener implements View.OnClickListener {

	/**
	 * Use the top level class this ($this)
	 */
	final CCNativeUI nativeUI;

	PickPhotoAvatarClickListener(CCNativeUI nativeUI) {
		this.nativeUI = nativeUI;
	}

	@Override
	public void onClick(View v) {
		nativeUI.doPickPhotoFromGalleryForAvatar();
		nativeUI.photoPickedWindow.dismiss();
	}
}
