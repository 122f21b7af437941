/*
 * Process-wide image compression settings, held in static fields that NativeCompressPlugin
 * overwrites from page actions and other code reads through the getters.
 */
package com.webank.mbank.web.bank.plugin;

public class CompressConfig {

    /**
     * Default 800 KB.
     */
    protected static int minFileSize = 800 * 1024;

    /**
     * Default 30 MB.
     */
    protected static int maxFileSize = 30 * 1024 * 1024;

    /**
     * Default 512 KB.
     */
    protected static int maxCompressSize = 512 * 1024;

    protected static boolean useNativeCompress = true;

    public static boolean isUseNativeCompress() {
        return useNativeCompress;
    }

    public static int getMaxCompressSize() {
        return maxCompressSize;
    }


    public static int getMinFileSize() {
        return minFileSize;
    }

    public static int getMaxFileSize() {
        return maxFileSize;
    }
}
