/*
 * Closes the popup window it was built with; the click only calls dismiss on that window.
 */
package com.zalreria.ksrcb.lbs;

import android.view.View;
import android.widget.PopupWindow;

/** 点击关闭弹窗 */
class AdapterPopupDismissListener implements View.OnClickListener {
    private final BranchListAdapter adapter;
    private final PopupWindow window;

    AdapterPopupDismissListener(BranchListAdapter adapter, PopupWindow window) {
        this.adapter = adapter;
        this.window = window;
    }

    public void onClick(View v) {
        window.dismiss();
    }
}
