/*
 * Row click handler that opens branch details through the adapter with the branch info, the name
 * label's text and two stored strings.
 */
package com.zalreria.ksrcb.lbs;

import android.view.View;
import android.widget.TextView;

import com.zalreria.ksrcb.entity.BranchListInfo;

/** 打开网点详情 */
class AdapterSelectListener implements View.OnClickListener {
    private final BranchListAdapter adapter;
    private final BranchListInfo info;
    private final TextView nameView;
    private final String firstValue;
    private final String secondValue;

    AdapterSelectListener(BranchListAdapter adapter, BranchListInfo info, TextView nameView, String firstValue, String secondValue) {
        this.adapter = adapter;
        this.info = info;
        this.nameView = nameView;
        this.firstValue = firstValue;
        this.secondValue = secondValue;
    }

    @Override
    public void onClick(View v) {
        // The label is read at click time, so the adapter gets whatever text the view shows then,
        // not text captured when the listener was built.
        adapter.openBranchDetails(info, nameView.getText().toString(), firstValue, secondValue);
    }
}
