/*
 * Shares url as a web page card to WeChat Moments. It creates and registers the API, builds a
 * WXMediaMessage with title and content, attaches a 150x150 thumbnail made from the launcher icon
 * and sends the request. It matches the URLEvent path of ShareToWeChatRunnable except for the
 * target scene.
 */
package com.zalreria.cordova.plugin;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.yitong.ksrcb.mbank.android.R;

class ShareWebpageRunnable implements Runnable {

    /**
     * Use the top level class this ($this)
     */
    final CCNativeUI nativeUI;
    final String url;
    final String title;
    final String content;

    ShareWebpageRunnable(CCNativeUI nativeUI, String url, String title, String content) {
        this.nativeUI = nativeUI;
        this.url = url;
        this.title = title;
        this.content = content;
    }

    @Override
    public void run() {
        IWXAPI api = WXAPIFactory.createWXAPI(nativeUI.cordova.getActivity(), "YOUR_WECHAT_APP_ID", false);
        api.registerApp("YOUR_WECHAT_APP_ID");

        WXWebpageObject webpageObject = new WXWebpageObject();
        webpageObject.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webpageObject);
        msg.title = title;
        msg.description = content;
        Bitmap bitmapLogo = BitmapFactory.decodeResource(nativeUI.cordova.getActivity().getResources(), R.drawable.ic_launcher);
        Bitmap thumb = Bitmap.createScaledBitmap(bitmapLogo, 150, 150, true);
        // Recycling happens only after the scaled copy exists, and the original is not read again.
        bitmapLogo.recycle();
        msg.thumbData = nativeUI.bmpToByteArray(thumb, true);


        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = nativeUI.buildTransaction("webpage");
        req.message = msg;
        // WXSceneTimeline posts to Moments instead of a single chat.
        req.scene = SendMessageToWX.Req.WXSceneTimeline;

        api.sendReq(req);
    }
}
