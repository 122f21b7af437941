package com.webank.mbank.web;

/**
 * WeWeb控制接口
 *
 */

public interface BrowserController {

    /**
     * 状态监听器用来监听页面返回事件
     */
    void setBackPressListener(BrowserActivity.BackPressListener stateListener);

    /**
     * Both handleBackMode overloads and the single-argument setBackMode are deprecated. Only
     * setBackMode with position is not.
     */
    @Deprecated
    void handleBackMode(BackMode bridge);

    @Deprecated
    void handleBackMode(BackMode bridge, int position);

    void setWebConfig(ActionCallback jsApi);

    void loadUrl(String url);

    void loadUrl(String url, int mode);

    void setTitleMode(int titleMode);

    @Deprecated
    void setBackMode(BackMode bridge);

    void setBackMode(BackMode bridge, int position);

    void setPageTitle(String pageTitle);

    void goBack();
}
