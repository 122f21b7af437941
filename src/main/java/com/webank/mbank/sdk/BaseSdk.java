/*
 * Keeps per-key instances that hold integer values, extra objects, an application context and
 * named configuration objects. getData returns one instance per non-empty key and creates it on
 * first use, while getDefaultInstance keeps a separate single instance. registerConfig stores a
 * config, marks its key and runs its apply on this instance at once. endSdk later registers an end
 * task whose apply calls onEnd on the other stored configs, so a config must be registered before
 * endSdk for its onEnd to run.
 */
package com.webank.mbank.sdk;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class BaseSdk {
    public static final String TAG = "BaseSdk";
    public final static int NOT_FOUND = -1;
    public final static String END_KEY = "_endSdk";
    /**
     * Created lazily by getData; maps each key to the instance that every later call with that key
     * returns.
     */
    private static Map<String, BaseSdk> sdkInstances = null;
    private static BaseSdk defaultInstance = null;
    /**
     * Marks keys whose config has been applied; registerConfig checks it so a key is applied once
     * unless forced.
     */
    private Map<String, Boolean> configFlags = new HashMap<>();
    private Map<String, Integer> intValues = new HashMap<>();
    private Map<String, Object> extras = new HashMap<>();
    protected Context context;
    /**
     * Package-visible so SdkEndTask can walk every registered config when endSdk runs.
     */
    Map<String, SdkConfig> configs = new HashMap<>();

    protected BaseSdk() {
    }

    /**
     *
     * @return 配置类
     * @throws IllegalArgumentException 当key 为空的时候抛出
     */
    public static BaseSdk getData(String sdkKey) {
        if (TextUtils.isEmpty(sdkKey)) {
            throw new IllegalArgumentException("sdk key must not be empty");
        }
        if (sdkInstances == null) {
            sdkInstances = new HashMap<>();
        }
        BaseSdk sdk;
        if (sdkInstances.containsKey(sdkKey)) {
            sdk = sdkInstances.get(sdkKey);
        } else {
            Log.d(TAG, "new sdk");
            sdk = new BaseSdk();
            sdkInstances.put(sdkKey, sdk);
        }
        return sdk;
    }

    /**
     * Independent of the keyed instances: getData never returns this object, even for a key it has
     * not seen.
     */
    public static BaseSdk getDefaultInstance() {
        if (defaultInstance == null) {
            defaultInstance = new BaseSdk();
        }
        return defaultInstance;
    }

    public BaseSdk setAppContext(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("app context must not be null");
        }
        // Keeps the application context rather than the given one, so a long-lived instance does
        // not hold on to an activity.
        this.context = context.getApplicationContext();
        return this;
    }

    public void initKey(String key) {
        putInt(key, 0);
    }

    public void putInt(String key, int value) {
        if (TextUtils.isEmpty(key)) {
            throw new IllegalArgumentException("key must not be empty");
        }
        intValues.put(key, value);
    }

    public void removeInt(String key) {
        intValues.remove(key);
    }

    public void containsInt(String key) {
        intValues.containsKey(key);
    }

    public int getInt(String key) {
        if (intValues.containsKey(key)) {
            return intValues.get(key);
        }
        // A stored value of -1 reads the same as a missing key, since NOT_FOUND is -1.
        return NOT_FOUND;
    }

    public Context getContext() {
        return context;
    }

    // 注册结束任务，回调其他已注册配置的 onEnd
    public void endSdk() {
        // Goes through the unforced path, so a second endSdk call finds END_KEY already marked and
        // does not run the onEnd pass again.
        registerConfig(END_KEY, new SdkEndTask(this));
    }

    public BaseSdk registerConfig(String key, SdkConfig sdkConfig) {
        return registerConfigForced(key, sdkConfig, false);
    }

    public BaseSdk registerConfigForced(String key, SdkConfig sdkConfig, boolean forceCall) {
        // With forceCall true the stored config is replaced and apply runs again even for a marked
        // key; otherwise the first registration under a key wins and later ones are dropped.
        final boolean alreadyCalled = hasConfig(key);
        if (forceCall || !alreadyCalled) {
            Logger.info(TAG, "call sdk config:forceCall=" + forceCall + ",hasConfig=" + alreadyCalled);
            configs.put(key, sdkConfig);
            markConfigured(key);
            sdkConfig.apply(this);
        }
        return this;
    }

    private boolean hasConfig(String key) {
        Boolean alreadyCalled = configFlags.get(key);
        // A key that was never marked yields null from the map and counts as not configured.
        return alreadyCalled != null ? alreadyCalled : false;
    }

    private void markConfigured(String key) {
        configFlags.put(key, true);
    }

    private void setConfigFlag(String key, boolean configured) {
        configFlags.put(key, configured);
    }

    public BaseSdk setData(String key, Object value) {
        extras.put(key, value);
        return this;
    }

    public Object getExtra(String key) {
        return extras.get(key);
    }

    /**
     * A unit of setup work: apply runs as soon as it is registered, and onEnd runs when the
     * owner's end task fires. Both hooks default to doing nothing, and data is a private map
     * separate from the owner's extras.
     */
    public static abstract class SdkConfig<T extends BaseSdk> {

        private Map<String, Object> data = new HashMap<>();

        public void onBegin(T sdk) {
        }

        public abstract void apply(T sdk);

        public void setData(String key, Object value) {
            data.put(key, value);
        }

        public Object getData(String key) {
            return data.get(key);
        }

        public void onEnd(T sdk) {
        }
    }

}
