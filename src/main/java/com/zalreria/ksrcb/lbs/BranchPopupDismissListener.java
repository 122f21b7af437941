/*
 * Restores the area selector of an LBSBranchesBaseActivity when its popup closes by logging,
 * giving areaText the spinner text colour and setting its arrow back to down. It reads the
 * activity's fields directly, so those must exist before the popup is dismissed.
 */
package com.zalreria.ksrcb.lbs;

import android.widget.PopupWindow;

import com.yitong.ksrcb.mbank.android.R;

import org.xutils.common.util.LogUtil;

/**
 * 分行Popup消失事件监听器
 */
class BranchPopupDismissListener implements PopupWindow.OnDismissListener {

	final LBSBranchesBaseActivity activity;

	BranchPopupDismissListener(LBSBranchesBaseActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onDismiss() {
		LogUtil.w("PopWindow dismiss");
		//箭头向下
		activity.areaText.setTextColor(activity.context.getResources().getColor(
				R.color.spinner_text_color));
		activity.setArrowIcon(R.drawable.arrow_down, activity.areaText);
	}

}
