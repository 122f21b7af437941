/*
 * Forwards every error given to this Logger delegate to Bugly's crash reporting as a caught
 * exception.
 */
package com.webank.mbank.web;

import com.tencent.bugly.wemarket.crashreport.CrashReport;

class CrashReporter extends Logger.LogDelegate {

    final WeSDK sdk;

    CrashReporter(WeSDK weSDK) {
        this.sdk = weSDK;
    }

    @Override
    public void onError(Throwable e) {
        //上报信息给bugly
        CrashReport.postCatchedException(e);
    }
}
