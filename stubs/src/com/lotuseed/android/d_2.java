/*
 * Stand-in for the closed Lotuseed analytics SDK, under the obfuscated name the app calls
 * (com.lotuseed.android.d_2): it takes the context, the app key and the option flags, and sends
 * nothing anywhere.
 */
package com.lotuseed.android;

import android.content.Context;

public class d_2 {
    /** Starts the SDK for the application. */
    public static void a(Context c) {
    }

    /** The app key. */
    public static void a(String key) {
    }

    /** Option flags. */
    public static void a(int f) {
    }
}
