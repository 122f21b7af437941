/*
 * Supplies HTTP-auth credentials from the shared ProxyCredentials instance to the base client's
 * auth handling, unless it was built with proxyEnabled false.
 */
package com.webank.mbank.web.debug;

import android.util.Pair;

import com.webank.mbank.web.webview.WePage;
import com.webank.mbank.web.webview.WeWebViewClient;

/**
 * 调试用的webviewclient
 */
public class DebugWebViewClient extends WeWebViewClient {

    private boolean proxyEnabled = true;

    public DebugWebViewClient(WePage page) {
        this(page, true);
    }

    public DebugWebViewClient(WePage page, boolean proxyEnabled) {
        super(page);
        this.proxyEnabled = proxyEnabled;
    }

    @Override
    public Pair<String, String> getProxyNamePassword() {
        // The pair is built from the singleton's current values on every call; null here, or a
        // missing username, makes the base client skip proceeding.
        return proxyEnabled ? new Pair<String, String>(ProxyCredentials.getInstance().getUsername(), ProxyCredentials.getInstance().getPassword()) : null;
    }
}
