/*
 * Runs whenever the distance or area popup of an LBSBranchesBaseActivity closes, however it was
 * closed. It logs, gives distanceText the spinner text colour and sets its arrow back to down. The
 * item-click listeners apply the same reset before dismissing, so both paths leave the same look.
 */
package com.zalreria.ksrcb.lbs;

import android.widget.PopupWindow;

import com.yitong.ksrcb.mbank.android.R;

import org.xutils.common.util.LogUtil;

/**
 * Spinner消失事件监听器
 */
class SpinnerDismissListener implements PopupWindow.OnDismissListener {

	final LBSBranchesBaseActivity activity;

	SpinnerDismissListener(LBSBranchesBaseActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onDismiss() {
		LogUtil.w("PopWindow dismiss");
		//设置文字颜色
		activity.distanceText.setTextColor(activity.context.getResources()
				.getColor(R.color.spinner_text_color));
		//设置箭头
		activity.setArrowIcon(R.drawable.arrow_down, activity.distanceText);
	}

}
