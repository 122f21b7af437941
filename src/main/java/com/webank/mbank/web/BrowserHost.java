/*
 * Gives access to the hosting activity's web view and file chooser, and registers handlers for
 * page events and page-load status, without exposing the activity itself.
 */
package com.webank.mbank.web;

import com.webank.mbank.web.webview.PageStatusListener;
import com.webank.mbank.web.webview.WeBridgeWebView;

/**
 * 活动辅助接口,可以利用该对象间接操纵活动
 */
public interface BrowserHost {

    WeBridgeWebView getWebView();

    /**
     * 设置页面事件的处理类
     */
    void setPageHandler(WebEventListener pageEventHandler);

    /**
     * 设置页面加载事件的回调
     */
    void addPageStatusListener(PageStatusListener pageListener);

    FileChooserHelper getFileChooser();

}
