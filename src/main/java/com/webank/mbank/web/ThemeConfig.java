/*
 * Keeps named, process-wide appearance settings in a static map. get(name) returns the same
 * ThemeConfig for a name on every call, creating it on first use, and records that name as
 * current, so getCurrent returns whichever config was last fetched, or "_default" if none was.
 * Each instance holds plain values set through chained setters, and the resource variants are
 * resolved at once through the application context. Integer.MIN_VALUE marks a colour as unset,
 * which isSet checks and getStatusBarColor uses for its fallback.
 */
package com.webank.mbank.web;

import android.content.Context;
import android.util.TypedValue;

import java.util.HashMap;
import java.util.Map;

public class ThemeConfig {

    /**
     * Lives for the whole process; nothing here ever removes an entry.
     */
    private static Map<String, ThemeConfig> configs = new HashMap<>();
    private static String currentName;

    /**
     * Integer.MIN_VALUE means unset, here and in statusBarColor and titleColor.
     */
    private int color = Integer.MIN_VALUE;

    /** 开发者可通过 statusBarColor 进行屏幕状态栏的颜色定义 */
    private int statusBarColor = Integer.MIN_VALUE;
    private Context appContext;
    /** 默认不可外部取消 */
    private boolean cancelable = false;
    private int dimension;
    private int gravity;
    private float textSize;
    private int sizeUnit;
    private int paddingValue;
    private int titleColor = Integer.MIN_VALUE;
    private String title;
    private boolean visible = true;

    public ThemeConfig(Context context) {
        // Only the application context is kept, so configs held in the static map do not keep an
        // Activity alive.
        appContext = context.getApplicationContext();
    }

    public static ThemeConfig getDefault(Context context) {
        return get(context, "_default");
    }

    public static ThemeConfig get(Context context, String name) {
        // Every lookup, including getDefault, moves the current name, even when the entry already
        // exists.
        currentName = name;
        ThemeConfig config;
        if (configs.containsKey(name)) {
            config = configs.get(name);
        } else {
            // The context argument only matters here, on first creation; later calls for the same
            // name ignore it.
            config = new ThemeConfig(context);
            configs.put(name, config);
        }
        return config;
    }

    public static ThemeConfig getCurrent(Context context) {
        if (currentName == null)
            currentName = "_default";
        return get(context, currentName);
    }

    public static boolean isSet(int color) {
        return color != Integer.MIN_VALUE;
    }

    public ThemeConfig setDimension(int dimension) {
        this.dimension = dimension;
        return this;
    }

    /**
     * The unit is a TypedValue unit constant, stored with the size so the reader can apply both
     * together.
     */
    public ThemeConfig setTextSize(int unit, int textSize) {
        this.sizeUnit = unit;
        this.textSize = textSize;
        return this;
    }

    public ThemeConfig setTitle(String title) {
        this.title = title;
        return this;
    }

    public ThemeConfig setCancelable(boolean v) {
        cancelable = v;
        return this;
    }

    public boolean isCancelable() {
        return cancelable;
    }

    public int getDimension2() {
        return dimension;
    }

    public ThemeConfig setDimensionRes(int resId) {
        // Resolved once, at call time, to whole pixels; a later configuration change does not
        // update it.
        dimension = appContext.getResources().getDimensionPixelOffset(resId);
        return this;
    }

    public ThemeConfig setVisible(boolean visible) {
        this.visible = visible;
        return this;
    }

    public int getPadding() {
        return paddingValue;
    }

    public ThemeConfig setPadding(int padding) {
        this.paddingValue = padding;
        return this;
    }

    public int getColor2() {
        return color;
    }

    public ThemeConfig setColor(int color) {
        this.color = color;
        return this;
    }

    public int getGravity() {
        return gravity;
    }

    public ThemeConfig setColorRes(int resId) {
        color = appContext.getResources().getColor(resId);
        return this;
    }

    public int getTitleColor() {
        return titleColor;
    }

    public ThemeConfig setGravity(int gravity) {
        this.gravity = gravity;
        return this;
    }

    public float getTextSize() {
        return textSize;
    }

    public ThemeConfig setTextSizeSp(int size) {
        this.sizeUnit = TypedValue.COMPLEX_UNIT_SP;
        this.textSize = size;
        return this;
    }

    public int getSizeUnit() {
        return sizeUnit;
    }

    public ThemeConfig setTextSizeRes(int res) {
        // Resource dimensions come back in pixels, hence COMPLEX_UNIT_PX rather than SP.
        this.sizeUnit = TypedValue.COMPLEX_UNIT_PX;
        textSize = appContext.getResources().getDimension(res);
        return this;
    }

    public ThemeConfig setTitleColor(int color) {
        this.titleColor = color;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public int getStatusBarColor() {
        // Falls back to the general colour. With statusBarColor unset and color 0xFF2196F3, it
        // returns 0xFF2196F3; with both unset, it returns Integer.MIN_VALUE.
        return statusBarColor != Integer.MIN_VALUE ? statusBarColor : (color != Integer.MIN_VALUE ? color : Integer.MIN_VALUE);
    }

    public ThemeConfig setTitleColorRes(int resId) {
        titleColor = appContext.getResources().getColor(resId);
        return this;
    }

    public ThemeConfig setStatusBarColor(int color) {
        statusBarColor = color;
        return this;
    }

    public boolean isVisible() {
        return visible;
    }
}
