/*
 * When the popup it is attached to closes, resets allText to the normal text color and the down
 * arrow, whether or not an item was picked.
 */
package com.zalreria.ksrcb.lbs;

import android.widget.PopupWindow;

import com.yitong.ksrcb.mbank.android.R;

import org.xutils.common.util.LogUtil;

//下拉框关闭
class PopupDismissListener2 implements PopupWindow.OnDismissListener {

    final LBSBranchesBaseActivity activity;

    PopupDismissListener2(LBSBranchesBaseActivity activity) {
        this.activity = activity;
    }


    /**
     * getColor(int) without a theme is deprecated on newer API levels, hence the suppression.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onDismiss() {
        LogUtil.w("PopWindow dismiss");
            activity.allText.setTextColor(activity.context.getResources().getColor(R.color.spinner_text_color));
            activity.setArrowIcon(R.drawable.arrow_down, activity.allText);
    }

}
