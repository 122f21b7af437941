/*
 * Top-level JavaScript action plugin for the bank web component. It owns a PasswordPlugin and a
 * SharePlugin built on the same component bridge and passes each action to them in turn. init and
 * release only write log lines.
 */
package com.webank.mbank.web.bank.plugin;

import com.webank.mbank.web.WeLog;
import com.webank.mbank.web.WeWebComponent;
import com.webank.mbank.web.webview.NativeJsActionPlugin;

import org.json.JSONObject;

public class BankPlugin extends NativeJsActionPlugin {


    private SharePlugin sharePlugin;
    private PasswordPlugin passwordPlugin;

    public BankPlugin(WeWebComponent weComponent) {
        super(weComponent.getBridge());
        sharePlugin = new SharePlugin(weComponent.getBridge());
        passwordPlugin = new PasswordPlugin(weComponent);
    }

    @Override
    public void init() {
        WeLog.debug("BankPlugin", "init plugin.");
    }

    @Override
    public boolean onAction(String action, JSONObject params) {
        // The password plugin sees each action first; the share plugin is asked only when the
        // password plugin returns false.
        return passwordPlugin.onAction(action, params) || sharePlugin.onAction(action, params);
    }

    @Override
    public void release() {
        WeLog.debug("BankPlugin", "release plugin.");
    }
}
