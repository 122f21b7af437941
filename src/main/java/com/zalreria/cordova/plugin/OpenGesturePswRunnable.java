/*
 * Starts GesturePswActivity with encryptParams passed as the string extra "encryptParams". The
 * launch goes through Cordova, so the activity's result returns to nativeUI under request code
 * 18803.
 */
package com.zalreria.cordova.plugin;

import android.content.Intent;

import com.zalreria.ksrcb.gesture.GesturePswActivity;

class OpenGesturePswRunnable implements Runnable {

    /**
     * Use the top level class this ($this)
     */
    final CCNativeUI nativeUI;
    final String encryptParams;

    OpenGesturePswRunnable(CCNativeUI nativeUI, String encryptParams) {
        this.nativeUI = nativeUI;
        this.encryptParams = encryptParams;
    }


    @Override
    public void run() {
        //使用intent启动另一个Activity
        Intent intent = new Intent();
        intent.putExtra("encryptParams", encryptParams);
        intent.setClass(nativeUI.cordova.getActivity(), GesturePswActivity.class);
        nativeUI.cordova.startActivityForResult(nativeUI, intent, 18803);
    }
}
