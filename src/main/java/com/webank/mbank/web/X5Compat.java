/*
 * Reaches the X5 web view classes only through reflection, so the app runs without the X5 jar. A
 * static check records whether the X5 WebView class loads. When it does not, each method falls
 * back to 0, false, a no-X5 line or no action.
 */
package com.webank.mbank.web;

import android.content.Context;

import com.webank.mbank.web.util.ReflectHelper;
import com.webank.mbank.web.webview.WeBridgeWebView;

/**
 * 通过反射访问X5,未集成X5 SDK时也可以正常运行
 *
 */

public class X5Compat {

    public static final String X5_WEBVIEW_CLASS = "com.tencent.smtt.sdk.WebView";

    /**
     * Result of the class lookup below; every method reads it.
     */
    public static boolean x5Available;

    static {
        x5Available = false;
        try {
            Class.forName(X5_WEBVIEW_CLASS);
            WeLog.debug("X5Compat", "存在X5 JAR包");
            x5Available = true;
        } catch (Throwable e) {
            x5Available = false;
            WeLog.debug("X5Compat", "无法找到X5 Jar包");
        }
    }

    //获取X5 SDK版本
    public static int getSdkVersion(Context context) {
        if (x5Available) {
            // Calls the static WebView.getTbsSDKVersion(context) by reflection and unboxes the
            // Integer result.
            return (Integer) ReflectHelper.onClass(X5_WEBVIEW_CLASS)
                    .callWithArgs("getTbsSDKVersion", new Object[]{context})
                    .get();
        }
        return 0;
    }

    //允许使用X5
    public static void allowX5WebView() {
        if (x5Available) {
            ReflectHelper.onClass("com.tencent.smtt.sdk.QbSdk")
                    .call("unForceSysWebView");
        }
    }

    /**
     * 将X5的信息追加到info中
     */
    public static void appendX5Info(Context context, StringBuilder info, WeBridgeWebView webView) {
        // Appends lines that each end in a newline: one when X5 is absent, three (core in use,
        // core version, SDK version) when present.
        if (!x5Available) {
            info.append("X5状态:没有X5\n");
        } else {
            info.append("X5状态: " + isX5Core(webView) + "\n");
            info.append("X5内核版本号: " + getCoreVersion(context) + "\n");
            info.append("X5 SDK版本号: " + getSdkVersion(context) + "\n");
        }
    }

    /**
     * 判断webView对象对应的是否是X5的核心
     */
    public static boolean isX5Core(WeBridgeWebView webView) {
        if (x5Available) {
            // Treated as the X5 core when getX5WebViewExtension returns non-null.
            return ReflectHelper.onObject(webView).call("getX5WebViewExtension").get() != null;
        }
        return false;
    }

    //获取X5内核版本
    public static int getCoreVersion(Context context) {
        if (x5Available)
            return (Integer) ReflectHelper.onClass(X5_WEBVIEW_CLASS)
                    .callWithArgs("getTbsCoreVersion", new Object[]{context})
                    .get();
        return 0;
    }

    /**
     * 强制使用系统的WebView,不要使用X5
     */
    public static void forceSystemWebView() {
        if (x5Available) {
            ReflectHelper.onClass("com.tencent.smtt.sdk.QbSdk")
                    .call("forceSysWebView");
        }
    }
}
