/*
 * Click handler that closes only the popup window passed to it; it sends no plugin result, so the
 * callback is not answered here.
 */
package com.zalreria.cordova.plugin;

import android.view.View;
import android.widget.PopupWindow;

class DismissWindowClickListener implements View.OnClickListener {

	/**
	 * Use the top level class this ($this)
	 */
	final CCNativeUI nativeUI;
	final PopupWindow gpsQueryWindow;

	DismissWindowClickListener(CCNativeUI nativeUI, PopupWindow gpsQueryWindow) {
		this.nativeUI = nativeUI;
		this.gpsQueryWindow = gpsQueryWindow;

	}

	@Override
	public void onClick(View v) {
		gpsQueryWindow.dismiss();
	}
}
