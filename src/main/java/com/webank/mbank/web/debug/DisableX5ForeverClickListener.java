/*
 * Handles the dialog's btn_no_x5 button: it passes false to setX5Closed on the WeConfig instance
 * for the context, then shows a short toast.
 */
package com.webank.mbank.web.debug;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.webank.mbank.web.WeConfig;

class DisableX5ForeverClickListener implements View.OnClickListener {
    final DebugDialog dialog;
    final Context context;

    DisableX5ForeverClickListener(DebugDialog dialog, Context context) {
        this.dialog = dialog;
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        WeConfig.getInstance(context).setX5Closed(false);
        Toast.makeText(context, "永久关闭X5成功,卸载后重新启用.", Toast.LENGTH_SHORT).show();
    }
}
