/*
 * Posted to the root layout from onCreate, so showAtLocation runs once the anchor view is attached
 * to a window.
 */
package com.zalreria.ksrcb.fingerprint;

import android.view.Gravity;

class PopupShowTask implements Runnable {
    final StartFingerPrintActivity activity;

    PopupShowTask(StartFingerPrintActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // 设置显示的位置
        activity.popupWindow.showAtLocation(activity.rootLayout, Gravity.BOTTOM, 0, 0);
    }
}
