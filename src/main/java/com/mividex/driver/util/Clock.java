/*
 * Returns milliseconds since boot, counting deep sleep, from the Android clock.
 */
package com.mividex.driver.util;

import android.os.SystemClock;

public class Clock {
    public static long elapsedRealtime() {
        return SystemClock.elapsedRealtime();
    }
}
