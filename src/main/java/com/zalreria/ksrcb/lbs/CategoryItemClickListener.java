/*
 * Handles a choice in the area list popup of an LBSBranchesBaseActivity. It closes the popup,
 * resets distanceText's colour and arrow, shows the chosen cityOptions entry, filters the branches
 * by it when areaBranches has entries, and stores the choice.
 */
package com.zalreria.ksrcb.lbs;

import android.view.View;
import android.widget.AdapterView;

import com.yitong.ksrcb.mbank.android.R;

/**
 * 区域选择条目点击事件监听器
 */
class CategoryItemClickListener implements AdapterView.OnItemClickListener {

	final LBSBranchesBaseActivity activity;

	CategoryItemClickListener(LBSBranchesBaseActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		activity.popup.dismiss();

		activity.distanceText.setTextColor(activity.context
				.getResources().getColor(R.color.spinner_text_color));
		activity.setArrowIcon(R.drawable.arrow_down, activity.distanceText);
		activity.distanceText.setText(activity.cityOptions.get(position));

		//List为空的时候不进行查询
		if (null != activity.areaBranches && activity.areaBranches.size() != 0) {
			activity.filterBranches(activity.cityOptions.get(position));
		}

		//保存数据
		activity.distanceValue = activity.cityOptions.get(position);
		activity.saveParam("data", activity.cityOptions.get(position));
	}

}
