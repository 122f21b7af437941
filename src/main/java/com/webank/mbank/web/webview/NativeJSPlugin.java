/*
 * Three hooks: setup, per-message handling, and teardown.
 */
package com.webank.mbank.web.webview;

/**
 * A native handler of bridge messages. getMessageFromJS returns true when it consumed the message.
 */
public interface NativeJSPlugin {

    void init();

    boolean getMessageFromJS(String msg);

    void release();
}
