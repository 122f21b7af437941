/*
 * Confirm button handler for the branch-list call prompt: it prefixes the parent's branch number
 * with tel:, so 12345 becomes tel:12345, and starts ACTION_CALL through the adapter's context.
 */
package com.zalreria.ksrcb.lbs;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

/** 确认拨打 */
class AdapterConfirmCallListener implements View.OnClickListener {
    private final AdapterCallListener parent;

    AdapterConfirmCallListener(AdapterCallListener parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(View v) {
        String telUri = "tel:" + parent.info.getBranchTel();
        Intent dialIntent = new Intent(Intent.ACTION_CALL, Uri.parse(telUri));
        parent.adapter.context.startActivity(dialIntent);
    }
}
