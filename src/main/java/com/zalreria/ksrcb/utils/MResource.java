package com.zalreria.ksrcb.utils;

import android.content.Context;

/**
 * Looks up a resource id by its type and name in the app's package.
 */
public class MResource {

    public static int getIdByName(Context context, String className, String name) {
        return context.getResources().getIdentifier(name, className, context.getPackageName());
    }
}
