/*
 * Starts the zxing CaptureActivity through Cordova with nativeUI as the result receiver, so
 * whatever the activity returns comes back to nativeUI under request code 18802.
 */
package com.zalreria.cordova.plugin;

import android.content.Intent;

import com.google.zxing.zxing.CaptureActivity;

class OpenCaptureRunnable implements Runnable {

    /**
     * Use the top level class this ($this)
     */
    final CCNativeUI nativeUI;


    OpenCaptureRunnable(CCNativeUI nativeUI) {
        this.nativeUI = nativeUI;
    }


    @Override
    public void run() {
        //使用intent启动另一个Activity
        Intent intent = new Intent();
        intent.setClass(nativeUI.cordova.getActivity(), CaptureActivity.class);
        nativeUI.cordova.startActivityForResult(nativeUI, intent, 18802);
    }
}
