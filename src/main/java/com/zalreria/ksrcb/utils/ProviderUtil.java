package com.zalreria.ksrcb.utils;

import android.content.Context;

public class ProviderUtil {

    /**
     * Must match the FileProvider authority declared in the manifest, which is the package name
     * plus ".provider".
     */
    public static String getFileProviderName(Context context) {
        return context.getPackageName() + ".provider";
    }
}
