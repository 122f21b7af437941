/*
 * Stand-in for the closed Tencent X5 SDK's WebViewClient: the system WebView's callbacks are
 * handed on to X5's callback forms (which take X5's WebView), whose defaults do nothing.
 */
package com.tencent.smtt.sdk;

import android.graphics.Bitmap;

import com.tencent.smtt.export.external.interfaces.HttpAuthHandler;

public class WebViewClient extends android.webkit.WebViewClient {

    public void onLoadResource(WebView webView, String url) {
    }

    public void onReceivedHttpAuthRequest(WebView webView, HttpAuthHandler handler, String host, String realm) {
    }

    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        return false;
    }

    public void onPageStarted(WebView webView, String url, Bitmap favicon) {
    }

    public void onPageFinished(WebView webView, String url) {
    }

    public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
    }

    @Override
    public void onLoadResource(android.webkit.WebView view, String url) {
        onLoadResource((WebView) view, url);
    }

    @Override
    public void onReceivedHttpAuthRequest(android.webkit.WebView view, final android.webkit.HttpAuthHandler handler, String host, String realm) {
        // Android's default for this callback cancels the request; this override calls the X5 form
        // instead, whose default is empty, so the request stays unanswered unless a subclass calls
        // proceed, the wrapper's only method.
        onReceivedHttpAuthRequest((WebView) view, new HttpAuthHandler() {
            @Override
            public void proceed(String username, String password) {
                handler.proceed(username, password);
            }
        }, host, realm);
    }

    @Override
    public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
        return shouldOverrideUrlLoading((WebView) view, url);
    }

    @Override
    public void onPageStarted(android.webkit.WebView view, String url, Bitmap favicon) {
        onPageStarted((WebView) view, url, favicon);
    }

    @Override
    public void onPageFinished(android.webkit.WebView view, String url) {
        onPageFinished((WebView) view, url);
    }

    @Override
    public void onReceivedError(android.webkit.WebView view, int errorCode, String description, String failingUrl) {
        onReceivedError((WebView) view, errorCode, description, failingUrl);
    }
}
