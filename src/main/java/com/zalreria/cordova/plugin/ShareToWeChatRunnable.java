/*
 * Shares either an image or a web page to a WeChat chat, chosen by event. "IMGEvent" decodes
 * baseImage from Base64 into a bitmap and sends it. "URLEvent" sends url as a web page card with
 * the launcher icon as its thumbnail. Any other event sends nothing. Both paths set title and
 * content and attach a 150x150 thumbnail.
 */
package com.zalreria.cordova.plugin;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.yitong.ksrcb.mbank.android.R;

class ShareToWeChatRunnable implements Runnable {

    /**
     * Use the top level class this ($this)
     */
    final CCNativeUI nativeUI;
    final String event;
    final String baseImage;
    final String title;
    final String content;
    final String url;

    ShareToWeChatRunnable(CCNativeUI nativeUI, String event, String baseImage, String title, String content, String url) {
        this.nativeUI = nativeUI;
        this.event = event;
        this.baseImage = baseImage;
        this.title = title;
        this.content = content;
        this.url = url;
    }

    @Override
    public void run() {
        // The API object is created and registered with the same app id string before any request
        // is sent.
        IWXAPI api = WXAPIFactory.createWXAPI(nativeUI.cordova.getActivity(), "YOUR_WECHAT_APP_ID", false);
        api.registerApp("YOUR_WECHAT_APP_ID");

        // event must be non-null, since equals is called on it.
        if(event.equals("IMGEvent")) {
            // Line breaks are removed and everything from the first '=' on is dropped, e.g.
            // "ab\ncd==" becomes "abcd", which is then decoded without padding.
            String baseStr = baseImage.replaceAll("\\r|\\n", "");
            String[] base64Str = baseStr.split("=");
            byte[] data;
            try {
                data = Base64.decode(base64Str[0], Base64.NO_PADDING);
            } catch (RuntimeException e) {
                return;
            }
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            // decodeByteArray returns null when the bytes are not a readable image, so nothing is
            // sent.
            if (bitmap == null) {
                return;
            }

            WXImageObject imageObject = new WXImageObject(bitmap);

            WXMediaMessage msg = new WXMediaMessage();
            msg.mediaObject = imageObject;
            msg.title = title;
            msg.description = content;
            // The thumbnail is scaled before recycle, since a recycled bitmap can no longer be
            // read.
            Bitmap thumb = Bitmap.createScaledBitmap(bitmap, 150, 150, true);
            bitmap.recycle();
            msg.thumbData = nativeUI.bmpToByteArray(thumb, true);

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = nativeUI.buildTransaction("img");
            req.message = msg;
            // WXSceneSession sends to a chat conversation rather than to Moments.
            req.scene = SendMessageToWX.Req.WXSceneSession;

            api.sendReq(req);
        } else if(event.equals("URLEvent")) {
            WXWebpageObject webpageObject = new WXWebpageObject();
            webpageObject.webpageUrl = url;
            WXMediaMessage msg = new WXMediaMessage(webpageObject);
            msg.title = title;
            msg.description = content;
            // The launcher icon stands in as the thumbnail, and it too is recycled only after the
            // scaled copy exists.
            Bitmap bitmapLogo = BitmapFactory.decodeResource(nativeUI.cordova.getActivity().getResources(), R.drawable.ic_launcher);
            Bitmap thumb = Bitmap.createScaledBitmap(bitmapLogo, 150, 150, true);
            bitmapLogo.recycle();
            msg.thumbData = nativeUI.bmpToByteArray(thumb, true);

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = nativeUI.buildTransaction("webpage");
            req.message = msg;
            req.scene = SendMessageToWX.Req.WXSceneSession;

            api.sendReq(req);
        }
    }
}
