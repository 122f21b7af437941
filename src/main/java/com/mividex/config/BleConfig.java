/*
 * Keeps a single per-process BLE write configuration built from three sources: per-device profiles
 * in the bleConfig.xml asset, the "BleParam" SharedPreferences file, and the live values held in
 * BleParams. The constructor parses the asset into the static config and then calls applySettings.
 * applySettings first applies any profile whose model matches Build.MODEL, then pushes the stored
 * preference values into BleParams. Each public setter pushes one value into BleParams and commits
 * it under its own preference key. Each getter returns the stored key, or the current BleParams
 * value when the key is unset. toConfigBytes packs the live BleParams values into an 11-byte
 * array.
 */
package com.mividex.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.mividex.driver.ble.BleParams;
import com.mividex.support.AssetUtils;
import com.mividex.support.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Parse ble config file, and store the data could be configured
 */
public class BleConfig {
    private static final String configFileName = "bleConfig.xml";
    /**
     * phoneKey names the repeated child elements, one per device; modelKey, writeDefaultTypeKey
     * and delayKey are attributes read from each of them.
     */
    private static final String phoneKey = "phone";
    private static final String modelKey = "model";
    private static final String writeDefaultTypeKey = "write_default_type";
    private static final String delayKey = "delay";
    private static final int defaultType = 0;
    private static final int defaultDelay = 0;
    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile BleConfig instance = null;
    private final String logTag = BleConfig.class.getSimpleName();
    // values will be written to the phone shared preference.
    private boolean writeType = false;
    /**
     * writeType and sendDataDelay stay false and 0 unless a model profile matches; applySettings
     * uses them only as fallbacks for unset preference keys.
     */
    private int sendDataDelay = 0;
    private Context context = null;
    /**
     * Stays null when the asset cannot be opened, and readModelProfiles then returns null.
     */
    private static ConfigElement config = null;

    private BleConfig(Context context) {
        // The application context is kept so the singleton holds no reference to the caller's
        // Activity.
        this.context = context.getApplicationContext();

        InputStream inputStream;
        try {
            inputStream = AssetUtils.openAsset(this.context, configFileName);
            config = new ConfigElement(inputStream);
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            Logger.info(logTag, "read bleConfig file failed");
        }
        // Runs even if reading the asset failed, so stored preferences still reach BleParams.
        applySettings();
    }

