/*
 * Cancel button handler for the branch-list call prompt; its click runs no code of its own.
 */
package com.zalreria.ksrcb.lbs;

import android.view.View;

/** 取消拨打 */
class AdapterCancelCallListener implements View.OnClickListener {
    private final AdapterCallListener parent;

    AdapterCancelCallListener(AdapterCallListener parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(View v) {
    }
}
