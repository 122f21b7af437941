/*
 * Maps six page actions onto setters of the WeConfig instance fetched for the hosting activity,
 * covering X5, a debug view and hardware acceleration flags; any other action returns false as
 * unhandled.
 */
package com.webank.mbank.web.plugin;

import com.webank.mbank.web.BrowserActivity;
import com.webank.mbank.web.WeConfig;
import com.webank.mbank.web.webview.NativeJsActionPlugin;

import org.json.JSONObject;

public class X5ConfigPlugin extends NativeJsActionPlugin {
    private BrowserActivity activity;

    public X5ConfigPlugin(BrowserActivity activity) {
        super(activity.getBridge());
        this.activity = activity;
    }

    @Override
    public boolean onAction(String action, JSONObject params) {

        boolean handled = true;

        if (action.equals("close_x5")) {
            WeConfig.getInstance(activity).setX5Closed(false);
        }
        else if (action.equals("open_x5")) {
            WeConfig.getInstance(activity).enableX5();
        }
        else if (action.equals("o_d_v")) {
            WeConfig.getInstance(activity).setOpenDebugView(true);
        }
        else if (action.equals("c_d_v")) {
            WeConfig.getInstance(activity).setOpenDebugView(false);
        }
        else if (action.equals("open_hd_acc")) {
            // The flag is named for disabling, so open_hd_acc clears it and close_hd_acc sets it.
            WeConfig.getInstance(activity).setNoHardwareAcc(false);
        }
        else if (action.equals("close_hd_acc")) {
            WeConfig.getInstance(activity).setNoHardwareAcc(true);
        }
        else {
            handled = false;
        }

        return handled;
    }
}
