/*
 * Confirm button handler for the map call prompt: it prefixes the parent's branch number with
 * tel:, so 12345 becomes tel:12345, and starts ACTION_CALL through the fragment's context.
 */
package com.zalreria.ksrcb.lbs;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

/** 确认拨打 */
class ConfirmCallListener implements View.OnClickListener {
    private final CallBranchClickListener parent;

    ConfirmCallListener(CallBranchClickListener parent) {
        this.parent = parent;
    }

    public void onClick(View v) {
        String tel = "tel:" + parent.info.getBranchTel();
        Intent dialIntent = new Intent(Intent.ACTION_CALL, Uri.parse(tel));
        parent.fragment.context.startActivity(dialIntent);
    }
}
