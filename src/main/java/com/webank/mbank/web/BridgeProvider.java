/*
 * Exposes the JavaScript bridge object and the Android context it works with.
 */
package com.webank.mbank.web;

import android.content.Context;

import com.webank.mbank.web.webview.WeBridge;

/**
 * 与js融合
 *
 */

public interface BridgeProvider {

    WeBridge getBridge();

    /**
     * 获取上下文
     */
    Context getContext();

}
