/*
 * Row click handler that asks the branch list adapter to show its navigation menu, passing the
 * three strings captured at construction unchanged and in the same order.
 */
package com.zalreria.ksrcb.lbs;

import android.view.View;

/** 显示导航菜单 */
class AdapterItemClickListener implements View.OnClickListener {
    private final BranchListAdapter adapter;
    private final String firstValue;
    private final String secondValue;
    private final String thirdValue;

    AdapterItemClickListener(BranchListAdapter adapter, String firstValue, String secondValue, String thirdValue) {
        this.adapter = adapter;
        this.firstValue = firstValue;
        this.secondValue = secondValue;
        this.thirdValue = thirdValue;
    }

    @Override
    public void onClick(View v) {
        adapter.showNavigationMenu(firstValue, secondValue, thirdValue);
    }
}
