/*
 * Stand-in for the closed share SDK (com.webank.share): shares the page's link (weixin_share params url, title,
 * desc, scene "timeline" or a chat) to WeChat through the WeChat open SDK.
 */
package com.webank.share;

import android.app.Application;
import android.content.Context;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONObject;

public class WebankShareSDK {

    private static Context context;
    private static IWXAPI api;

    public static void init(Application app, IWXAPI wxApi) {
        context = app;
        api = wxApi;
    }

    public static void init(Application app, String wxAppId) {
        IWXAPI wxApi = WXAPIFactory.createWXAPI(app, wxAppId, true);
        wxApi.registerApp(wxAppId);
        init(app, wxApi);
    }

    public static void shareToWeixin(JSONObject params) {
        if (api == null) {
            return;
        }
        if (!api.isWXAppInstalled()) {
            Toast.makeText(context, "请先安装微信", Toast.LENGTH_SHORT).show();
            return;
        }
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = params.optString("url");
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = params.optString("title");
        msg.description = params.optString("desc");

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = "webpage" + System.currentTimeMillis();
        req.message = msg;
        req.scene = "timeline".equals(params.optString("scene"))
                ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        api.sendReq(req);
    }
}
