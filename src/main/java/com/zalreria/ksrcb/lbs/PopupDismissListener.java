/*
 * Map-side click handler that closes the popup window it was built with; the click only calls
 * dismiss on that window.
 */
package com.zalreria.ksrcb.lbs;

import android.view.View;
import android.widget.PopupWindow;

/** 点击关闭弹窗 */
class PopupDismissListener implements View.OnClickListener {
    private final MapFragment fragment;
    private final PopupWindow window;

    PopupDismissListener(MapFragment fragment, PopupWindow window) {
        this.fragment = fragment;
        this.window = window;
    }

    public void onClick(View v) {
        window.dismiss();
    }
}
