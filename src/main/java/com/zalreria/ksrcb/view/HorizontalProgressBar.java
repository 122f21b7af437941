/*
 * Sets the platform horizontal style through the defStyleAttr argument, so XML attributes still
 * apply on top of it, and sets the maximum to 100.
 */
package com.zalreria.ksrcb.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Horizontal bar of the download progress, 0 to 100.
 */
public class HorizontalProgressBar extends ProgressBar {

    public HorizontalProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
        setMax(100);
    }
}
