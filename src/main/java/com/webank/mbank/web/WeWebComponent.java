package com.webank.mbank.web;

/**
 * WeWeb SDK 接口,可以利用该接口向js和Java之间传递信息,可以利用该接口控制WeWeb容器的行为
 *
 */
public interface WeWebComponent extends BrowserHost, BrowserController, ExtraDataProvider, BridgeProvider, PageUiController {

}
