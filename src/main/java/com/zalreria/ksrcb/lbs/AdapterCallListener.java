/*
 * Row click handler that asks whether to dial the branch phone number, showing a no-title dialog
 * whose confirm and cancel listeners each hold this object as their parent.
 */
package com.zalreria.ksrcb.lbs;

import android.view.View;

import com.zalreria.ksrcb.entity.BranchListInfo;
import com.zalreria.ksrcb.utils.AlertDialogUtils;

/** 弹出拨号确认 */
class AdapterCallListener implements View.OnClickListener {
    /**
     * Package-private so the confirm listener can read them through its parent.
     */
    final BranchListAdapter adapter;
    final BranchListInfo info;

    AdapterCallListener(BranchListAdapter adapter, BranchListInfo info) {
        this.adapter = adapter;
        this.info = info;
    }

    @Override
    public void onClick(View v) {
        String tel = "是否拨打 " + info.getBranchTel();
        AlertDialogUtils.showCustomNotitleDialog(adapter.context, tel, "确认", "取消", new AdapterConfirmCallListener(this), new AdapterCancelCallListener(this));
    }
}
