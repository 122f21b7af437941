package com.zalreria.ksrcb.view;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.yitong.ksrcb.mbank.android.R;

/**
 * Full-screen panel showing the transaction the key is asked to sign, while the user confirms
 * it on the key.
 */
public class UkeyPopupWindow extends PopupWindow {
    private final Activity activity;

    public UkeyPopupWindow(Activity activity) {
        super(LayoutInflater.from(activity).inflate(R.layout.ukey_popup_window, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        this.activity = activity;
    }

    public void setContent(String transType, String payee, String debitNo, String amount, String payNo) {
        setText(R.id.ukey_popup_trans_type, R.string.ukey_popup_trans_type, transType);
        setText(R.id.ukey_popup_payee, R.string.ukey_popup_payee, payee);
        setText(R.id.ukey_popup_debit_no, R.string.ukey_popup_debit_no, debitNo);
        setText(R.id.ukey_popup_amount, R.string.ukey_popup_amount, amount);
        setText(R.id.ukey_popup_pay_no, R.string.ukey_popup_pay_no, payNo);
    }

    private void setText(int id, int format, String value) {
        ((TextView) getContentView().findViewById(id)).setText(activity.getString(format, value));
    }

    /**
     * Shows the panel over the whole window; without a focused view the window's decor view
     * anchors it.
     */
    public void showFillScreen(View parent) {
        showAtLocation(parent != null ? parent : activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }
}
