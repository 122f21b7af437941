/*
 * Handles the dialog's btn_fore_sys button, which is wired only when debug info is shown: it
 * passes true to setX5Closed on the WeConfig instance for the context, then shows a short toast.
 */
package com.webank.mbank.web.debug;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.webank.mbank.web.WeConfig;

class DisableX5OnceClickListener implements View.OnClickListener {
    final DebugDialog dialog;
    final Context context;

    DisableX5OnceClickListener(DebugDialog dialog, Context context) {
        this.dialog = dialog;
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        WeConfig.getInstance(context).setX5Closed(true);
        Toast.makeText(context, "临时关闭X5成功.", Toast.LENGTH_SHORT).show();
    }
}
