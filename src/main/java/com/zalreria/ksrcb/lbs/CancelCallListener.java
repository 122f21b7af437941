/*
 * Cancel button handler for the map call prompt; its click runs no code of its own.
 */
package com.zalreria.ksrcb.lbs;

import android.view.View;

/** 取消拨打 */
class CancelCallListener implements View.OnClickListener {
    private final CallBranchClickListener parent;

    CancelCallListener(CallBranchClickListener parent) {
        this.parent = parent;
    }

    public void onClick(View v) {
    }
}
