/*
 * Process-wide holder for web view switches persisted in SharedPreferences. The constructor loads
 * the stored flags once, each setter updates its field and commits at once, and the X5 methods act
 * only when X5Compat.x5Available is true.
 */
package com.webank.mbank.web;

import android.content.Context;
import android.content.SharedPreferences;

public class WeConfig {

    public static final String PREF_NAME = "wb_config_x5";
    public static final String KEY_NO_X5 = "wb_no_x5";

    private static WeConfig instance;
    private SharedPreferences prefs;
    private Context context;
    private boolean openDebugView = false;
    /**
     * The initial true is always replaced in the constructor by the stored value, which defaults
     * to false.
     */
    private boolean noX5 = true;
    private boolean noHardwareAcc = false;

    public WeConfig(Context context) {
        this.context = context.getApplicationContext();
        prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        noX5 = prefs.getBoolean(KEY_NO_X5, false);
        noHardwareAcc = prefs.getBoolean("wb_no_hd_acc", false);
        openDebugView = prefs.getBoolean("wb_o_d_v", false);
    }

    public static WeConfig getInstance(Context context) {
        // The first caller's context decides which preferences are used; contexts passed in later
        // are ignored.
        if (instance == null)
            instance = new WeConfig(context);
        return instance;
    }

    /**
     * 临时关闭x5
     */
    void resetX5Temporary() {
        // Uses the flag as loaded at construction or cleared by enableX5; setX5Closed does not
        // change it.
        if (X5Compat.x5Available && noX5) {
            X5Compat.forceSystemWebView();
            X5Status.setStatus("临时关闭");
        }
    }

    public void setX5Closed(boolean temporary) {
        if (X5Compat.x5Available) {
            // 永久关闭时写入配置
            if (!temporary)
                prefs.edit().putBoolean(KEY_NO_X5, true).commit();

            X5Compat.forceSystemWebView();
            X5Status.setStatus(temporary ? "临时关闭" : "永久关闭");
        }
    }

    public void enableX5() {
        if (X5Compat.x5Available) {
            noX5 = false;
            // Removing the key, rather than writing false, makes the next load fall back to the
            // default false.
            prefs.edit().remove(KEY_NO_X5).commit();
        }
    }

    public void setOpenDebugView(boolean openDebugView) {
        this.openDebugView = openDebugView;
        prefs.edit().putBoolean("wb_o_d_v", openDebugView).commit();
    }

    public void setNoHardwareAcc(boolean noHardwareAcc) {
        this.noHardwareAcc = noHardwareAcc;
        prefs.edit().putBoolean("wb_no_hd_acc", noHardwareAcc).commit();
    }

    public boolean isOpenDebugView() {
        return openDebugView;
    }

    public boolean isNoHardwareAcc() {
        return noHardwareAcc;
    }
}
