/*
 * Click handler that starts the avatar photo capture on nativeUI, then dismisses the photo picker
 * window.
 */
package com.zalreria.cordova.plugin;

import android.view.View;

class TakePhotoAvatarClickListener implements View.OnClickListener {

	/**
	 * Use the top level class this ($this)
	 */
	final CCNativeUI nativeUI;

	TakePhotoAvatarClickListener(CCNativeUI nativeUI) {
		this.nativeUI = nativeUI;
	}

	@Override
	public void onClick(View v) {
		nativeUI.doTakePhotoForAvatar();
		nativeUI.photoPickedWindow.dismiss();
	}
}
