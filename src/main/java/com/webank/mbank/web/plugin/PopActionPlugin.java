/*
 * Handles back-navigation actions the page sends through the bridge given to the superclass,
 * turning each recognised action name into a call on the owning WeWebComponent. onAction returns
 * true for every known action and false for anything else. set_pop_type is delegated to
 * handlePopType, which picks a BackMode from the params.
 */
package com.webank.mbank.web.plugin;

import com.webank.mbank.web.BackMode;
import com.webank.mbank.web.WeWebComponent;
import com.webank.mbank.web.webview.NativeJsActionPlugin;

import org.json.JSONObject;

/**
 * The js action for pop type(return / close)
 *
 */
public class PopActionPlugin extends NativeJsActionPlugin {
    WeWebComponent browser;

    public PopActionPlugin(WeWebComponent app) {
        super(app.getBridge());
        this.browser = app;
    }

    @Override
    public boolean onAction(String action, JSONObject params) {
        boolean handled = true;

        if("set_pop_type".equals(action)) {
            handled = handlePopType(params);
        }
        else if("hide_back_button".equals(action)) {
            // Hiding passes page 0, while showing passes -1, the same page value that set_pop_type
            // back produces when no page key is sent.
            browser.setBackMode(BackMode.HIDDEN, 0);
        }
        else if("show_back_button".equals(action)) {
            browser.setBackMode(BackMode.BACK, -1);
        }
        else if("press_back".equals(action)) {
            browser.handleBackMode(BackMode.BACK);
        }
        else if("window_close".equals(action)) {
            browser.goBack();
        }
        else if("token_expired".equals(action)) {
            browser.goBack();
        }
        else if("get_native_info".equals(action)) {
            // Replies to the page under the same action name, sending the component's extra
            // params.
            sendActionWithParams(action, browser.getExtraParams());
        }
        else if("goback".equals(action)) {
            int page = params.optInt("page", -1);
            browser.setTitleMode(page);
        }
        else {
            handled = false;
        }
        return handled;
    }

    /**
     * Returns true even for an unrecognised pop_type, which leaves the back mode unchanged; a
     * missing pop_type is treated as back.
     */
    private boolean handlePopType(JSONObject params) {
        String pop_type = params.optString("pop_type", "back");

        if (pop_type.equals("close")) {
            browser.setBackMode(BackMode.CLOSE, 0);
        }
        else if (pop_type.equals("back")) {
            int page = params.optInt("page", -1);
            browser.setBackMode(BackMode.BACK, page);
        }
        else if(pop_type.equals("hide")) {
            browser.setBackMode(BackMode.HIDDEN, 0);
        }
        else if(pop_type.equals("by_h5")) {
            browser.setBackMode(BackMode.BY_H5, 0);
        }

        return true;
    }
}
