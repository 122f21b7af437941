/*
 * Builds an alert dialog in code through chained calls. builder() creates the layout, the text
 * views, the button row and the Dialog, so it must run before any setter or show(), since they all
 * use those fields. Each button setter appends a button to the row. A click runs the caller's
 * listener and then dismisses the dialog.
 */
package com.zalreria.ksrcb.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 仿iOS提示框: a title, a message and one or two buttons; a button runs its listener and closes the
 * dialog.
 */
public class CCPayCustomIOSAlertDialog {
    private final Context context;
    private Dialog dialog;
    private TextView txtTitle, txtMsg;
    private LinearLayout buttons;

    public CCPayCustomIOSAlertDialog(Context context) {
        this.context = context;
    }

    public CCPayCustomIOSAlertDialog builder() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(32, 32, 32, 16);
        txtTitle = new TextView(context);
        txtTitle.setGravity(Gravity.CENTER);
        txtMsg = new TextView(context);
        txtMsg.setGravity(Gravity.CENTER);
        buttons = new LinearLayout(context);
        layout.addView(txtTitle);
        layout.addView(txtMsg);
        layout.addView(buttons);
        dialog = new Dialog(context);
        dialog.setContentView(layout);
        return this;
    }

    public CCPayCustomIOSAlertDialog setTitle(String title) {
        txtTitle.setText(title);
        return this;
    }

    public CCPayCustomIOSAlertDialog setMsg(String msg) {
        txtMsg.setText(msg);
        return this;
    }

    public CCPayCustomIOSAlertDialog setCancelable(boolean cancel) {
        dialog.setCancelable(cancel);
        return this;
    }

    public CCPayCustomIOSAlertDialog setNegativeButton(String text, View.OnClickListener listener) {
        addButton(text, listener);
        return this;
    }

    /**
     * Adds a button just as setNegativeButton does, so a button's place follows the order of the
     * calls, not its kind.
     */
    public CCPayCustomIOSAlertDialog setPositiveButton(String text, View.OnClickListener listener) {
        addButton(text, listener);
        return this;
    }

    private void addButton(String text, final View.OnClickListener listener) {
        Button btn = new Button(context);
        btn.setText(text);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a null listener the button only closes the dialog.
                if (listener != null) {
                    listener.onClick(v);
                }
                // Dismissed after the listener, so the listener runs while the dialog is still
                // showing.
                dialog.dismiss();
            }
        });
        // Zero width with weight 1 splits the row evenly, so two buttons get half the width each.
        buttons.addView(btn, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    }

    public void show() {
        dialog.show();
    }
}
