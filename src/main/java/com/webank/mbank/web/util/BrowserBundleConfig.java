/*
 * Reads a browser page's setup from an Android Bundle and applies it to a WeWebComponent.
 * initialize stores the component and its bridge, then reads the config class, app URI and debug
 * flag. Only when the URI is non-empty does it reset logging for non-debug runs and instantiate
 * the PageListener class, which then receives onPageEvent with the browser. The return value tells
 * the caller whether a usable URI was found.
 */
package com.webank.mbank.web.util;

import android.os.Bundle;
import android.text.TextUtils;

import com.webank.mbank.web.PageListener;
import com.webank.mbank.web.WeLog;
import com.webank.mbank.web.WeWebComponent;
import com.webank.mbank.web.webview.WeBridgeWebView;

import java.lang.reflect.Constructor;

/**
 *
 * 浏览器配置加载。
 */

public class BrowserBundleConfig {

    public static final String KEY_CONFIG = "KEY_CONFIG";
    public static final String KEY_APP_URI = "KEY_APP_URI";
    public static final String KEY_DEBUG = "KEY_DEBUG";
    private Class<? extends PageListener> configClass;

    private String appUri;

    private WeWebComponent browser;
    private PageListener config;
    private WeBridgeWebView webView;

    private boolean debug;

    private boolean readBundle(Bundle bundle) {
        boolean result;
        // A null bundle returns false without touching the fields. KEY_CONFIG must hold a Class or
        // be absent, because any other serializable makes the cast throw ClassCastException out of
        // initialize; an absent key gives null and skips instantiation.
        if(bundle == null) {
            result = false;
        }
        else {
            //获取Class
            this.configClass = (Class<? extends PageListener>) bundle.getSerializable(KEY_CONFIG);
            this.appUri = bundle.getString(KEY_APP_URI);
            this.debug = bundle.getBoolean(KEY_DEBUG);

            result =  hasAppUri();
        }
        return result;
    }

    private void instantiateConfig() {
        if(configClass != null) {
            try {
                // getConstructor needs a public no-argument constructor. A missing one, or a class
                // that does not implement PageListener, ends in an exception that is only logged
                // and leaves config as it was.
                Constructor<? extends PageListener> jsActionProcessorConstructor
                        = configClass.getConstructor();
                if(jsActionProcessorConstructor != null) {
                    config = jsActionProcessorConstructor.newInstance();
                }
            } catch (Exception e) {
                e.printStackTrace();
                WeLog.error("BrowserUtils", "实例化配置出错:" + e.getMessage());
            }
        }

        if(config != null) {
            config.onPageEvent(browser);
        }
    }

    private void afterConfig() {
    }

    private boolean hasAppUri() {
        return !TextUtils.isEmpty(appUri);
    }

    public String getAppUri() {
        return appUri;
    }

    public boolean initialize(WeWebComponent browser, Bundle bundle) {
        if(browser == null) {
            throw new IllegalArgumentException("browser cannot be null.");
        }

        this.browser = browser;
        this.webView = (WeBridgeWebView) browser.getBridge();

        boolean hasAppUri = readBundle(bundle);
        if(!hasAppUri) {
            WeLog.warn("BrowserUtils", "config(WeBridge) from bundle(Bundle) is invalid!");
        }
        else {

            if(!debug) {
                WeLog.resetLogLevel();
            }

            instantiateConfig();
            afterConfig();
        }
        return hasAppUri;
    }

    public boolean isDebug() {
        return debug;
    }
}