    /**
     * Null or empty input returns the default; otherwise the value is trimmed and parsed, so " 20
     * " gives 20 and "abc" gives the default.
     */
    private int parseIntOrDefault(String value, int defaultValue) {
        int intValue = defaultValue;
        if (!TextUtils.isEmpty(value)) {
            try {
                intValue = Integer.parseInt(value.trim());
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return intValue;
    }

    /**
     * Only the first caller's context is used; the context passed on later calls is ignored.
     */
    public static BleConfig getInstance(Context context) {
        if (instance == null) {
            synchronized (BleConfig.class) {
                if (instance == null) {
                    instance = new BleConfig(context);
                }
            }
        }

        return instance;
    }

    private void saveWriteParams(boolean writeType, int delay) {
        // commit writes synchronously before returning; every method here shares the "BleParam"
        // preference file.
        SharedPreferences preferences = context.getSharedPreferences("BleParam", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("writeType", writeType);
        editor.putInt("sendDatadelay", delay);
        editor.commit();
    }

    public class ModelProfile {
        public String modelName;
        public boolean writeType;
        public int delay;
    }

    /**
     * Returns null when there is no config, when it has no phone children, or when the list is
     * empty, so callers only need one null check.
     */
    private List<ModelProfile> readModelProfiles() {
        List<ModelProfile> models = null;
        List<ConfigElement> modelElements = null;
        if (config != null) {
            modelElements = config.getChildren(phoneKey);
            if (modelElements != null) {
                models = new ArrayList<>(modelElements.size());
                for (ConfigElement modelElement : modelElements) {
                    ModelProfile model = new ModelProfile();
                    model.modelName = modelElement.getAttribute(modelKey);
                    String type = modelElement.getAttribute(writeDefaultTypeKey);
                    // Only the value 1 yields true; a missing, non-numeric or any other value
                    // yields false.
                    model.writeType = parseIntOrDefault(type, defaultType) == 1 ? true : false;
                    String delay = modelElement.getAttribute(delayKey);
                    model.delay = parseIntOrDefault(delay, defaultDelay);
                    models.add(model);
                }
                if (models.size() <= 0) {
                    Logger.info("there is no model in bleConfig file");
                    models = null;
                }
            }
        }
        return models;
    }

    public void applySettings() {
        // Overrides run first and save their values, so a matching model replaces any previously
        // stored writeType and delay on every call. For example, a profile with delay 30 is read
        // back as 30 below.
        applyModelOverrides();

        SharedPreferences preferences = context.getSharedPreferences("BleParam", Context.MODE_PRIVATE);
        boolean newWriteType = preferences.getBoolean("writeType", writeType);
        int newDelay = preferences.getInt("sendDatadelay", sendDataDelay);
        int serviceDiscoverDelay = preferences.getInt("discoverServiceDelay", 0);
        // The stored discoverServiceDelay, or 0 when unset, is passed to BleParams.setMtuSize.
        BleParams.setMtuSize(serviceDiscoverDelay);
        setWriteParams(newWriteType, newDelay);
    }

    /**
     * Passes the value to BleParams.setMtuSize and persists it under discoverServiceDelay;
     * getDiscoverServiceDelay reads the same key back.
     */
    public void setDiscoverServiceDelay(int delay) {
        BleParams.setMtuSize(delay);
        SharedPreferences preferences = context.getSharedPreferences("BleParam", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("discoverServiceDelay", delay);
        editor.commit();
    }

    public void setWriteType(boolean writeType) {
        BleParams.setWriteTypeOverride(writeType);
        SharedPreferences preferences = context.getSharedPreferences("BleParam", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("writeType", writeType);
        editor.commit();
    }

    /**
     * Applies both values to BleParams at once, then persists them under writeType and
     * sendDatadelay.
     */
    public void setWriteParams(boolean writeType, int delay) {
        BleParams.setWriteTypeAndDelay(writeType, delay);
        saveWriteParams(writeType, delay);
    }

    /**
     * Scans the profiles in file order and applies only the first one whose name matches
     * Build.MODEL.
     */
    public void applyModelOverrides() {
        List<ModelProfile> models = readModelProfiles();
        if (models != null) {
            boolean found = false;
            ModelProfile model = null;
            String modelName = android.os.Build.MODEL;
            for (ModelProfile tmp : models) {
                // The match ignores case; a profile with no model attribute never matches.
                if (modelName.equalsIgnoreCase(tmp.modelName)) {
                    model = tmp;
                    found = true;
                    break;
                }
            }
            if (found) {
                Logger.info("special phone: " + modelName);
                writeType = model.writeType;
                sendDataDelay = model.delay;
                setWriteParams(model.writeType, model.delay);
            }
        }
    }

    /**
     * Passes the value to BleParams.setRetryCount and stores it under MinInterval; getMinInterval
     * reads it back.
     */
    public void setMinInterval(int interval) {
        BleParams.setRetryCount(interval);
        SharedPreferences preferences = context.getSharedPreferences("BleParam", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("MinInterval", interval);
        editor.commit();
    }

    /**
     * Passes the value to BleParams.setPacketSize and stores it under MaxInterval; getMaxInterval
     * reads it back.
     */
    public void setMaxInterval(int interval) {
        BleParams.setPacketSize(interval);
        SharedPreferences preferences = context.getSharedPreferences("BleParam", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("MaxInterval", interval);
        editor.commit();
    }

    /**
     * Format:
     * 1 byte: (byte)(packetSize ? 1 : 0).
     * 4 bytes: (byte)((retryCount >>> 24) & 0xFF),
     * (byte)((retryCount >>> 16) & 0xFF),
     * (byte)((retryCount >>> 8) & 0xFF),
     * (byte)((retryCount) & 0xFF).
     * 1 byte: (byte)(writeType ? 1 : 0)
     * 4 bytes: (byte)((delay >>> 24) & 0xFF),
     * (byte)((delay >>> 16) & 0xFF),
     * (byte)((delay >>> 8) & 0xFF),
     * (byte)((delay) & 0xFF).
     * 1 byte: (byte)(mtuInitiative ? 1 : 0)
     */
    public byte[] toConfigBytes() {
        boolean[] packetSize = new boolean[1];
        int[] retryCount = new int[1];

        boolean[] writeType = new boolean[1];
        int[] delay = new int[1];

        boolean[] mtuInitiative = new boolean[1];

        // The one-element arrays act as out-parameters that fetchConfig fills.
        BleParams.fetchConfig(packetSize, retryCount, writeType, delay, mtuInitiative);

        byte[] configBytes = new byte[11];
        configBytes[0] = (byte) (packetSize[0] ? 0x1 : 0x0);

        // Big-endian layout: retryCount 300 (0x0000012C) becomes bytes 00 00 01 2C. Negative
        // values keep their two's-complement bits.
        configBytes[1] = (byte) ((retryCount[0] >>> 24) & 0xFF);
        configBytes[2] = (byte) ((retryCount[0] >>> 16) & 0xFF);
        configBytes[3] = (byte) ((retryCount[0] >>> 8) & 0xFF);
        configBytes[4] = (byte) ((retryCount[0]) & 0xFF);

        configBytes[5] = writeType[0] ? (byte) 0x1 : (byte) 0x0;

        configBytes[6] = (byte) ((delay[0] >>> 24) & 0xFF);
        configBytes[7] = (byte) ((delay[0] >>> 16) & 0xFF);
        configBytes[8] = (byte) ((delay[0] >>> 8) & 0xFF);
        configBytes[9] = (byte) ((delay[0]) & 0xFF);

        configBytes[10] = mtuInitiative[0] ? (byte) 0x1 : (byte) 0x0;

        return configBytes;
    }

    public int getDiscoverServiceDelay() {
        SharedPreferences preferences = context.getSharedPreferences("BleParam", Context.MODE_PRIVATE);
        // A stored value takes priority; when the key is unset, the live BleParams.getMtuSize
        // value is returned.
        int delay = preferences.getInt("discoverServiceDelay", BleParams.getMtuSize());

        return delay;
    }

    /**
     * Unlike setWriteParams, this changes only the delay, through BleParams.setDelayOverride, and
     * leaves the stored writeType alone.
     */
    public void setSendDataDelay(int delay) {
        BleParams.setDelayOverride(delay);
        SharedPreferences preferences = context.getSharedPreferences("BleParam", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("sendDatadelay", delay);
        editor.commit();
    }

    public int getMinInterval() {
        SharedPreferences preferences = context.getSharedPreferences("BleParam", Context.MODE_PRIVATE);
        int minInterval = preferences.getInt("MinInterval", BleParams.getRetryCount());
        return minInterval;
    }

    public int getMaxInterval() {
        SharedPreferences preferences = context.getSharedPreferences("BleParam", Context.MODE_PRIVATE);
        int maxInterval = preferences.getInt("MaxInterval", BleParams.getPacketSize());
        return maxInterval;
    }

    public boolean getWriteType() {
        SharedPreferences preferences = context.getSharedPreferences("BleParam", Context.MODE_PRIVATE);
        boolean writeType = preferences.getBoolean("writeType", BleParams.getWriteType());
        return writeType;
    }

    public int getSendDataDelay() {
        SharedPreferences preferences = context.getSharedPreferences("BleParam", Context.MODE_PRIVATE);
        int delay = preferences.getInt("sendDatadelay", BleParams.getDelay());
        return delay;
    }
}
