/*
 * Reads attributes from an XML asset parsed into a ConfigElement tree, esconfig.xml by default or
 * a named file. Each attribute lives in a section chosen by type: 1 selects the audio child and 2
 * the bluetooth child. Each getter parses the attribute and falls back to a fixed default. load
 * and open build a new instance on every call. If the file is missing, config stays null and every
 * getter returns its default.
 */
package com.mividex.config;

import android.content.Context;
import android.text.TextUtils;

import com.mividex.support.AssetUtils;
import com.mividex.support.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class EsConfig {
    private static final String configFileName = "esconfig.xml";
    private static final String convertModeKey = "convertMode";
    private static final String authModeKey = "authMode";
    private static final String changeModeKey = "changeMode";
    private static final String clientIdKey = "clientId";
    private static final String apduModeKey = "apduMode";
    private static final String requireAuthKey = "requireAuth";
    private static final String snPatternKey = "sn-pattern";
    private static final String audioName = "audio";
    private static final String bluetoothName = "bluetooth";
    private static final String customerName = "customer";
    private static final int defaultConvertMode = 2;
    private static final int defaultAuthMode = 1;
    private static final int defaultChangeMode = 1;
    private static final int defaultClientId = 0;
    private static final int defaultApduMode = 0;
    private static final boolean defaultRequireAuth = true;
    private static final String logTag = EsConfig.class.getSimpleName();
    private ConfigElement config;
    private Context context = null;

    private EsConfig(Context context, String fileName) {
        this.context = context.getApplicationContext();
        InputStream inputStream;
        try {
            inputStream = AssetUtils.openAsset(this.context, fileName);
            config = new ConfigElement(inputStream);
            inputStream.close();
        } catch (IOException e) {
            // The exception is only logged; config stays null and the getters fall back to their
            // defaults.
            Logger.warn(logTag, "no esconfig file");
        }
    }

    /**
     * Null or empty input returns the default; text that does not parse logs a warning and also
     * returns the default.
     */
    private int parseIntOrDefault(String value, int defaultValue) {
        int intValue = defaultValue;
        if (!TextUtils.isEmpty(value)) {
            try {
                intValue = Integer.parseInt(value.trim());
            } catch (Exception e) {
                Logger.warn(logTag, e.getLocalizedMessage());
            }

        }

        return intValue;
    }

    /**
     * Each call re-reads the asset; the class-level lock only serializes construction.
     */
    public synchronized static EsConfig load(Context context) {
        return EsConfig.open(context, configFileName);
    }

    public synchronized static EsConfig open(Context context, String fileName) {
        return new EsConfig(context, fileName);
    }

    private String getTypeName(int type) {
        String typeName = null;
        // Type 1 gives audio, 2 gives bluetooth, and any other type gives null.
        switch (type) {
            case 1:
                typeName = audioName;
                break;
            case 2:
                typeName = bluetoothName;
                break;
        }

        return typeName;
    }

    public int getConvertMode(int type) {
        ConfigElement section = getSection(type);
        if (section != null) {
            // Example: convertMode="3" returns 3; a missing attribute or a missing section returns
            // 2.
            return parseIntOrDefault(section.getAttribute(convertModeKey), defaultConvertMode);
        } else {
            return defaultConvertMode;
        }
    }

    public String getSnPattern() {
        String snPattern = null;
        if (config != null) {
            ConfigElement snPatternElement = config.getChild(snPatternKey);
            if (snPatternElement != null) {
                // Returns the element's text unchanged; null when config or the sn-pattern child
                // is absent.
                snPattern = snPatternElement.getText();
            }
        }

        return snPattern;
    }

    public int getAuthMode(int type) {
        ConfigElement section = getSection(type);
        if (section != null) {
            return parseIntOrDefault(section.getAttribute(authModeKey), defaultAuthMode);
        } else {
            return defaultAuthMode;
        }
    }

    public boolean isRequireAuth() {
        boolean requireAuth = defaultRequireAuth;
        if (config != null) {
            // the bluetooth section carries the requireAuth attribute
            ConfigElement section = getSection(2);
            if (section != null) {
                String requireAuthString = section.getAttribute(requireAuthKey);
                if (requireAuthString != null) {
                    // Boolean.valueOf returns true only for "true", ignoring case, so "yes" gives
                    // false; a missing attribute keeps the default true.
                    requireAuth = Boolean.valueOf(requireAuthString);
                }
            }
        }
        return requireAuth;
    }

    public int getChangeMode(int type) {
        ConfigElement section = getSection(type);
        if (section != null) {
            return parseIntOrDefault(section.getAttribute(changeModeKey), defaultChangeMode);
        } else {
            return defaultChangeMode;
        }
    }

    public int getClientId(int type) {
        ConfigElement section = getSection(type);
        if (section != null) {
            return parseIntOrDefault(section.getAttribute(clientIdKey), defaultClientId);
        } else {
            return defaultClientId;
        }
    }

    public int getApduMode(int type) {
        ConfigElement section = getSection(type);
        if (section != null) {
            return parseIntOrDefault(section.getAttribute(apduModeKey), defaultApduMode);
        } else {
            return defaultApduMode;
        }
    }

    /**
     * Checks for the section with getChildren rather than getChild, and reports false when no
     * config was loaded.
     */
    public boolean hasTypeSection(int type) {
        if (config != null) {
            String typeName = getTypeName(type);
            List<ConfigElement> elements = config.getChildren(typeName);
            return (elements != null);
        }
        return false;
    }

    /**
     * Returns the section selected by type through getTypeName, and null when no config was
     * loaded.
     */
    protected ConfigElement getSection(int type) {
        if (config == null) {
            return null;
        }
        String typeName = getTypeName(type);
        ConfigElement typeSection = config.getChild(typeName);
        return typeSection;
    }
}
