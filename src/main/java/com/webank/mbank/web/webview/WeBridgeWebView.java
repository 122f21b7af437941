/*
 * Sets up the bridge view: construction records the engine's default user agent and installs a
 * view client and a chrome client that both call back into this view. Messages the view client
 * hands to onPlugin are offered to the plugins in registration order, and answers leave through
 * sendMsgToJs. Progress and file-chooser requests from the chrome client reach the app through the
 * two optional listeners, with one file callback held until onFileChooseFinish. destroy releases
 * every plugin before the engine is torn down.
 */
package com.webank.mbank.web.webview;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.ValueCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Web view with the JS bridge: bridge:// messages from the page go to the registered plugins in
 * order until one consumes them; messages to the page call its notifyCallback.
 */
public class WeBridgeWebView extends WeWebView implements WeBridge, WePage {

    /**
     * Registration order is priority order: onPlugin stops at the first plugin that returns true.
     */
    private List<NativeJSPlugin> plugins = new ArrayList<>();
    private PageStatusListener pageStatusListener;
    private OpenFileListener fileChoseListener;
    private ValueCallback<Uri[]> filePathCallback;
    private String defaultUserAgent;

    public WeBridgeWebView(Context context) {
        super(context);
        init();
    }

    public WeBridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Read before any tail is added, so setUserAgentTail always builds on the engine's own
        // value.
        defaultUserAgent = getSettings().getUserAgentString();
        setWeWebViewClient(new WeWebViewClient(this));
        setWebChromeClient(new WeChromeClient(this));
    }

    public void registerPlugin(NativeJSPlugin plugin) {
        // The plugin is initialized before it can see any message.
        plugin.init();
        plugins.add(plugin);
    }

    public void setPageStatusListener(PageStatusListener listener) {
        this.pageStatusListener = listener;
    }

    public void setFileChoseListener(OpenFileListener listener) {
        this.fileChoseListener = listener;
    }

    public void setWeWebViewClient(WeWebViewClient client) {
        setWebViewClient(client);
    }

    public void setUserAgentTail(String tail) {
        // Replaces rather than appends: a default "UA" with tail "A" gives "UA A", and a later
        // tail "B" gives "UA B", not "UA A B".
        getSettings().setUserAgentString(defaultUserAgent + " " + tail);
    }

    public String getUserAgent() {
        return getSettings().getUserAgentString();
    }

    public void openDebug() {
        if (Build.VERSION.SDK_INT >= 19) {
            setWebContentsDebuggingEnabled(true);
        }
    }

    /**
     * The page's file input: the listener shows the chooser, onFileChooseFinish answers it.
     */
    boolean openFileChooser(ValueCallback<Uri[]> callback, String[] acceptTypes) {
        if (fileChoseListener == null) {
            return false;
        }
        // Only one pending callback is kept; a second request overwrites the first.
        filePathCallback = callback;
        fileChoseListener.onOpenFile(acceptTypes);
        return true;
    }

    /**
     * A null uri tells the page that no file was chosen.
     */
    public void onFileChooseFinish(Uri uri) {
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(uri == null ? null : new Uri[]{uri});
            // Cleared so the answer is delivered once; later calls do nothing until the next
            // chooser request.
            filePathCallback = null;
        }
    }

    void onProgressChanged(int newProgress) {
        if (pageStatusListener != null) {
            pageStatusListener.onProcessChanged(newProgress);
        }
    }

    @Override
    public void sendMsgToJs(String msg) {
        WeBridgeLogger.d("WeBridgeWebView", "send to h5:" + msg);
        // msg becomes the argument expression as is, so it must already be valid JavaScript such
        // as a JSON text: {"a":1} loads javascript:notifyCallback({"a":1}).
        loadUrl("javascript:notifyCallback(" + msg + ")");
    }

    @Override
    public View view() {
        return this;
    }

    @Override
    public boolean onIntercept(String url, String extra) {
        return false;
    }

    @Override
    public boolean onPlugin(String msg) {
        for (NativeJSPlugin plugin : plugins) {
            if (plugin.getMessageFromJS(msg)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onPageStatusChanged(PageStatus status) {
        WeBridgeLogger.d("WeBridgeWebView", status.toString());
        if (pageStatusListener == null) {
            return;
        }
        // Any other status value is only logged.
        if (status.status == PageStatus.STATUS_START) {
            pageStatusListener.onPageStart(status.url);
        } else if (status.status == PageStatus.STATUS_FINISH) {
            pageStatusListener.onPageFinish(status.url);
        } else if (status.status == PageStatus.STATUS_ERROR) {
            pageStatusListener.onReceivedError(status.errorCode, status.message, status.url);
        }
    }

    @Override
    public void destroy() {
        for (NativeJSPlugin plugin : plugins) {
            plugin.release();
        }
        plugins.clear();
        super.destroy();
    }
}
