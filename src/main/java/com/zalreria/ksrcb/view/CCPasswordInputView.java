package com.zalreria.ksrcb.view;

import android.content.Context;
import android.util.AttributeSet;

import cn.zalreria.iprotect.view.CEditTextView;

/**
 * The payment password field: a secure input on the iProtect keyboard.
 */
public class CCPasswordInputView extends CEditTextView {

	public CCPasswordInputView(Context context) {
		super(context);
	}

	public CCPasswordInputView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
