/*
 * Stand-in for Tencent Bugly's crash report SDK (the copy repackaged for the web SDK): the crash
 * report service can't be had, so what would be uploaded goes to the log instead.
 */
package com.tencent.bugly.wemarket.crashreport;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class CrashReport {

    private static final String TAG = "CrashReport";

    public static String getBuglyVersion(Context context) {
        // A fixed string, where Bugly returns its SDK's version number.
        return "stand-in";
    }

    public static void initCrashReport(Context context, String appId, boolean debug, UserStrategy strategy) {
        Log.i(TAG, "init appId=" + appId + ",debug=" + debug);
    }

    public static void postCatchedException(Throwable e) {
        Log.e(TAG, "caught exception", e);
    }

    public static void setUserId(Context context, String userId) {
        Log.i(TAG, "userId=" + userId);
    }

    public static void setSdkExtraData(Context context, String sdkAppId, String sdkVersion) {
        Log.i(TAG, "sdk " + sdkAppId + " " + sdkVersion);
    }

    public static void putUserData(Context context, String key, String value) {
        Log.i(TAG, key + "=" + value);
    }

    public static class UserStrategy {

        public UserStrategy(Context context) {
        }

        /** The stand-in catches no crash, so the callback is never called. */
        public void setCrashHandleCallback(CrashHandleCallback callback) {
        }
    }

    public static abstract class CrashHandleCallback {

        public Map<String, String> onCrashHandleStart(int crashType, String errorType, String errorMessage, String errorStack) {
            return null;
        }

        public byte[] onCrashHandleStart2GetExtraDatas(int crashType, String errorType, String errorMessage, String errorStack) {
            return null;
        }
    }
}
