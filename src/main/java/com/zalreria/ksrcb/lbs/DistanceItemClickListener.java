/*
 * Handles a choice in the distance list popup of an LBSBranchesBaseActivity. It closes the popup,
 * resets distanceText's colour and arrow, shows the chosen distanceOptions entry, reloads nearby
 * branches for that radius when nearBranches has entries, and stores the choice in distanceValue
 * and under "data".
 */
package com.zalreria.ksrcb.lbs;

import android.view.View;
import android.widget.AdapterView;

import com.yitong.ksrcb.mbank.android.R;

/**
 * 距离选择条目点击事件监听器
 */
class DistanceItemClickListener implements AdapterView.OnItemClickListener {

	final LBSBranchesBaseActivity activity;

	DistanceItemClickListener(LBSBranchesBaseActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		activity.popup.dismiss();

		//设置显示的数据
		activity.distanceText.setTextColor(activity.context
				.getResources().getColor(R.color.spinner_text_color));
		activity.setArrowIcon(R.drawable.arrow_down, activity.distanceText);
		activity.distanceText.setText(activity.distanceOptions.get(position));

		//List为空的时候不进行查询
		if (null != activity.nearBranches && activity.nearBranches.size() != 0) {
			// The position maps to a radius in metres (0 -> 1000, 1 -> 3000, 2 -> 5000, 3 ->
			// 10000); any other position updates the label and the saved value but loads nothing.
			if (position == 0) {//当前选择1000m
				activity.loadBranchesByDistance(1000.0);
			} else if (1 == position) {//当前选择3000m
				activity.loadBranchesByDistance(3000.0);
			} else if (2 == position) {//当前选择5000m
				activity.loadBranchesByDistance(5000.0);
			} else if (3 == position) {//当前选择10000m
				activity.loadBranchesByDistance(10000.0);
			}
		}

		//保存数据
		activity.distanceValue = activity.distanceOptions.get(position);
		// This uses the same "data" key that CategoryItemClickListener writes, so only the latest
		// pick of either kind is kept.
		activity.saveParam("data", activity.distanceOptions.get(position));
	}

}
