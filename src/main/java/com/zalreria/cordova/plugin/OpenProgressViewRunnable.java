/*
 * Launches CustomProgressView as an activity through an explicit intent, using Cordova so that its
 * result returns to nativeUI under request code 18809.
 */
package com.zalreria.cordova.plugin;

import android.content.Intent;

import com.zalreria.ksrcb.view.CustomProgressView;

class OpenProgressViewRunnable implements Runnable {

    /**
     * Use the top level class this ($this)
     */
    final CCNativeUI nativeUI;


    OpenProgressViewRunnable(CCNativeUI nativeUI) {
        this.nativeUI = nativeUI;
    }


    @Override
    public void run() {
        //使用intent启动另一个Activity
        Intent intent = new Intent(nativeUI.cordova.getActivity(), CustomProgressView.class);
        nativeUI.cordova.startActivityForResult(nativeUI, intent, 18809);
    }
}
