/*
 * Pairs the message sink with the View that hosts the page.
 */
package com.webank.mbank.web.webview;

import android.view.View;

/**
 * The page side of the JS bridge: messages to the page, and the view the page lives in.
 */
public interface WeBridge {

    void sendMsgToJs(String msg);

    View view();
}
