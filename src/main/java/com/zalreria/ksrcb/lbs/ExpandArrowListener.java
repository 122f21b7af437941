/*
 * Toggles an expandable row on click and keeps the arrow image in step with its state.
 */
package com.zalreria.ksrcb.lbs;

import android.view.View;
import android.widget.ImageView;

import com.yitong.ksrcb.mbank.android.R;

/** 点击箭头切换详情的展开与收起 */
class ExpandArrowListener implements View.OnClickListener {
    private final BranchListAdapter adapter;
    private final ExpandableLayoutItem item;
    private final ImageView arrowView;

    ExpandArrowListener(BranchListAdapter adapter, ExpandableLayoutItem item, ImageView arrowView) {
        this.adapter = adapter;
        this.item = item;
        this.arrowView = arrowView;
    }

    @Override
    public void onClick(View v) {
        // The state is read before toggling, so an expanded item gets arrow_down and collapses,
        // and a collapsed one gets arrow_up and expands.
        if (item.isExpanded()) {
            arrowView.setImageResource(R.drawable.arrow_down);//resId图片ID  
            item.collapse();
        } else {
            arrowView.setImageResource(R.drawable.arrow_up);
            item.expand();
        }
    }
}
