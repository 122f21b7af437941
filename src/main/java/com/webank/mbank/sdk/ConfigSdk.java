/*
 * Singleton BaseSdk that holds crash-reporting settings: feature flags, the app id, a
 * crash-reporter user strategy and a set of extra-data providers that BuglyCrashCallback reads at
 * crash time. addBuglySdk registers a BuglySdkConfig under a fixed key, forced so that each call
 * applies it again, and enableX5 registers an X5PreloadConfig once. The flags are linked: turning
 * bugly on also turns ANR on, turning ANR off also turns native off, and turning bugly off turns
 * ANR and native off and reporting on. The context must be set, through getInstance or
 * initContext, before a strategy or config is created, because both read it.
 */
package com.webank.mbank.sdk;

import android.content.Context;

import com.tencent.bugly.wemarket.crashreport.CrashReport;

import java.util.HashMap;
import java.util.Map;

public class ConfigSdk extends BaseSdk {
    public static final String TAG9 = "WeBaseSdk";
    public final static String X5_CONFIG_KEY = "_config_x5";
    public final static String BUGLY_CONFIG_KEY = "_config_bugly";
    protected CrashReport.UserStrategy userStrategy;
    protected String appId;
    private String customAppId;
    /**
     * Used as a set: each value stored is 0, and a provider added twice is kept once.
     */
    Map<ExtraDataProvider, Integer> callbacks = new HashMap<>();
    protected boolean buglyEnabled = false;
    protected boolean reportEnabled = true;
    /**
     * Copies buglyEnabled at construction time, so it starts false.
     */
    protected boolean anrEnabled = buglyEnabled;
    protected boolean nativeEnabled = false;
    private SdkConfig x5Config;
    /**
     * Separate from the keyed instances returned by BaseSdk.getData.
     */
    private static ConfigSdk instance = null;

    public static ConfigSdk getDefault() {
        return getInstance(null);
    }

    /**
     * Creates the single instance on the first call and rebinds its application context whenever a
     * non-null context is passed; a null context leaves the current one in place.
     */
    public static ConfigSdk getInstance(Context context) {
        if (instance == null) {
            instance = new ConfigSdk();
        }
        if (context != null) {
            instance.initContext(context);
        }
        return instance;
    }

    private ConfigSdk() {
    }

    @Override
    public BaseSdk setAppContext(Context context) {
        return initContext(context);
    }

    public BaseSdk setBuglyEnabled(boolean enabled) {
        if (enabled) {
            enableBugly();
        } else {
            disableBugly();
        }
        return this;
    }

    public BaseSdk setAnrEnabled(boolean enabled) {
        if (enabled) {
            enableAnr();
        } else {
            disableAnr();
        }
        return this;
    }

    public BaseSdk setNativeEnabled(boolean enabled) {
        if (enabled) {
            enableNative();
        } else {
            disableNative();
        }
        return this;
    }

    public BaseSdk setReportEnabled(boolean enabled) {
        if (enabled) {
            enableReport();
        } else {
            disableReport();
        }
        return this;
    }

    public void enableBugly() {
        buglyEnabled = true;
        enableAnr();
    }

    public void enableAnr() {
        anrEnabled = true;
    }

    public void enableNative() {
        nativeEnabled = true;
    }

    public void enableReport() {
        reportEnabled = true;
    }

    /**
     * Example: setBuglyEnabled(false) when all flags are true leaves bugly, ANR and native false
     * and reporting true.
     */
    public void disableBugly() {
        buglyEnabled = false;
        disableAnr();
        //bugly  关闭的时候上报数据到上报平台
        enableReport();
    }

    public void disableAnr() {
        anrEnabled = false;
        disableNative();
    }

    public void disableNative() {
        nativeEnabled = false;
    }

    public void disableReport() {
        reportEnabled = false;
    }

    public boolean isBuglyEnabled() {
        return buglyEnabled;
    }

    public boolean isAnrEnabled() {
        return anrEnabled;
    }

    public boolean isNativeEnabled() {
        return nativeEnabled;
    }

    public boolean isReportEnabled() {
        return reportEnabled;
    }

    public ConfigSdk initContext(Context context) {
        super.setAppContext(context);
        return this;
    }

    public String getAppId() {
        // A null or empty custom id falls back to the id from addBuglySdk, which is null until
        // that method is called.
        if (customAppId != null && !customAppId.equals("")) {
            return customAppId;//如果自定义AppId不为空，优先按照自定义AppId为准
        }
        return appId;
    }

    public ConfigSdk addCallback(ExtraDataProvider provider) {
        if (provider != null) {
            callbacks.put(provider, 0);
        }
        return this;
    }

    public ConfigSdk removeCallback(ExtraDataProvider provider) {
        if (provider != null) {
            callbacks.remove(provider);
        }
        return this;
    }

    public static abstract class ExtraDataProvider {
        public abstract Map<String, String> getExtraData();
    }

    /**
     * The strategy and its BuglyCrashCallback are built on the first call only; each call
     * overwrites customAppId, so the last call decides getAppId.
     */
    public CrashReport.UserStrategy getUserStrategy(String customAppId) {
        if (userStrategy == null) {
            userStrategy = new CrashReport.UserStrategy(getContext());
            userStrategy.setCrashHandleCallback(new BuglyCrashCallback(this));
        }
        this.customAppId = customAppId;
        return userStrategy;
    }

    public void addBuglySdk(String buglySdkAppId, String sdkVersion) {
        Logger.info(TAG9, "add bugly sdk:buglySdkAppId=" + buglySdkAppId + ",sdkVersion:" + sdkVersion);
        this.appId = buglySdkAppId;
        // A strategy created here has no crash callback, so providers are consulted only if
        // getUserStrategy created the strategy first.
        if (userStrategy == null) {
            userStrategy = new CrashReport.UserStrategy(getContext());
        }
        BuglySdkConfig buglySdkConfig = new BuglySdkConfig();
        buglySdkConfig.setAppId(buglySdkAppId).setSdkVersion(sdkVersion);
        // Forced, so a later call replaces the stored config and applies it again with the new id
        // and version.
        registerConfigForced(BUGLY_CONFIG_KEY, buglySdkConfig, true);
    }

    /**
     * 添加x5配置
     */
    public void enableX5() {
        // Reuses one config object; registerConfig is unforced, so only the first call runs the
        // preload.
        if (x5Config == null) {
            x5Config = new X5PreloadConfig();
        }
        registerConfig(X5_CONFIG_KEY, x5Config);
    }
}
