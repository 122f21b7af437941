/*
 * Mutable per-page display settings: package classes such as ThemeHelper write the package-private
 * fields directly, and other code reads them through the getters. ThemeHelper records bar
 * visibility, title and status bar heights, colors and titleHidden as it applies a theme or
 * runtime styling, while applyTheme here copies three values from a ThemeConfig. Colors start at
 * Integer.MIN_VALUE and heights at 0 until something writes them.
 */
package com.webank.mbank.web;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class WebConfig {

    ThemeConfig themeConfig;
    String url;
    /**
     * putExtra and getExtra use this map; getExtras and getExtraEntries hand out the same map, so
     * changes through them, Iterator.remove included, alter these extras.
     */
    private Map<String, String> extras = new HashMap<>();
    HashMap<String, Object> extraObjects = new HashMap<>();
    boolean titleBarVisible = true;
    boolean statusBarVisible = true;
    boolean navigationBarVisible = true;


    boolean zoomEnabled = false;

    /**
     * ThemeHelper.setBackIcon stores back icon visibility here, and setRightIcon stores right icon
     * visibility in progressVisible.
     */
    boolean refreshEnabled = true;

    boolean progressVisible = false;

    boolean hideNavigation = true;
    boolean swipeable = false;
    boolean cacheEnabled = true;
    boolean fullscreen = false;

    int statusBarColor = Integer.MIN_VALUE;
    int navBarColor = Integer.MIN_VALUE;

    int titleBarHeight = 0;
    int statusBarHeight = 0;

    boolean titleHidden = false;

    BackMode backAction = BackMode.BACK;

    /**
     * Evaluated once, right after backAction's initializer, so it starts as "BACK" and does not
     * follow later changes to backAction.
     */
    String backActionName = backAction.name();


    int statusIconMode = -1;

    boolean loading = false;


    public String getExtra(String key) {
        return extras.get(key);
    }

    public void applyTheme(ThemeConfig themeConfig) {
        // hideNavigation takes the same isVisible flag that ThemeHelper.applyTheme uses for the
        // progress bar; statusBarColor comes from getColor2 and navBarColor from
        // getStatusBarColor.
        this.hideNavigation = themeConfig.isVisible();
        this.statusBarColor = themeConfig.getColor2();
        this.navBarColor = themeConfig.getStatusBarColor();
    }

    public void putExtra(String key, String value) {
        extras.put(key, value);
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public boolean isTitleHidden() {
        return titleHidden;
    }

    public int getStatusBarHeight() {
        return statusBarHeight;
    }

    public int getTitleBarHeight() {
        return titleBarHeight;
    }

    public Iterator<Map.Entry<String, String>> getExtraEntries() {
        return extras.entrySet().iterator();
    }


    public int getNavBarColor() {
        return navBarColor;
    }

    public int getStatusBarColor() {
        return statusBarColor;
    }

    public boolean isRefreshEnabled() {
        return refreshEnabled;
    }

    public boolean isZoomEnabled() {
        return zoomEnabled;
    }

    public boolean isProgressVisible() {
        return progressVisible;
    }

    public BackMode getBackAction() {
        return backAction;
    }

    public String getBackActionName() {
        return backActionName;
    }


    public HashMap<String, Object> getExtraObjects() {
        return extraObjects;
    }

    public int getStatusIconMode() {
        return statusIconMode;
    }

    public Map<String, String> getExtras() {
        return extras;
    }

    public ThemeConfig getThemeConfig() {
        return themeConfig;
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean isHideNavigation() {
        return hideNavigation;
    }

    public boolean isSwipeable() {
        return swipeable;
    }

    public boolean isFullscreen() {
        return fullscreen;
    }

    public boolean isCacheEnabled() {
        return cacheEnabled;
    }

    public boolean isTitleBarVisible() {
        return titleBarVisible;
    }

    public boolean isNavigationBarVisible() {
        return navigationBarVisible;
    }

    public boolean isStatusBarVisible() {
        return statusBarVisible;
    }

    public String getUrl() {
        return url;
    }

}
