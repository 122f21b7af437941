/*
 * Lets the page restyle the title bar: set_back_type chooses a BackMode and a back or close icon,
 * and set_title_bar sets the bar and title colors. Icon variants depend on whether the status bar
 * color counts as dark under isDarkColor. The useCloseIcon field carries the last set_back_type
 * choice, so a later set_title_bar redraws the same kind of icon.
 */
package com.webank.mbank.web.plugin;

import android.content.Context;
import android.graphics.Color;

import com.webank.mbank.web.BackMode;
import com.webank.mbank.web.R;
import com.webank.mbank.web.WeLog;
import com.webank.mbank.web.WeWebComponent;
import com.webank.mbank.web.webview.NativeJsActionPlugin;

import org.json.JSONObject;

/**
 * The title bar plugin.
 */
public class TitleBarPlugin extends NativeJsActionPlugin {
    private WeWebComponent browser;
    private Context context;
    public static final String SET_BACK_TYPE =  "set_back_type";
    public static final String SET_TITLE_BAR = "set_title_bar";
    private boolean useCloseIcon = false;

    public TitleBarPlugin(WeWebComponent weWebComponent, Context context) {
        super(weWebComponent.getBridge());
        this.browser = weWebComponent;
        this.context = context;
    }

    /**
     * A bar color that fails to parse, including the empty string sent when color_titlebar is
     * missing, becomes Integer.MIN_VALUE and is still passed to setProgressRange; the title color
     * is handled the same way. The back icon is chosen from the status bar color, not from
     * barColor.
     */
    private void applyTitleBarColors(String barColor, String titleColor) {
        int color;
        try {
            color = Color.parseColor(barColor);
        }catch (Exception e) {
            color = Integer.MIN_VALUE;
            e.printStackTrace();
        }
        browser.setProgressRange(color, color);
        setBackIcon(useCloseIcon, isDarkColor(browser.getAppConfig().getStatusBarColor()));

        try {
            color = Color.parseColor(titleColor);
        }catch (Exception e) {
            color = Integer.MIN_VALUE;
            e.printStackTrace();
        }
        browser.setTitleColors(color, Color.WHITE);
    }

    private void applyBackButton(String backType, boolean useCloseIcon) {

        // Integer.MIN_VALUE from the config is swapped for the primary color resource. Left as it
        // is, its red, green and blue channels are all 0, so it would always count as dark.
        int titlebarColor = browser.getAppConfig().getStatusBarColor();
        if (titlebarColor == Integer.MIN_VALUE) {
            titlebarColor = context.getResources().getColor(R.color.weweb_primary_color);
        }

        BackMode backMode = parseBackType(backType);
        browser.setBackMode(backMode);


        boolean isDeepColor = isDarkColor(titlebarColor);
        WeLog.debug("TitleBarPlugin", "" + titlebarColor + " is deep color:" + isDeepColor);
        setBackIcon(useCloseIcon, isDeepColor);
    }

    private void setBackIcon(boolean useCloseIcon, boolean isDeepColor) {
        if(isDeepColor) {
            if(!useCloseIcon) {
                browser.setLeftButton(true, R.drawable.weweb_skin_icon_back, null);
            }
            else {
                browser.setLeftButton(true, R.drawable.weweb_icon_close, null);
            }
        }
        else {
            if(!useCloseIcon) {
                browser.setLeftButton(true, R.drawable.weweb_icon_back_blue, null);
            }
            else {
                browser.setLeftButton(true, R.drawable.weweb_icon_close_blue, null);
            }
        }
    }

    /**
     * @param color
     * @return 是否是深色
     */
    public static boolean isDarkColor(int color) {

        // Weighted luminance, truncated to int, counts as dark when it is at most 192. For
        // #399afb: 57*.299 + 154*.587 + 251*.114 = 136.05, which gives 136, so dark. White gives
        // 255, so light. Alpha is ignored.
        return (int) (Color.red(color) * .299 + Color.green(color) * .587 + Color.blue(color) * .114) <= 192;
    }

    /**
     * Unknown or misspelled values fall back to BACK; backType must not be null, since a switch on
     * a null String throws NullPointerException.
     */
    private BackMode parseBackType(String backType) {
        BackMode backMode;
        switch (backType) {
            case "back" :
                backMode = BackMode.BACK;
                break;
            case "close" :
                backMode = BackMode.CLOSE;
                break;
            case "hidden" :
                backMode = BackMode.HIDDEN;
                break;
            case "by_h5" :
                backMode = BackMode.BY_H5;
                break;
            default :
                backMode = BackMode.BACK;
        }

        return backMode;
    }

    @Override
    public boolean onAction(String action, JSONObject params) {
        boolean handled = true;
        if(SET_BACK_TYPE.equals(action)) {
            String backType = params.optString("back_type", "back");
            // Defaults to true here even though the field starts false. The field is written after
            // applyBackButton, so it records the icon kind just drawn.
            boolean useCloseIcon = params.optBoolean("use_close_icon", true);
            applyBackButton(backType, useCloseIcon);
            this.useCloseIcon = useCloseIcon;
        }
        else if(SET_TITLE_BAR.equals(action)) {
            String appTitleBarColor = params.optString("color_titlebar");
            String titleColor = params.optString("color_title");
            applyTitleBarColors(appTitleBarColor, titleColor);
        }
        else {
            handled = false;
        }
        return handled;
    }
}
