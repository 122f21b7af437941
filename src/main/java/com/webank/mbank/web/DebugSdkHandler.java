/*
 * Switches the SDK server URL between a plain web-wepower path and one that carries the app id,
 * but only when isTestEnvironment allows it. The choice is saved in the private DebugSdk
 * preferences so that restoreDebugSdkState can load it again on a later start.
 */
package com.webank.mbank.web;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

public class DebugSdkHandler {

    /**
     * Current toggle state; toggleDebugSdk flips it and restoreDebugSdkState reloads it from the
     * modeUrlHasAppId preference.
     */
    static boolean debugEnabled = false;

    public static void toggleDebugSdk(Context context) {
        if (isTestEnvironment()) {//只在SIT环境中进行
            debugEnabled = !debugEnabled;
            DebugSdkHandler.getPrefs(context).edit().putBoolean("modeUrlHasAppId", debugEnabled).commit();
            WeSDK weSDK = WeSDK.getInstance();
            Log.d("DebugSdkHandler", "current appId:" + weSDK.appId);
            Log.d("DebugSdkHandler", "current appUrl:" + weSDK.serverUrl);

            if (debugEnabled) {
                // Example: with appId abc, host/web-wepower/x becomes host/web-wepower-abc/x; an
                // empty appId leaves web-wepower/ unchanged.
                weSDK.serverUrl = weSDK.serverUrl.replaceAll("(web-wepower)-?.*?/", "$1" + (TextUtils.isEmpty(weSDK.appId) ? "" : "-" + weSDK.appId) + "/");
            } else {
                // Removes any suffix again, so web-wepower-abc/ becomes web-wepower/.
                weSDK.serverUrl = weSDK.serverUrl.replaceAll("(web-wepower)-?.*?/", "web-wepower/");
            }

            Toast.makeText(context, "切换测试SDK版本成功,现在请退出SDK重新进入,当前url:" + weSDK.serverUrl, Toast.LENGTH_SHORT).show();
        }
    }

    private static boolean isTestEnvironment() {
        return "sit".equals("pro");
    }

    public static void restoreDebugSdkState(Context context) {
        if (isTestEnvironment()) {//只在SIT环境中进行
            debugEnabled = getPrefs(context).getBoolean("modeUrlHasAppId", false);
        }
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("DebugSdk", Context.MODE_PRIVATE);
    }

}
