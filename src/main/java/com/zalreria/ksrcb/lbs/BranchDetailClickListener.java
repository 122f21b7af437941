/*
 * Map click handler that passes the branch info stored at construction to the fragment's
 * openBranchDetails, so each instance is bound to one branch.
 */
package com.zalreria.ksrcb.lbs;

import android.view.View;

import com.zalreria.ksrcb.entity.BranchListInfo;

/** 点击打开网点详情 */
class BranchDetailClickListener implements View.OnClickListener {
    private final MapFragment fragment;
    private final BranchListInfo info;

    BranchDetailClickListener(MapFragment fragment, BranchListInfo info) {
        this.fragment = fragment;
        this.info = info;
    }

    @Override
    public void onClick(View v) {
        fragment.openBranchDetails(info);
    }
}
