package com.webank.mbank.web;

/**
 * WeWeb控制接口
 *
 */

public interface BrowserController {

    /**
     * 状态监听器用来监听页面返回事件
     */
    void setStateListener(BrowserActivity.BackPressListener stateListener);

    /**
     * Both addJsBridge overloads and the single-argument removeJsBridge are deprecated. Only
     * removeJsBridge with position is not.
     */
    @Deprecated
    void addJsBridge(BackMode bridge);

    @Deprecated
    void addJsBridge(BackMode bridge, int position);

    void setWebConfig(ActionCallback jsApi);

    void loadUrl(String url);

    void loadUrl(String url, int mode);

    void setTitleMode(int titleMode);

    @Deprecated
    void removeJsBridge(BackMode bridge);

    void removeJsBridge(BackMode bridge, int position);

    void setPageTitle(String pageTitle);

    void goBack();
}
