/*
 * Holds three text rows in a vertical LinearLayout. setContentView must run before setText, which
 * writes into the rows it creates. expand and collapse switch the visibility and keep the flag
 * that isExpand reports.
 */
package com.zalreria.ksrcb.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 收银台订单详情: the payee, order number and order time under the amount, shown or folded away.
 */
public class CCExpandView extends LinearLayout {
    private TextView tvMerchName, tvOrderNo, tvOrderTime;
    private boolean expand;

    public CCExpandView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /** Builds the three detail rows. */
    public void setContentView() {
        // Removes earlier rows, so calling it again still leaves exactly three.
        removeAllViews();
        tvMerchName = addRow();
        tvOrderNo = addRow();
        tvOrderTime = addRow();
    }

    private TextView addRow() {
        TextView tv = new TextView(getContext());
        tv.setPadding(0, 8, 0, 8);
        addView(tv);
        return tv;
    }

    public void setText(String merchName, String orderNo, String orderTime) {
        tvMerchName.setText("收款方 " + merchName);
        tvOrderNo.setText("订单号 " + orderNo);
        tvOrderTime.setText("订单时间 " + orderTime);
    }

    public boolean isExpand() {
        return expand;
    }

    public void expand() {
        expand = true;
        setVisibility(View.VISIBLE);
    }

    public void collapse() {
        expand = false;
        // Uses GONE rather than INVISIBLE, so the folded rows take no space in the layout.
        setVisibility(View.GONE);
    }
}
