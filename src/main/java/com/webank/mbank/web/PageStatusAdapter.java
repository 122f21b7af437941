/*
 * Listeners can extend this class and override only the page status events they need; other events
 * are ignored.
 */
package com.webank.mbank.web;

import com.webank.mbank.web.webview.PageStatusListener;

/**
 * PageStatusListener的空实现
 */

public class PageStatusAdapter implements PageStatusListener {

    @Override
    public void onProcessChanged(int progress) {

    }

    @Override
    public void onPageStart(String url) {

    }

    @Override
    public void onReceivedError(int errorCode, String description, String failingUrl) {

    }

    @Override
    public void onPageFinish(String url) {

    }

}
