/*
 * Looks up the framework's status_bar_height dimension by name and converts it to pixels for the
 * current display.
 */
package com.webank.mbank.web.util;

import android.content.Context;

public class StatusBarUtil {

    /**
     * Height of the system status bar in pixels, 0 if the system names none.
     */
    public static int getStatusBarHeight(Context context) {
        int resId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resId > 0 ? context.getResources().getDimensionPixelSize(resId) : 0;
    }
}
