/*
 * Map popup click handler that closes the popup, then opens the fragment's navigation menu.
 */
package com.zalreria.ksrcb.lbs;

import android.view.View;
import android.widget.PopupWindow;

import com.zalreria.ksrcb.entity.BranchListInfo;

/** 关闭弹窗并显示导航菜单 */
class SelectBranchClickListener implements View.OnClickListener {
    private final MapFragment fragment;
    private final PopupWindow window;
    private final String firstValue;
    private final String secondValue;
    private final BranchListInfo info;

    SelectBranchClickListener(MapFragment fragment, PopupWindow window, String firstValue, String secondValue, BranchListInfo info) {
        this.fragment = fragment;
        this.window = window;
        this.firstValue = firstValue;
        this.secondValue = secondValue;
        this.info = info;
    }

    @Override
    public void onClick(View v) {
        window.dismiss();
        // The two stored strings pass through unchanged, and the branch name, read from info at
        // click time, becomes the third argument.
        fragment.showNavigationMenu(firstValue, secondValue, info.getBranchName());
    }
}
