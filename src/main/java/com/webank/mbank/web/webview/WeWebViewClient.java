/*
 * Bridges X5 web view events to a WePage. Navigation requests are routed by scheme: phone links
 * open the dialer, web links go to the page's onIntercept, and links with the plugin prefix go to
 * onPlugin. Page start, finish and error become shared PageStatus objects passed to
 * onPageStatusChanged. HTTP auth is answered from getProxyNamePassword, which subclasses override.
 */
package com.webank.mbank.web.webview;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;

import com.tencent.smtt.export.external.interfaces.HttpAuthHandler;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class WeWebViewClient extends WebViewClient {
    private WePage page;
    /**
     * Prefix that marks plugin calls; setPluginProtocol can replace it, and matching is an exact,
     * case-sensitive startsWith.
     */
    private String pluginProtocol = "bridge://";

    public WeWebViewClient(WePage page) {
        this.page = page;
    }

    @Override
    public void onLoadResource(WebView webView, String url) {
        super.onLoadResource(webView, url);
        WeBridgeLogger.d("WeWebViewClient", "load resource:" + url);
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView webView, HttpAuthHandler httpAuthHandler, String host, String realm) {
        WeBridgeLogger.d("WeWebViewClient", "onReceivedHttpAuthRequest host=" + host + ",realm=" + realm);

        Pair<String, String> proxy = getProxyNamePassword();

        // With no pair or an empty username the handler is left untouched.
        if (null != proxy && !TextUtils.isEmpty(proxy.first))
            httpAuthHandler.proceed(proxy.first, proxy.second);
    }

    public Pair<String, String> getProxyNamePassword() {
        // Both values are null, so the base client never proceeds with auth.
        return new Pair<String, String>(null, null);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        boolean consumed = false;
        try {
            // Pluses are escaped first because URLDecoder turns a bare + into a space, so a+b
            // stays a+b instead of becoming a b. If decoding fails, the raw url is kept.
            url = URLDecoder.decode(url.replace("+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        WeBridgeLogger.d("WeWebViewClient", "shouldOverrideUrlLoading:url=" + url);
        // consumed stays false for any other scheme, letting the web view load it.
        if (url.startsWith("tel:")) {
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
            webView.getContext().startActivity(intent);
            consumed = true;
        } else if (url.startsWith("https://") || url.startsWith("http://")) {
            consumed = page.onIntercept(url, "");
        } else if (url.startsWith(pluginProtocol)) {
            consumed = page.onPlugin(url.substring(pluginProtocol.length()));
        }
        return consumed;
    }

    @Override
    public void onPageStarted(WebView webView, String url, Bitmap favicon) {
        super.onPageStarted(webView, url, favicon);

        WeBridgeLogger.d("WeWebViewClient", "onPageStarted");
        page.onPageStatusChanged(PageStatus.start(url));
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        super.onPageFinished(webView, url);
        WeBridgeLogger.d("WeWebViewClient", "onPageFinished");
        page.onPageStatusChanged(PageStatus.finish(url));
    }

    @Override
    public void onReceivedError(WebView webView, int code, String description, String failingUrl) {
        WeBridgeLogger.d("WeWebViewClient", "onReceivedError");
        page.onPageStatusChanged(PageStatus.error(code, failingUrl, description));
    }

    public void setPluginProtocol(String pluginProtocol) {
        this.pluginProtocol = pluginProtocol;
    }
}
