/*
 * Copies the debug dialog's info text to the system clipboard on a long press and confirms with a
 * toast.
 */
package com.webank.mbank.web.debug;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

class CopyInfoLongClickListener implements View.OnLongClickListener {
    final DebugDialog dialog;
    final TextView infoView;

    CopyInfoLongClickListener(DebugDialog dialog, TextView view) {
        this.dialog = dialog;
        this.infoView = view;
    }

    @Override
    public boolean onLongClick(View v) {
        // Before Honeycomb only the android.text clipboard class exists, so the branch picks the
        // class for the running platform; either way the text is copied as it reads at press time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ClipboardManager cm = (ClipboardManager) dialog.context
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            cm.setText(infoView.getText());
        } else {
            android.text.ClipboardManager cm = (android.text.ClipboardManager) dialog.context
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            cm.setText(infoView.getText());
        }
        Toast.makeText(dialog.context, "复制成功", Toast.LENGTH_SHORT).show();
        return true;
    }
}
