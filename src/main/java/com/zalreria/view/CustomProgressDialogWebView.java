/*
 * A CustomProgressDialog subtype that adds no behaviour and passes the message on unchanged.
 */
package com.zalreria.view;

import android.content.Context;

/**
 * The waiting dialog shown over a web page.
 */
public class CustomProgressDialogWebView extends CustomProgressDialog {

	public CustomProgressDialogWebView(Context context, String message) {
		super(context, message);
	}
}
