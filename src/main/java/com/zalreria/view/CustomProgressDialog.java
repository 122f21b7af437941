/*
 * Builds a modal dialog from the custom_progress_dialog layout and sets its message text once.
 */
package com.zalreria.view;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.yitong.ksrcb.mbank.android.R;

/**
 * 加载中等待对话框: a spinner and the message.
 */
public class CustomProgressDialog extends Dialog {

	public CustomProgressDialog(Context context, String message) {
		super(context, R.style.CustomDialog);
		setContentView(R.layout.custom_progress_dialog);
		// Outside taps are ignored, but cancelable keeps its default, so the back key can still
		// close this dialog.
		setCanceledOnTouchOutside(false);
		((TextView) findViewById(R.id.custom_progress_message)).setText(message);
	}
}
