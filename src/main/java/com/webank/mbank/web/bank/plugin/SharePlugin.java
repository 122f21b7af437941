/*
 * Forwards the page's share action to the share SDK.
 */
package com.webank.mbank.web.bank.plugin;

import com.webank.mbank.web.webview.NativeJsActionPlugin;
import com.webank.mbank.web.webview.WeBridge;
import com.webank.share.WebankShareSDK;

import org.json.JSONObject;

public class SharePlugin extends NativeJsActionPlugin {

    public SharePlugin(WeBridge bridge) {
        super(bridge);
    }

    @Override
    public boolean onAction(String action, JSONObject params) {
        // Only "weixin_share" is handled, with params passed through unchanged; every other action
        // returns false for the next handler.
        if ("weixin_share".equals(action)) {
            WebankShareSDK.shareToWeixin(params);
            return true;
        }
        return false;
    }
}
