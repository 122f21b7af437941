package com.zalreria.ksrcb.utils;

import android.content.Context;

import com.zalreria.ksrcb.entity.AdPreference;
import com.zalreria.venus.utils.JSONUtils;

import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;
import org.xutils.http.RequestParams;

/**
 * Requests whose answers are only stored, for a later start of the app.
 */
public class AsyncHttpPostUtils {

    /**
     * Asks the server for the startup ad and stores it in AdPreference (picture url, page opened on
     * a tap, seconds shown); an answer without an ad stores empty values.
     */
    public static void getImageUrl(Context context, String requestURL) {
        RequestParams params = HttpPostUtils.setHttpHeader(new RequestParams(requestURL));
        params.setConnectTimeout(60000);
        HttpPostUtils.doHttpPostCommon(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                if (!"000000".equals(JSONUtils.getString(result, "_Return", ""))) {
                    LogUtil.w("startup ad refused: " + result);
                    return;
                }
                String adPage = JSONUtils.getString(result, "result", "");
                AdPreference.getInstance().setStartupAdPage(JSONUtils.getString(adPage, "PicUrl", ""),
                        JSONUtils.getString(adPage, "RelatedUrl", ""),
                        JSONUtils.getInt(adPage, "DisplaySecond", 0));
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                LogUtil.w("startup ad: " + ex.getMessage());
            }

            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });
    }
}
