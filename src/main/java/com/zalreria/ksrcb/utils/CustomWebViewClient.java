package com.zalreria.ksrcb.utils;

import android.content.Context;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.zalreria.ksrcb.base.MainApplication;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.Map;

import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.xutils.common.util.LogUtil;

/**
 * Home's web view client. A page file that the splash verified against its bundle's digest
 * (MainApplication.digestList: url, absUrl, extension) is served from that local copy; every other
 * request goes as Cordova sends it.
 */
public class CustomWebViewClient extends SystemWebViewClient {
    private Context context;

    public CustomWebViewClient(SystemWebViewEngine parentEngine) {
        super(parentEngine);
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * A file's url is its path in the bundle, with "#" after it for the html bundle and the module
     * name before it for the others; it matches a request whose path ends with "/" and that url.
     */
    @Override
    @SuppressWarnings("deprecation")
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        List<Map<String, Object>> digestList = MainApplication.getInstance().digestList;
        if (digestList != null) {
            String path = url.split("[?#]")[0];
            for (Map<String, Object> file : digestList) {
                String fileUrl = (String) file.get("url");
                String absUrl = (String) file.get("absUrl");
                if (fileUrl == null || absUrl == null) {
                    continue;
                }
                if (fileUrl.endsWith("#")) {
                    fileUrl = fileUrl.substring(0, fileUrl.length() - 1);
                }
                if (path.endsWith("/" + fileUrl)) {
                    try {
                        String mimeType = MimeTypeMap.getSingleton()
                                .getMimeTypeFromExtension((String) file.get("extension"));
                        return new WebResourceResponse(mimeType, "UTF-8", new FileInputStream(absUrl));
                    } catch (FileNotFoundException e) {
                        LogUtil.w("local file missing: " + absUrl);
                        break;
                    }
                }
            }
        }
        return super.shouldInterceptRequest(view, url);
    }
}
