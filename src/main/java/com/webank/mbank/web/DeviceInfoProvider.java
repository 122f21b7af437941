/*
 * Supplies ConfigSdk with extra device data: the IMEI, the X5 SDK and core versions read from the
 * X5 WebView class, and the status text held in X5Status.
 */
package com.webank.mbank.web;

import android.content.Context;

import com.tencent.smtt.sdk.WebView;
import com.webank.mbank.sdk.ConfigSdk;
import com.webank.mbank.web.util.DeviceInfo;

import java.util.LinkedHashMap;
import java.util.Map;

class DeviceInfoProvider extends ConfigSdk.ExtraDataProvider {

    final Context context;
    final WeSDK sdk;

    DeviceInfoProvider(WeSDK weSDK, Context context) {
        this.sdk = weSDK;
        this.context = context;
    }

    @Override
    public Map<String, String> getExtraData() {
        //收集设备和X5的基本信息
        final Map<String, String> extraData = new LinkedHashMap<>();
        // LinkedHashMap keeps these four entries in insertion order for whoever reads them.
        extraData.put("imei", DeviceInfo.getImei(context));
        extraData.put("x5 sdk version", "" + WebView.getTbsSDKVersion(context));
        extraData.put("x5 version", "" + WebView.getTbsCoreVersion(context));
        extraData.put("x5 status", X5Status.getStatus());
        return extraData;
    }

}
