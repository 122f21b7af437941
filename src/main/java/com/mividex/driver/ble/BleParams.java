/*
 * Write type and delay each have a default, an override, and a flag that records whether the
 * override was set; the getters return the override once its flag is up. fetchConfig combines the
 * steps: it refreshes the defaults through detectModel and copies the effective and default values
 * out through arrays. The other fields are plain settings that keep their last value, starting
 * from the values in the static block.
 */
package com.mividex.driver.ble;

import android.os.Build;

import com.mividex.driver.util.Logger;

/**
 * Process-wide static BLE tuning. detectModel picks per-model defaults, and the set* methods
 * override them for the whole process.
 */
public final class BleParams {
    private static int defaultDelay;
    private static boolean defaultWriteType;
    private static String hwModel;

    /**
     * Read only when delayOverridden is set.
     */
    private static int overrideDelay;
    private static boolean overrideWriteType;
    private static String osVersion;
    private static String manufacturer;
    /**
     * Set to true by detectModel for any listed model and never set back to false in this class,
     * so once a model has matched, the flag stays true for the rest of the process.
     */
    private static boolean needsWorkaround;
    private static int mtuSize;
    private static int retryCount;
    private static int packetSize;
    private static int readDelay;
    private static int connectTimeout;
    private static int idleTime;
    /**
     * Stored without any check; getMtuSize returns 0 until this is called.
     */
    public static void setMtuSize(int size) {
        mtuSize = size;
    }
    /**
     * Also raises the flag, so from then on getWriteType returns this value instead of the model
     * default.
     */
    public static void setWriteTypeOverride(boolean flag) {
        overrideWriteType = flag;
        writeTypeOverridden = true;
    }
    /**
     * Sets both overrides at once. After any override, getWriteType and getDelay ignore the
     * detected default, and nothing in this class clears the override again.
     */
    public static void setWriteTypeAndDelay(boolean writeType, int delay) {
        delayOverridden = true;
        writeTypeOverridden = true;
        overrideDelay = delay;
        overrideWriteType = writeType;
    }
    /**
     * Each array receives one value at index 0, so every array needs length of at least 1.
     * detectModel runs first so the defaults match the current device.
     */
    public static void fetchConfig(boolean[] writeTypeBuf, int[] delayBuf, boolean[] defaultWriteTypeBuf, int[] defaultDelayBuf, boolean[] needsWorkaroundBuf) {
        detectModel();
        // Effective values, overrides included; the last three arrays receive the detected
        // defaults and the workaround flag whether or not an override exists.
        writeTypeBuf[0] = getWriteType();
        delayBuf[0] = getDelay();
        defaultWriteTypeBuf[0] = defaultWriteType;
        defaultDelayBuf[0] = defaultDelay;
        needsWorkaroundBuf[0] = needsWorkaround;
    }

    static {
        // Starting values. readDelay, connectTimeout and idleTime have no setter in this class, so
        // they keep 0, 700 and 0.
        defaultDelay = 0;
        defaultWriteType = false;
        overrideDelay = 0;
        overrideWriteType = false;
        mtuSize = 0;
        retryCount = 6;
        packetSize = 16;
        readDelay = 0;
        connectTimeout = 700;
        idleTime = 0;
        // The empty strings make the first detectModel call read the Build values.
        hwModel = "";
        osVersion = "";
        manufacturer = "";
    }

    /**
     * These are declared after the static block but still start false, because initializers run in
     * textual order.
     */
    private static boolean writeTypeOverridden = false;
    private static boolean delayOverridden = false;

    /**
     * The override wins once it has been set, even when it was set to false.
     */
    public static boolean getWriteType() {
        if(writeTypeOverridden) {
            return overrideWriteType;
        }
        return defaultWriteType;
    }

    /**
     * Same precedence as getWriteType: once setDelayOverride or setWriteTypeAndDelay has run, the
     * override wins, even an override of 0.
     */
    public static int getDelay() {
        if(delayOverridden) {
            return overrideDelay;
        }
        return defaultDelay;
    }

    /**
     * Any write-type override is left as it is.
     */
    public static void setDelayOverride(int delayOverride) {
        BleParams.delayOverridden = true;
        BleParams.overrideDelay = delayOverride;
    }
    public static int getMtuSize() {
        return mtuSize;
    }
    public static void setRetryCount(int i) {
        retryCount = i;
    }
    // Picks per-model defaults for the write type and the write delay.
    public static void detectModel() {
        // Build values are read only while the cached string is null or empty, so an earlier value
        // is kept.
        if(hwModel == null || hwModel.isEmpty()) {
            hwModel = Build.MODEL;
        }
        if(osVersion == null || osVersion.isEmpty()) {
            osVersion = Build.VERSION.RELEASE;
        }
        if(manufacturer == null || manufacturer.isEmpty()) {
            manufacturer = Build.MANUFACTURER;
        }
        // Write type and delay are reset on every call before the model is matched.
        defaultWriteType = false;
        defaultDelay = 0;
        // A match in this group ends with defaultWriteType true and defaultDelay 0, while a match
        // in the delay group below ends with false and 5; no name appears in both groups.
        if(hwModel != null && hwModel.equals("OPPO R9 Plustm A")) {
            defaultWriteType = true;
            needsWorkaround = true;
        }
        if(hwModel != null && hwModel.equals("SM-A9000")) {
            defaultWriteType = true;
            needsWorkaround = true;
        }
        if (hwModel != null && hwModel.equals("Redmi Note 3")) {
            defaultWriteType = true;
            needsWorkaround = true;
        }
        // The delay matches below ignore case. The write-type matches above are exact. Both groups
        // set needsWorkaround.
        if(hwModel != null && hwModel.equalsIgnoreCase("OPPO A33M")) {
            defaultDelay = 5;
            needsWorkaround = true;
        }
        if (hwModel != null && hwModel.equalsIgnoreCase("KIW-AL10")) {
            defaultDelay = 5;
            needsWorkaround = true;
        }
        if (hwModel != null && hwModel.equalsIgnoreCase("ATH-AL00H")) {
            defaultDelay = 5;
            needsWorkaround = true;
        }
        if (hwModel != null && hwModel.equalsIgnoreCase("MI MAX")) {
            defaultDelay = 5;
            needsWorkaround = true;
        }
        // Logs only the detected defaults, not the overrides or the workaround flag.
        Logger.info("BleConfig", "mHwModel: " + hwModel + "Write type" + defaultWriteType + " delay " + defaultDelay);
    }
    public static void setPacketSize(int i) {
        packetSize = i;
    }
    public static int getRetryCount() {
        return retryCount;
    }
    public static int getPacketSize() {
        return packetSize;
    }
    public static int getReadDelay() {
        return readDelay;
    }
    public static int getConnectTimeout() {
        return connectTimeout;
    }
    public static int getIdleTime() {
        return idleTime;
    }
}
