/*
 * Key listener set on the fingerprint popup's content view: the back key is passed to the
 * activity's cancelAuth and reported as consumed, and any other key returns false so it is left
 * unhandled.
 */
package com.zalreria.ksrcb.fingerprint;

import android.view.KeyEvent;
import android.view.View;

class BackKeyListener implements View.OnKeyListener {
    final StartFingerPrintActivity activity;

    BackKeyListener(StartFingerPrintActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean flg = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            activity.cancelAuth();
            flg = true;
        }
        return flg;
    }
}
