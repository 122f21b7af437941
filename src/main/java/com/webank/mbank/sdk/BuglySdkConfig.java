/*
 * Sets up crash reporting for a ConfigSdk in two stages. apply, run at registration, records the
 * sdk app id and version plus the host app's version name and label as user data. onEnd, run when
 * endSdk fires, initializes the reporter with the owner's effective app id, its buglyEnabled flag
 * and its user strategy, so user data is in place before initialization. Both casts require the
 * owner to be a ConfigSdk.
 */
package com.webank.mbank.sdk;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.tencent.bugly.wemarket.crashreport.CrashReport;

public class BuglySdkConfig extends BaseSdk.SdkConfig {
    private String appId;
    private String sdkVersion;

    @Override
    public void apply(BaseSdk sdk) {
        applyToCrashReport((ConfigSdk) sdk);
    }

    @Override
    public void onEnd(BaseSdk sdk) {
        initCrashReport((ConfigSdk) sdk);
    }

    public BuglySdkConfig setAppId(String appId) {
        this.appId = appId;
        return this;
    }

    public BuglySdkConfig setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
        return this;
    }

    public void applyToCrashReport(ConfigSdk sdk) {
        Log.d("BuglySdkConfig", "call()");
        CrashReport.setSdkExtraData(sdk.context, this.appId, this.sdkVersion);
        //自定义 app版本号
        CrashReport.putUserData(sdk.context, "appVersion", getVersionName(sdk));
        // The empty-string prefix turns the CharSequence label into a String.
        String appName = "" + sdk.context.getPackageManager().getApplicationLabel(sdk.context.getApplicationInfo());
        // For example, package "com.example.app" with label "Demo" gives "com.example.app:Demo".
        CrashReport.putUserData(sdk.context, "appName", sdk.context.getPackageName() + ":" + appName);
        Log.d("BuglySdkConfig", "app label:" + appName);
        CrashReport.putUserData(sdk.context, "app名称", appName);
    }

    public void initCrashReport(ConfigSdk sdk) {
        Log.d("BuglySdkConfig", "onEnd()");
        // 初始化bugly
        CrashReport.initCrashReport(sdk.context, sdk.getAppId(), sdk.buglyEnabled, sdk.userStrategy);
    }

    private String getVersionName(ConfigSdk sdk) {
        // Stays empty when the package lookup fails, so the reported version becomes "" instead of
        // an exception escaping.
        String versionName = "";
        try {
            PackageInfo pi = sdk.context.getPackageManager().getPackageInfo(sdk.context.getPackageName(), 0);
            versionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }
}
