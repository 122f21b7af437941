package com.zalreria.ksrcb.view;

import android.app.Dialog;
import android.content.Context;

import com.yitong.ksrcb.mbank.android.R;

/**
 * Full-screen dialog that covers the page while there is no network; CoverViewUtils shows and
 * dismisses it.
 */
public class CoverView extends Dialog {

    public CoverView(Context context, int theme) {
        super(context, theme);
        setContentView(R.layout.view_cover);
        setCancelable(false);
    }
}
