package com.zalreria.ksrcb.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;

import com.yitong.ksrcb.mbank.android.R;

/**
 * The mobile key's PIN dialog: a password field with confirm and cancel buttons. The listeners
 * read pwdInputEt and dismiss the dialog themselves.
 */
public class MobileKeyPwdEdView extends Dialog {
    public EditText pwdInputEt;

    public MobileKeyPwdEdView(Context context, View.OnClickListener okListener,
                              View.OnClickListener cancelListener) {
        super(context, R.style.CustomDialog);
        setContentView(R.layout.mobile_key_pwd);
        setCancelable(false);
        pwdInputEt = (EditText) findViewById(R.id.mobile_key_pwd_et);
        findViewById(R.id.mobile_key_pwd_ok).setOnClickListener(okListener);
        findViewById(R.id.mobile_key_pwd_cancel).setOnClickListener(cancelListener);
    }
}
