/*
 * A Dialog whose content is a supplied view and whose theme is the given style. Only when width
 * and height are both positive does it overwrite the window's layout size; 300 by 0 leaves the
 * default size.
 */
package com.albeno.ar.widget;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.WindowManager;

/**
 * A dialog showing view, width x height pixels (0: the view's own size), in the given style.
 */
public class ISARNewDialog extends Dialog {

    public ISARNewDialog(Activity activity, int width, int height, View view, int style) {
        super(activity, style);
        setContentView(view);
        if (width > 0 && height > 0) {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.width = width;
            params.height = height;
            getWindow().setAttributes(params);
        }
    }
}
