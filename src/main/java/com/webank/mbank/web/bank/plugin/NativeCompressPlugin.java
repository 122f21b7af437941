/*
 * Lets the page switch native image compression on or off and set its size limits by writing the
 * static fields of CompressConfig.
 */
package com.webank.mbank.web.bank.plugin;

import com.webank.mbank.web.webview.NativeJsActionPlugin;
import com.webank.mbank.web.webview.WeBridge;

import org.json.JSONObject;

public class NativeCompressPlugin extends NativeJsActionPlugin {

    public NativeCompressPlugin(WeBridge bridge) {
        super(bridge);
    }

    @Override
    public boolean onAction(String action, JSONObject params) {
        if ("use_native_compress".equals(action)) {
            // Any key missing from params resets that setting to its default value instead of
            // keeping an earlier override.
            CompressConfig.useNativeCompress = params.optBoolean("use_native_compress", true);
            CompressConfig.maxFileSize = params.optInt("max_file_size", 30 * 1024 * 1024);
            CompressConfig.minFileSize = params.optInt("min_file_size", 800 * 1024);
            CompressConfig.maxCompressSize = params.optInt("max_compress_size", 512 * 1024);
        }
        // The method returns false even after applying the settings.
        return false;
    }

}
