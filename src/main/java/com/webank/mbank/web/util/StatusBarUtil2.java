/*
 * Toggles only SYSTEM_UI_FLAG_LIGHT_STATUS_BAR in the decor view's visibility flags. The colour
 * test is TitleBarPlugin.isDarkColor, and the apply methods call the same code but discard the
 * returned value.
 */
package com.webank.mbank.web.util;

import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;

import com.webank.mbank.web.plugin.TitleBarPlugin;

/**
 * Status bar icon colour: dark icons over light bar colours, light icons over dark ones.
 */
public class StatusBarUtil2 {

    /**
     * Dark icons, for a light status bar. Returns -1 where the system can't (below API 23).
     */
    public static int setStatusBarIconMode(Window window) {
        return setStatusBarIconMode(window, Color.WHITE);
    }

    /**
     * Icons that read on a bar of the given colour. Returns -1 below API 23, else the light flag
     * set (or 0 when cleared).
     */
    public static int setStatusBarIconMode(Window window, int color) {
        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR exists only from API 23.
        if (Build.VERSION.SDK_INT < 23) {
            return -1;
        }
        View decorView = window.getDecorView();
        // The current flags are read first, so flags set elsewhere survive the write.
        int flags = decorView.getSystemUiVisibility();
        if (TitleBarPlugin.isDarkColor(color)) {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decorView.setSystemUiVisibility(flags);
        return flags & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
    }

    /**
     * Same as setStatusBarIconMode(window), without the return value.
     */
    public static void applyWhite(Window window) {
        setStatusBarIconMode(window);
    }

    public static void applyColor(Window window, int color) {
        setStatusBarIconMode(window, color);
    }
}
