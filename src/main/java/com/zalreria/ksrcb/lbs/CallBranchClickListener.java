/*
 * Map-popup call flow: the click closes the popup, then shows a no-title dialog asking whether to
 * dial the branch number, with confirm and cancel listeners that keep this object as parent.
 */
package com.zalreria.ksrcb.lbs;

import android.view.View;
import android.widget.PopupWindow;

import com.zalreria.ksrcb.entity.BranchListInfo;
import com.zalreria.ksrcb.utils.AlertDialogUtils;

/** 关闭弹窗并弹出拨号确认框 */
class CallBranchClickListener implements View.OnClickListener {
    /**
     * Package-private so ConfirmCallListener can reach them through its parent.
     */
    final MapFragment fragment;
    final PopupWindow window;
    final BranchListInfo info;

    CallBranchClickListener(MapFragment fragment, PopupWindow window, BranchListInfo info) {
        this.fragment = fragment;
        this.window = window;
        this.info = info;
    }

    @Override
    public void onClick(View v) {
        window.dismiss();
        String tel = "是否拨打 " + info.getBranchTel();
        AlertDialogUtils.showCustomNotitleDialog(fragment.context, tel, "确认", "取消",
                new ConfirmCallListener(this), new CancelCallListener(this));
    }
}
