/*
 * Builds the app's modal message dialog from the custom_dialog layout. The shorter constructors
 * fill in defaults and chain down to the eight-argument one, which sets every view and wires both
 * buttons. Any view whose text is null or empty is hidden, and each button dismisses the dialog
 * before calling its listener, so a null listener still closes it.
 */
package com.zalreria.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.yitong.ksrcb.mbank.android.R;

/**
 * The app's alert dialog: an optional title, the message, an optional check box, a confirm
 * button and an optional cancel button. A button closes the dialog, then runs its listener.
 * Only its buttons close it.
 */
public class CustomDialog extends Dialog {

	/** Confirm, plus cancel when a cancel listener is given. */
	public CustomDialog(Context context, String message, View.OnClickListener okListener,
			View.OnClickListener cancelListener) {
		this(context, null, message, okListener, cancelListener);
	}

	public CustomDialog(Context context, String title, String message, View.OnClickListener okListener,
			View.OnClickListener cancelListener) {
		// The cancel label is null when there is no cancel listener, and setButton hides a button
		// with no text, so such a dialog shows only the confirm button.
		this(context, title, message, null, context.getString(R.string.confirm),
				cancelListener == null ? null : context.getString(R.string.cancel), okListener, cancelListener);
	}

	/** The cancel button shows only when rightBtnDes is given. */
	public CustomDialog(Context context, String title, String message, String leftBtnDes, String rightBtnDes,
			View.OnClickListener okListener, View.OnClickListener cancelListener) {
		this(context, title, message, null, leftBtnDes, rightBtnDes, okListener, cancelListener);
	}

	public CustomDialog(Context context, String title, String message, String checkboxText, String leftBtnDes,
			String rightBtnDes, View.OnClickListener okListener, View.OnClickListener cancelListener) {
		super(context, R.style.CustomDialog);
		setContentView(R.layout.custom_dialog);
		setCancelable(false);
		setText((TextView) findViewById(R.id.custom_dialog_title), title);
		setText((TextView) findViewById(R.id.custom_dialog_message), message);
		setText((CheckBox) findViewById(R.id.custom_dialog_checkbox), checkboxText);
		setButton((Button) findViewById(R.id.custom_dialog_ok), leftBtnDes, okListener);
		setButton((Button) findViewById(R.id.custom_dialog_cancel), rightBtnDes, cancelListener);
	}

	/**
	 * CheckBox and Button both extend TextView, so one helper hides or fills titles, messages, the
	 * check box and both buttons; GONE also frees the view's space in the layout.
	 */
	private static void setText(TextView view, String text) {
		if (text == null || text.length() == 0) {
			view.setVisibility(View.GONE);
		} else {
			view.setText(text);
		}
	}

	private void setButton(Button button, String text, final View.OnClickListener listener) {
		setText(button, text);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismissing first means the listener always runs with this dialog already closed.
				dismiss();
				if (listener != null) {
					listener.onClick(v);
				}
			}
		});
	}
}
