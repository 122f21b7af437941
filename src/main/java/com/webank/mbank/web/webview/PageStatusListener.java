/*
 * Covers the start, finish, progress and error of a load; the url arguments name the page each
 * event belongs to.
 */
package com.webank.mbank.web.webview;

/**
 * Page load callbacks.
 */
public interface PageStatusListener {

    void onPageStart(String url);

    void onPageFinish(String url);

    void onProcessChanged(int newProgress);

    void onReceivedError(int errorCode, String description, String failingUrl);
}
