/*
 * Handles the debug dialog's clear-cache button: it clears cache, form data and history on the
 * dialog's main web view, not the inspection view, then shows a short confirmation toast.
 */
package com.webank.mbank.web.debug;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

class ClearCacheClickListener implements View.OnClickListener {
    final DebugDialog dialog;
    final Context context;

    ClearCacheClickListener(DebugDialog dialog, Context context) {
        this.dialog = dialog;
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        dialog.webView.clearCache(true);
        dialog.webView.clearFormData();

        dialog.webView.clearHistory();
        Toast.makeText(context,
                "清除成功", Toast.LENGTH_SHORT).show();

    }
}
