/*
 * When the crash reporter starts handling a crash, gathers extra key-value data from every
 * provider registered on its ConfigSdk and returns it merged into one map; it attaches no binary
 * extra data.
 */
package com.webank.mbank.sdk;

import android.util.Log;

import com.tencent.bugly.wemarket.crashreport.CrashReport;

import java.util.HashMap;
import java.util.Map;

class BuglyCrashCallback extends CrashReport.CrashHandleCallback {
    final ConfigSdk owner;

    BuglyCrashCallback(ConfigSdk configSdk) {
        this.owner = configSdk;
    }

    @Override
    public synchronized Map<String, String> onCrashHandleStart(int crashType,
                                                               String errorType, String errorMessage, String errorStack) {
        Log.d(owner.TAG9, "onCrashHandleStart:crashType" + crashType + ",errorType:" + errorType + ",errorMessage:" + errorMessage);
        Map<String, String> result = new HashMap();
        // 发生异常的时候，所有登记了的 callback 都执行。
        for (ConfigSdk.ExtraDataProvider provider : owner.callbacks.keySet()) {
            Map<String, String> extraMessage = provider.getExtraData();
            if (extraMessage != null) {
                result.putAll(extraMessage);
            }
        }
        return result;
    }

    @Override
    public synchronized byte[] onCrashHandleStart2GetExtraDatas(int crashType,
                                                                String errorType, String errorMessage, String errorStack) {
        // Returning null attaches no binary extra data to the crash.
        return null;
    }
}
