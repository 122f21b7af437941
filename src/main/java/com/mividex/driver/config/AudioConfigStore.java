/*
 * Builds, checks, stores and exchanges one audio configuration, plus a few raw requests to the
 * native layer. syncConfig is the main path: it takes a config from the serialized file or a blank
 * object, sends it through sendAudioConfig, and on success may write the result back to the file.
 * sendAudioConfig and the PPS senders pack channel-mode records into int arrays at fixed 32-int
 * strides, call a Native method and, where they read back, copy the same slots into the objects. A
 * background thread waits on saveSemaphore and saves the config each time waitForPlugFlow releases
 * a permit. paceSamples throttles submitted playback to roughly real time. setConfigDirectory must
 * run before any file read or write so the path points at a real file.
 */
package com.mividex.driver.config;

import android.util.Log;

import com.mividex.driver.Native;
import com.mividex.driver.audio.AudioDriver;
import com.mividex.driver.audio.AudioOutput;
import com.mividex.driver.audio.AudioRecorder;
import com.mividex.driver.audio.AudioStore;
import com.mividex.driver.audio.model.AudioChannelConfig;
import com.mividex.driver.audio.model.AudioConfig;
import com.mividex.driver.audio.model.AudioHeaderConfig;
import com.mividex.driver.util.Clock;
import com.mividex.driver.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class AudioConfigStore {

    private static final String CONFIG_FILE_NAME = "esconf";
    private static final String LOG_TAG = AudioConfigStore.class.getSimpleName();

    /**
     * Stored in every default config; readConfigFile discards a stored config whose version
     * differs, and isConfigValid also compares it.
     */
    public static final int VERSION_CODE = 0x309;

    /**
     * Bit 1 makes syncConfig read the stored file first, and bit 2 makes it write the native
     * result back to the file.
     */
    public static final int FLAG_READ_FILE = 0x1;
    public static final int FLAG_WRITE_FILE = 0x2;
    public static final int FLAG_FORCE_DEFAULT = 0x1;
    public static final int FLAG_TYPE_8 = 0x0008;
    public static final int FLAG_TYPE_16 = 0x0010;
    public static final int FLAG_TYPE_32 = 0x0020;
    public static final int FLAG_TYPE_64 = 0x0040;
    public static final int FLAG_TYPE_256 = 0x0100;
    public static final int FLAG_TYPE_4096 = 0x1000;
    public static final int FLAG_TYPE_8192 = 0x2000;
    public static final int FLAG_TYPE_16384 = 0x4000;
    public static final int FLAG_TYPE_32768 = 0x8000;
    public static final int FLAG_VALUE_4 = 0x4;
    public static final int FLAG_VALUE_8 = 0x8;
    public static final int FLAG_VALUE_16 = 0x10;
    public static final int FLAG_VALUE_32 = 0x20;

    /**
     * setCaptureEnabled sets or clears these two bits together in config.flags; isSecondFlagSet
     * tests FLAG_ENABLE_CAPTURE and isPlugInFlagSet tests FLAG_PLUG_IN.
     */
    public static final int FLAG_ENABLE_CAPTURE = 0x20000;
    public static final int FLAG_PLUG_IN = 0x10000;

    /**
     * isConfigValid reads FLAG_VALUE_262144 on a secondary mode to choose how that mode's
     * frameLength is checked.
     */
    public static final int FLAG_VALUE_262144 = 0x40000;
    public static final int FLAG_VALUE_524288 = 0x80000;

    /**
     * createDefaultConfig reads this when it builds the blockLength of primary modes 0 to 5.
     * isConfigValid does not compare primary blockLength, so changing this value does not make a
     * saved config invalid.
     */
    public static int latencyMs = 10;

    /**
     * Full path of the serialized config file, built by setConfigDirectory from a directory plus
     * CONFIG_FILE_NAME.
     */
    private static String configFilePath = "";
    /**
     * Held for the whole read, send and save in syncConfig, so two syncs never interleave their
     * file and native steps.
     */
    private static Object configLock = new Object();

    /**
     * Pending playback samples. applyPendingConfig plays the first sampleCount entries and uses
     * recordFlags for the output mode and the volume.
     */
    static final short[] sampleBuffer = new short[614400];
    static int sampleCount = 0;
    static int recordFlags = 0;

    /**
     * State shared between startSaveThread, stopSaveThread, waitForSaveDone, waitForPlugFlow and
     * the running SaveAudioTask.
     */
    private static Thread saveThread = null;
    static boolean saveThreadRunning = false;
    static boolean saveRequested = false;
    static boolean saveDone = false;
    /**
     * Starts with zero permits, so the save thread saves only after releaseSemaphore has added
     * one.
     */
    private static final Semaphore saveSemaphore = new Semaphore(0);
    /**
     * Raised once per completed save; waitForPlugFlow watches it change to learn that its
     * requested save has finished.
     */
    static int saveCounter = 0;

    /**
     * Save loop run by startSaveThread. It keeps going while saveRequested is true, and each
     * permit taken from saveSemaphore causes one saveConfig call.
     */
    private static class SaveAudioTask implements Runnable {
        @Override
        public void run() {
            saveThreadRunning = true;
            Logger.debug(LOG_TAG, "SaveAudioThread start");
            try {
                // stopSaveThread clears saveRequested. The loop sees this at its next test, which
                // comes within about one 20 ms wait plus one sleep.
                while (saveRequested) {
                    // A 20 ms bounded wait keeps the thread from blocking forever, so it can
                    // notice a stop request even when no permit arrives.
                    if (tryAcquireWithTimeout(saveSemaphore, 20)) {
                        Logger.debug("config", "config update @2.");
                        saveConfig();
                        saveCounter++;
                        try {
                            // A short pause after each save. A burst of releases is still handled
                            // as one save per permit.
                            Thread.sleep(2);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else if (!saveRequested) {
                        break;
                    } else {
                        try {
                            Thread.sleep(20);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            Logger.debug(LOG_TAG, "SaveAudioThreadExit");
            // saveDone is set last, after saveThreadRunning is cleared; waitForSaveDone polls it.
            saveThreadRunning = false;
            saveDone = true;
        }
    }

    /**
     * Returns the native result code. Zero means success, and one specific nonzero code is also
     * turned into zero. Callers pass 1 (loadConfig), 2 (saveConfig) or 4 (applyConfig).
     */
    public static int syncConfig( int flag) {
        int ret = 0;
        synchronized (configLock) {
            AudioConfig config;
            // With bit 1 the stored config is used, or a default when the file is missing or
            // rejected. Without it, a blank AudioConfig is sent and filled in by the native reply.
            if ((flag & FLAG_READ_FILE) != 0) {
                config = readConfigFile();
            } else {
                config = new AudioConfig();
            }
            // The whole flag word goes to the native call, so bits other than 1 and 2 reach
            // Native.AudioConfig unchanged.
            ret = sendAudioConfig(flag, config);
            // The file is written only after a zero result, using the config as sendAudioConfig
            // rewrote it from the native buffer.
            if (ret == 0 && (flag & FLAG_WRITE_FILE) != 0) {
                saveConfigToFile(config);
            }
            // This mapping happens after the save check, so this code is reported as success to
            // the caller but the file is not written.
            if (ret == 0xE060150B) {
                ret = 0;
            }
        }
        return ret;
    }

    /**
     * Fills a blank config from the native side with flag 2. The result code is ignored, so on
     * failure the caller gets the blank AudioConfig unchanged.
     */
    public static AudioConfig loadCurrentConfig() {
        AudioConfig config = new AudioConfig();
        sendAudioConfig(FLAG_WRITE_FILE, config);
        return config;
    }

    /**
     * Reads the current native config and tests FLAG_PLUG_IN. A failed read leaves flags at their
     * blank-object value.
     */
    public static boolean isPlugInFlagSet() {
        AudioConfig config = new AudioConfig();
        sendAudioConfig(FLAG_WRITE_FILE, config);
        return (config.flags & FLAG_PLUG_IN) != 0;
    }

    /**
     * Same read as isPlugInFlagSet, but tests FLAG_ENABLE_CAPTURE.
     */
    public static boolean isSecondFlagSet() {
        AudioConfig config = new AudioConfig();
        sendAudioConfig(FLAG_WRITE_FILE, config);
        return (config.flags & FLAG_ENABLE_CAPTURE) != 0;
    }

    /**
     * A read-modify-write: it reads the native config, changes the two bits and sends it back with
     * flag 0x20. Other fields are returned as they were read. Neither native result is checked.
     */
    public static void setCaptureEnabled( boolean enable) {
        AudioConfig config = new AudioConfig();
        sendAudioConfig(FLAG_WRITE_FILE, config);
        if (enable) {
            config.flags |= FLAG_ENABLE_CAPTURE | FLAG_PLUG_IN;
        } else {
            config.flags &= ~(FLAG_ENABLE_CAPTURE | FLAG_PLUG_IN);
        }
        sendAudioConfig(FLAG_VALUE_32, config);
    }

    /**
     * Returns (sampleRate * 48) / channelCount with integer division. channelCount is clamped to
     * 2..64 and the result to at least 20. Examples: (20, 4) gives 960/4 = 240; (20, 1) uses 2 and
     * gives 480; (10, 36) gives 480/36 = 13, which is raised to 20.
     */
    public static int calcFrameSize( int sampleRate, int channelCount) {
        if (channelCount < 2) {
            channelCount = 2;
        } else if (channelCount > 64) {
            channelCount = 64;
        }
        int result = (sampleRate * 48) / channelCount;
        return result < 20 ? 20 : result;
    }

    /**
     * Rounds calcFrameSize up to a multiple of 8. For (15, 8): 720/8 = 90, then (90 + 7) / 8 = 12,
     * then 12 * 8 = 96.
     */
    public static int alignedSize( int sampleRate, int channelCount) {
        return ((calcFrameSize(sampleRate, channelCount) + 7) / 8) * 8;
    }

    /**
     * Serializes the whole config with Java object serialization and replaces the file at
     * configFilePath. I/O errors are printed and not passed on, so the caller cannot tell whether
     * the write succeeded.
     */
    public static void saveConfigToFile( AudioConfig config) {
        ObjectOutputStream objectOut = null;
        try {
            objectOut = new ObjectOutputStream(new FileOutputStream(configFilePath));
            objectOut.writeObject(config);
            objectOut.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e2) {
            e2.printStackTrace();
        } finally {
            if (objectOut != null) {
                try {
                    objectOut.close();
                } catch (IOException e3) {
                    e3.printStackTrace();
                }
            }
        }
    }

    /**
     * Loads the serialized config and falls back to createDefaultConfig when the file cannot be
     * read, the version differs, or isConfigValid rejects it. A valid config with no active flags
     * is returned unchanged unless it has saved selections to carry over.
     */
    private static AudioConfig readConfigFile() {
        AudioConfig config = null;
        ObjectInputStream inputStream = null;
        try {
            inputStream = new ObjectInputStream(new FileInputStream(configFilePath));
            config = (AudioConfig) inputStream.readObject();
        } catch (Exception e) {
            Logger.debug(LOG_TAG, e.toString());
        } finally {
            if (inputStream == null) {
            } else {
                try {
                    inputStream.close();
                } catch (IOException e4) {
                    e4.printStackTrace();
                }
            }
        }
        if (config != null) {
            if (config.version != VERSION_CODE) {
                config = createDefaultConfig();
            } else if (!isConfigValid(config)) {
                Log.i("config", "config abnomal,reset to default config");
                config = createDefaultConfig();
            } else if (!hasActiveFlags(config)) {
                boolean nonZeroReserved = false;
                try {
                    int i = 0;
                    while (i < config.savedSelections.length) {
                        if (config.savedSelections[i] != 0) {
                            nonZeroReserved = true;
                            break;
                        }
                        i++;
                    }
                    // A fresh default is returned, with the stored savedSelections copied in so
                    // the last channel selections survive the reset. If every entry is zero, the
                    // stored config is returned as loaded.
                    if (nonZeroReserved) {
                        int[] reserved = new int[config.savedSelections.length];
                        for (int i2 = 0; i2 < config.savedSelections.length; i2++) {
                            reserved[i2] = config.savedSelections[i2];
                        }
                        Log.i("config", "reset config but reserved last param failed");
                        AudioConfig defaultConfig = createDefaultConfig();
                        // The copy indexes the default's array by the stored array's length. If
                        // the lengths differ, the exception is swallowed and the stored config is
                        // returned instead.
                        for (int i3 = 0; i3 < config.savedSelections.length; i3++) {
                            defaultConfig.savedSelections[i3] = reserved[i3];
                        }
                        return defaultConfig;
                    }
                } catch (Exception e3) {
                }
            }
        } else {
            config = createDefaultConfig();
        }
        return config;
    }

    /**
     * Compares a loaded config field by field against a fresh default, and range-checks the fields
     * the user can tune. Any exception, such as a shorter mode array, counts as invalid. It can
     * also change micChannel values in place, so a config that passes may come back changed.
     */
    private static boolean isConfigValid( AudioConfig config) {
        try {
            AudioConfig defaultConfig = createDefaultConfig();
            if (defaultConfig.version != config.version || defaultConfig.header.high != config.header.high || defaultConfig.header.mid != config.header.mid || defaultConfig.header.low != config.header.low) {
                return false;
            }
            if (defaultConfig.frameMs != config.frameMs) {
                return false;
            }
            // Each primary mode must stay off where the default is off. Where the default is on,
            // the mode, the periods and frameLength must match, level must be 0 or 1, and the flag
            // bits under mask 28696 must equal the default's.
            for (int i = 0; i < defaultConfig.primaryModes.length; i++) {
                if (defaultConfig.primaryModes[i].flags == 0 && config.primaryModes[i].flags != 0) {
                    return false;
                }
                if (defaultConfig.primaryModes[i].flags != 0 && (defaultConfig.primaryModes[i].mode != config.primaryModes[i].mode || defaultConfig.primaryModes[i].period != config.primaryModes[i].period || defaultConfig.primaryModes[i].pairedPeriod != config.primaryModes[i].pairedPeriod || defaultConfig.primaryModes[i].frameLength != config.primaryModes[i].frameLength || config.primaryModes[i].level < 0 || config.primaryModes[i].level > 1 || (defaultConfig.primaryModes[i].flags & 28696) != (config.primaryModes[i].flags & 28696))) {
                    return false;
                }
            }
            for (int i2 = 0; i2 < defaultConfig.secondaryModes.length; i2++) {
                if (defaultConfig.secondaryModes[i2].flags == 0 && config.secondaryModes[i2].flags != 0) {
                    return false;
                }
                if (defaultConfig.secondaryModes[i2].flags != 0) {
                    if (defaultConfig.secondaryModes[i2].mode != config.secondaryModes[i2].mode || defaultConfig.secondaryModes[i2].period != config.secondaryModes[i2].period || defaultConfig.secondaryModes[i2].pairedPeriod != config.secondaryModes[i2].pairedPeriod || defaultConfig.secondaryModes[i2].blockLength != config.secondaryModes[i2].blockLength) {
                        return false;
                    }
                    // With FLAG_VALUE_262144 set, the stored frameLength must be the default plus
                    // 1980 / period. For mode 0 (period 8, default 96) that is 247 + 96 = 343.
                    // Without the bit it must equal the default.
                    if ((config.secondaryModes[i2].flags & FLAG_VALUE_262144) == 0) {
                        if (defaultConfig.secondaryModes[i2].frameLength != config.secondaryModes[i2].frameLength) {
                            return false;
                        }
                    } else if ((1980 / defaultConfig.secondaryModes[i2].period) + defaultConfig.secondaryModes[i2].frameLength != config.secondaryModes[i2].frameLength) {
                        return false;
                    }
                    if ((defaultConfig.secondaryModes[i2].flags & 4112) != (config.secondaryModes[i2].flags & 4112) || defaultConfig.secondaryModes[i2].aux9 != config.secondaryModes[i2].aux9 || defaultConfig.secondaryModes[i2].level != config.secondaryModes[i2].level) {
                        return false;
                    }
                    // micChan holds the value from before the rewrites below, so the final 0..6
                    // check tests the stored value. For mode 0, values 2 or 3 become 1 and 4 or
                    // more is rejected. For mode 1, 2 and 3 are kept, 4 becomes 1 and 5 or more is
                    // rejected.
                    int micChan = config.secondaryModes[i2].micChannel;
                    if (i2 == 0 && micChan > 1) {
                        if (micChan >= 4) {
                            return false;
                        }
                        config.secondaryModes[i2].micChannel = 1;
                    }
                    if (i2 == 1 && micChan > 1) {
                        if (micChan >= 5) {
                            return false;
                        }
                        if (micChan > 3) {
                            config.secondaryModes[i2].micChannel = 1;
                        }
                    }
                    if (micChan < 0 || micChan > 6) {
                        return false;
                    }
                }
            }
            // profile must be 0 to 3.
            if (config.profile < 0 || config.profile > 3) {
                return false;
            }
            // channelSelection holds two counts: bits 8 to 15 must be at most 6 and bits 0 to 7 at
            // most 5. For example, 0x0305 passes, while 0x0705 fails.
            int mixChan = config.channelSelection;
            int mixTxCount = (mixChan >> 8) & 0xFF;
            int mixRxCount = mixChan & 0xFF;
            if (mixTxCount < 0 || mixTxCount > 6 || mixRxCount < 0 || mixRxCount > 5) {
                return false;
            }
            for (int i3 = 0; i3 < config.savedSelections.length; i3++) {
                int slotChan = config.savedSelections[i3];
                int slotTxCount = (slotChan >> 8) & 0xFF;
                int slotRxCount = slotChan & 0xFF;
                if (slotTxCount < 0 || slotTxCount > 6 || slotRxCount < 0 || slotRxCount > 5) {
                    return false;
                }
                // Each saved selection uses the same two byte counts. Bits 18 and 19 (mask
                // 0xC0000, which is 786432) must be both set or both clear.
                if ((0xC0000 & slotChan) != 786432 && (slotChan & 0xC0000) != 0) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * True only when at least one primary mode and at least one secondary mode each have both bit
     * 16 and bit 256 set in flags. The secondary modes are scanned only when a primary match was
     * found.
     */
    private static boolean hasActiveFlags( AudioConfig config) {
        boolean hasBit16 = false;
        try {
            boolean rxOk = false;
            int i = 0;
            while (true) {
                if (i >= config.primaryModes.length) {
                    break;
                } else if (config.primaryModes[i].flags == 0 || (config.primaryModes[i].flags & 16) == 0 || (config.primaryModes[i].flags & 256) == 0) {
                    i++;
                } else {
                    rxOk = true;
                    break;
                }
            }
            // With no matching primary mode, the secondary modes are not scanned.
            if (!rxOk) {
                return false;
            }
            boolean txOk = false;
            int i2 = 0;
            while (true) {
                if (i2 < config.secondaryModes.length) {
                    if (config.secondaryModes[i2].flags != 0 && (config.secondaryModes[i2].flags & 16) != 0 && (config.secondaryModes[i2].flags & 256) != 0) {
                        txOk = true;
                        break;
                    }
                    i2++;
                } else {
                    break;
                }
            }
            hasBit16 = txOk;
            return hasBit16;
        } catch (Exception e) {
            return hasBit16;
        }
    }

    /**
     * Overwrites the stored file with a fresh default. The native side is not updated and the
     * result is always 0, even when the write fails.
     */
    public static int resetToDefault() {
        Log.i("config", "reset to default config");
        saveConfigToFile(createDefaultConfig());
        return 0;
    }

    /**
     * The reference config that readConfigFile falls back to and isConfigValid compares against.
     * Each mode gets fixed periods, and its lengths are worked out with calcFrameSize or
     * alignedSize.
     */
    public static AudioConfig createDefaultConfig() {
        AudioConfig config = new AudioConfig();
        config.primaryModes[0].mode = 1;
        config.primaryModes[0].period = 4;
        config.primaryModes[0].pairedPeriod = 6;
        // Primary frame lengths use calcFrameSize(20, period). For period 4 this is 960/4 = 240.
        config.primaryModes[0].frameLength = calcFrameSize(20, 4);
        // Block lengths depend on latencyMs and pairedPeriod. With the initial value 10 and
        // pairedPeriod 6: 480/6 = 80.
        config.primaryModes[0].blockLength = calcFrameSize(latencyMs, 6);
        config.primaryModes[0].flags = 16;
        config.primaryModes[0].level = 1;
        config.primaryModes[1].mode = 1;
        config.primaryModes[1].period = 4;
        config.primaryModes[1].pairedPeriod = 8;
        config.primaryModes[1].frameLength = calcFrameSize(20, 4);
        config.primaryModes[1].blockLength = calcFrameSize(latencyMs, 8);
        config.primaryModes[1].flags = 16;
        config.primaryModes[1].level = 1;
        config.primaryModes[2].mode = 1;
        config.primaryModes[2].period = 8;
        config.primaryModes[2].pairedPeriod = 16;
        config.primaryModes[2].frameLength = calcFrameSize(20, 4);
        config.primaryModes[2].blockLength = calcFrameSize(latencyMs, 16);
        config.primaryModes[2].flags = 16;
        config.primaryModes[2].level = 1;
        config.primaryModes[3].mode = 1;
        config.primaryModes[3].period = 6;
        config.primaryModes[3].pairedPeriod = 12;
        config.primaryModes[3].frameLength = calcFrameSize(20, 6);
        config.primaryModes[3].blockLength = calcFrameSize(latencyMs, 12);
        config.primaryModes[3].flags = 24600;
        config.primaryModes[3].level = 0;
        config.primaryModes[4].mode = 1;
        config.primaryModes[4].period = 16;
        config.primaryModes[4].pairedPeriod = 24;
        config.primaryModes[4].frameLength = calcFrameSize(20, 16);
        config.primaryModes[4].blockLength = calcFrameSize(latencyMs, 24);
        config.primaryModes[4].flags = 16;
        config.primaryModes[4].level = 1;
        config.primaryModes[5].mode = 1;
        config.primaryModes[5].period = 24;
        config.primaryModes[5].pairedPeriod = 36;
        config.primaryModes[5].frameLength = calcFrameSize(20, 24);
        config.primaryModes[5].blockLength = calcFrameSize(latencyMs, 36);
        config.primaryModes[5].flags = 4112;
        config.primaryModes[5].level = 1;
        config.primaryModes[6].mode = 1;
        config.primaryModes[6].period = 30;
        config.primaryModes[6].pairedPeriod = 36;
        config.primaryModes[6].frameLength = calcFrameSize(20, 30);
        // Mode 6 uses a fixed 10 instead of latencyMs. 480/36 = 13 is clamped up, so its
        // blockLength is 20.
        config.primaryModes[6].blockLength = calcFrameSize(10, 36);
        config.primaryModes[6].flags = 16408;
        config.primaryModes[6].level = 1;
        config.secondaryModes[0].mode = 1;
        config.secondaryModes[0].period = 8;
        config.secondaryModes[0].pairedPeriod = 4;
        // Secondary frame lengths are aligned to 8. For period 8, (15*48)/8 = 90 rounds up to 96.
        config.secondaryModes[0].frameLength = alignedSize(15, 8);
        config.secondaryModes[0].blockLength = 8;
        config.secondaryModes[0].flags = 16;
        config.secondaryModes[0].level = 1;
        config.secondaryModes[0].aux9 = 1;
        config.secondaryModes[0].mask = 255;
        config.secondaryModes[1].mode = 1;
        config.secondaryModes[1].period = 12;
        config.secondaryModes[1].pairedPeriod = 6;
        config.secondaryModes[1].frameLength = alignedSize(15, 12);
        config.secondaryModes[1].blockLength = 8;
        config.secondaryModes[1].flags = 16;
        config.secondaryModes[1].level = 1;
        config.secondaryModes[1].aux9 = 1;
        config.secondaryModes[1].mask = 255;
        config.secondaryModes[2].mode = 1;
        config.secondaryModes[2].period = 16;
        config.secondaryModes[2].pairedPeriod = 8;
        config.secondaryModes[2].frameLength = alignedSize(15, 16);
        config.secondaryModes[2].blockLength = 8;
        config.secondaryModes[2].flags = 16;
        config.secondaryModes[2].level = 4;
        config.secondaryModes[2].aux9 = 1;
        config.secondaryModes[2].mask = 255;
        config.secondaryModes[3].mode = 1;
        config.secondaryModes[3].period = 18;
        config.secondaryModes[3].pairedPeriod = 12;
        config.secondaryModes[3].frameLength = alignedSize(15, 18);
        config.secondaryModes[3].blockLength = 8;
        config.secondaryModes[3].flags = 16;
        config.secondaryModes[3].level = 5;
        config.secondaryModes[3].aux9 = 1;
        config.secondaryModes[3].mask = 255;
        config.secondaryModes[4].mode = 1;
        config.secondaryModes[4].period = 24;
        config.secondaryModes[4].pairedPeriod = 16;
        config.secondaryModes[4].frameLength = alignedSize(15, 24);
        config.secondaryModes[4].blockLength = 8;
        config.secondaryModes[4].flags = 16;
        config.secondaryModes[4].level = 6;
        config.secondaryModes[4].aux9 = 1;
        config.secondaryModes[4].mask = 255;
        config.secondaryModes[5].mode = 1;
        config.secondaryModes[5].period = 36;
        config.secondaryModes[5].pairedPeriod = 24;
        config.secondaryModes[5].frameLength = alignedSize(15, 36);
        config.secondaryModes[5].blockLength = 8;
        config.secondaryModes[5].flags = 4112;
        config.secondaryModes[5].level = 6;
        config.secondaryModes[5].aux9 = 1;
        config.secondaryModes[5].mask = 255;
        config.tuning[0] = 0;
        config.tuning[1] = 0;
        config.tuning[2] = 1;
        config.tuning[3] = 0;
        config.tuning[4] = 0;
        config.tuning[5] = 1;
        config.tuning[6] = 1;
        config.tuning[7] = 1;
        config.tuning[8] = 0;
        config.tuning[9] = 2;
        config.tuning[10] = 2;
        config.tuning[11] = 0;
        config.tuning[12] = 1;
        config.tuning[13] = 2;
        config.tuning[14] = 2;
        config.tuning[15] = 1;
        config.tuning[16] = 2;
        config.tuning[17] = 2;
        config.tuning[18] = 32767;
        config.tuning[19] = 32767;
        config.auxParam1 = 0;
        config.auxParam2 = 0;
        config.signalLevel = 2050;
        config.header.high = 0;
        config.header.mid = 0;
        config.header.low = 0;
        config.frameMs = 20;
        // Capture and plug-in bits start cleared in the default.
        config.flags = 0;
        config.version = VERSION_CODE;
        return config;
    }

    /**
     * Logs and submits a block of playback samples, then sleeps for the rest of the block's play
     * time so callers stay close to real time. Returns 0, or a fixed negative code with nothing
     * played when the headset mic check fails.
     */
    public static int paceSamples( short[] buffer, int sampleCount) {
        if (!AudioDriver.isHeadsetMicOn()) {
            return -530574075;
        }
        // The samples are logged before the timer starts, so only submitSamples counts against the
        // sleep.
        AudioStore.writeSamplesEx(AudioOutput.getSampleRate(), buffer, sampleCount);
        long startTime = Clock.elapsedRealtime();
        AudioOutput.submitSamples(buffer, sampleCount);
        long elapsed = Clock.elapsedRealtime() - startTime;
        // For output that is not mono, sampleCount is halved from interleaved shorts to frames, so
        // the duration uses frames per second.
        if (!AudioOutput.isMono()) {
            sampleCount /= 2;
        }
        // The play time in ms minus the submit time. For example, 8820 stereo shorts at 44100 Hz
        // become 4410 frames, which is 100 ms; if submit took 30 ms, the sleep is 70 ms. When the
        // result is zero or negative there is no sleep.
        long minSleep = ((sampleCount * 1000) / AudioOutput.getSampleRate()) - elapsed;
        if (minSleep > 0) {
            try {
                // The sleep is capped at 5 s.
                Thread.sleep(minSleep > 5000 ? 5000 : minSleep);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Returns 1 when the headset mic is on and 0 otherwise.
     */
    protected static int getPlugInStatus() {
        return AudioDriver.isHeadsetMicOn() ? 1 : 0;
    }

    /**
     * Plays the pending sampleBuffer when sampleCount is positive and returns 0 when it is not.
     * Bit 65536 of recordFlags selects output mode 4 instead of 0, and the whole recordFlags word
     * is passed as the volume.
     */
    protected static int applyPendingConfig() {
        int volumeMode;
        int ret = 0;
        if (sampleCount > 0) {
            if ((65536 & recordFlags) != 0) {
                volumeMode = 4;
            } else {
                volumeMode = 0;
            }
            AudioOutput.setMode(volumeMode);
            AudioDriver.setVolume(recordFlags);
            ret = paceSamples(sampleBuffer, sampleCount);
        }
        return ret;
    }

    /**
     * Requests one save from the save thread and waits up to about 1 s (100 polls of 10 ms) for
     * saveCounter to change. It skips both when the driver reports busy, and it always returns 0.
     */
    protected static int waitForPlugFlow() {
        if (AudioDriver.isBusy()) {
            Logger.debug("config", "config inpluginplugout flow.");
        } else {
            // The counter is read before the release. A save that finishes between the release and
            // the first poll still shows as a change.
            int cnt = saveCounter;
            releaseSemaphore(saveSemaphore);
            int retry = 0;
            while (retry < 100 && saveCounter == cnt) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                retry++;
            }
        }
        return 0;
    }

    /**
     * Logs the recorded block at the recorder's sample rate, then hands the same buffer to the
     * native processor and returns its result.
     */
    public static long processRecordSamples( short[] buffer, int sampleCount) {
        AudioStore.writeSamples(AudioRecorder.getSampleRate(), buffer, sampleCount);
        return Native.ProcessRecSampleData(buffer, sampleCount);
    }

    /**
     * Flattens the config into a 4096-int buffer and passes it to Native.AudioConfig with the
     * given flag. On success it reads every field back from the same positions. The write half and
     * the read-back half must use the same layout; if they differ, values land in the wrong
     * fields.
     */
    public static int sendAudioConfig( int flag, AudioConfig config) {
        // Each channel mode takes a 32-int block; the tables and single values follow the blocks.
        int[] buf = new int[4096];
        // Primary mode i starts at i * 32 and fills 11 slots. The rest of each 32-int block is
        // left zero.
        for (int i = 0; i < config.primaryModes.length; i++) {
            int offset = i * 32;
            buf[offset] = config.primaryModes[i].period;
            buf[offset + 1] = config.primaryModes[i].pairedPeriod;
            buf[offset + 2] = config.primaryModes[i].mode;
            buf[offset + 3] = config.primaryModes[i].aux3;
            buf[offset + 4] = config.primaryModes[i].aux4;
            buf[offset + 5] = config.primaryModes[i].level;
            buf[offset + 6] = config.primaryModes[i].frameLength;
            buf[offset + 7] = config.primaryModes[i].blockLength;
            buf[offset + 8] = config.primaryModes[i].flags;
            buf[offset + 9] = config.primaryModes[i].aux9;
            buf[offset + 10] = config.primaryModes[i].aux10;
        }
        for (int i2 = 0; i2 < config.secondaryModes.length; i2++) {
            // Secondary blocks start after all primary blocks. With seven primary modes, secondary
            // block 0 starts at 224.
            int offset2 = (config.primaryModes.length * 32) + (i2 * 32);
            buf[offset2] = config.secondaryModes[i2].period;
            buf[offset2 + 1] = config.secondaryModes[i2].pairedPeriod;
            buf[offset2 + 2] = config.secondaryModes[i2].mode;
            buf[offset2 + 3] = config.secondaryModes[i2].aux3;
            buf[offset2 + 4] = config.secondaryModes[i2].aux4;
            buf[offset2 + 5] = config.secondaryModes[i2].level;
            buf[offset2 + 6] = config.secondaryModes[i2].frameLength;
            buf[offset2 + 7] = config.secondaryModes[i2].blockLength;
            buf[offset2 + 8] = config.secondaryModes[i2].flags;
            buf[offset2 + 9] = config.secondaryModes[i2].aux9;
            buf[offset2 + 10] = config.secondaryModes[i2].aux10;
            buf[offset2 + 11] = config.secondaryModes[i2].micChannel;
            // The mask goes at slot 14. Slots 12 and 13 are sent as zero but read back into aux12
            // and aux13.
            buf[offset2 + 14] = config.secondaryModes[i2].mask;
        }
        // The tuning arrays come straight after the last mode block, followed by single values in
        // a fixed order and then savedSelections.
        int bufIndex = (config.primaryModes.length * 32) + (config.secondaryModes.length * 32);
        for (int i3 = 0; i3 < config.tuning.length; i3++) {
            buf[bufIndex] = config.tuning[i3];
            bufIndex++;
        }
        for (int i4 = 0; i4 < config.extraTuning.length; i4++) {
            buf[bufIndex] = config.extraTuning[i4];
            bufIndex++;
        }
        buf[bufIndex] = config.signalLevel;
        int bufIndex2 = bufIndex + 1;
        buf[bufIndex2] = config.header.high;
        int bufIndex3 = bufIndex2 + 1;
        buf[bufIndex3] = config.header.mid;
        int bufIndex4 = bufIndex3 + 1;
        buf[bufIndex4] = config.header.low;
        int bufIndex5 = bufIndex4 + 1;
        buf[bufIndex5] = config.frameMs;
        int bufIndex6 = bufIndex5 + 1;
        buf[bufIndex6] = config.auxParam1;
        int bufIndex7 = bufIndex6 + 1;
        buf[bufIndex7] = config.auxParam2;
        int bufIndex8 = bufIndex7 + 1;
        buf[bufIndex8] = config.channelSelection;
        int bufIndex9 = bufIndex8 + 1;
        buf[bufIndex9] = config.profile;
        int bufIndex10 = bufIndex9 + 1;
        buf[bufIndex10] = config.auxParam3;
        int bufIndex11 = bufIndex10 + 1;
        buf[bufIndex11] = config.flags;
        int bufIndex12 = bufIndex11 + 1;
        buf[bufIndex12] = config.version;
        int bufIndex13 = bufIndex12 + 1;
        for (int i5 = 0; i5 < config.savedSelections.length; i5++) {
            buf[bufIndex13] = config.savedSelections[i5];
            bufIndex13++;
        }
        Logger.info("APDU", String.format("AudioConfig@%d", new Object[]{Clock.elapsedRealtime()}));
        // Marker 7 and the writeEvent call after the native call bracket this exchange in
        // AudioStore's log. The PPS and APDU senders use markers 5, 6 and 1.
        AudioStore.writeMarker(7);
        int ret = Native.AudioConfig(flag, buf);
        // The buffer is copied back only on success, so on failure the config keeps the values it
        // was sent with.
        if (ret == 0) {
            for (int i6 = 0; i6 < config.primaryModes.length; i6++) {
                int offset3 = i6 * 32;
                config.primaryModes[i6].period = buf[offset3];
                config.primaryModes[i6].pairedPeriod = buf[offset3 + 1];
                config.primaryModes[i6].mode = buf[offset3 + 2];
                config.primaryModes[i6].aux3 = buf[offset3 + 3];
                config.primaryModes[i6].aux4 = buf[offset3 + 4];
                config.primaryModes[i6].level = buf[offset3 + 5];
                config.primaryModes[i6].frameLength = buf[offset3 + 6];
                config.primaryModes[i6].blockLength = buf[offset3 + 7];
                config.primaryModes[i6].flags = buf[offset3 + 8];
                config.primaryModes[i6].aux9 = buf[offset3 + 9];
                config.primaryModes[i6].aux10 = buf[offset3 + 10];
            }
            for (int i7 = 0; i7 < config.secondaryModes.length; i7++) {
                int offset4 = (config.primaryModes.length * 32) + (i7 * 32);
                config.secondaryModes[i7].period = buf[offset4];
                config.secondaryModes[i7].pairedPeriod = buf[offset4 + 1];
                config.secondaryModes[i7].mode = buf[offset4 + 2];
                config.secondaryModes[i7].aux3 = buf[offset4 + 3];
                config.secondaryModes[i7].aux4 = buf[offset4 + 4];
                config.secondaryModes[i7].level = buf[offset4 + 5];
                config.secondaryModes[i7].frameLength = buf[offset4 + 6];
                config.secondaryModes[i7].blockLength = buf[offset4 + 7];
                config.secondaryModes[i7].flags = buf[offset4 + 8];
                config.secondaryModes[i7].aux9 = buf[offset4 + 9];
                config.secondaryModes[i7].aux10 = buf[offset4 + 10];
                config.secondaryModes[i7].micChannel = buf[offset4 + 11];
                config.secondaryModes[i7].aux12 = buf[offset4 + 12];
                config.secondaryModes[i7].aux13 = buf[offset4 + 13];
                config.secondaryModes[i7].mask = buf[offset4 + 14];
            }
            int bufIndex14 = (config.primaryModes.length * 32) + (config.secondaryModes.length * 32);
            for (int i8 = 0; i8 < config.tuning.length; i8++) {
                config.tuning[i8] = buf[bufIndex14];
                bufIndex14++;
            }
            for (int i9 = 0; i9 < config.extraTuning.length; i9++) {
                config.extraTuning[i9] = buf[bufIndex14];
                bufIndex14++;
            }
            config.signalLevel = buf[bufIndex14];
            int bufIndex15 = bufIndex14 + 1;
            config.header.high = buf[bufIndex15];
            int bufIndex16 = bufIndex15 + 1;
            config.header.mid = buf[bufIndex16];
            int bufIndex17 = bufIndex16 + 1;
            config.header.low = buf[bufIndex17];
            int bufIndex18 = bufIndex17 + 1;
            config.frameMs = buf[bufIndex18];
            int bufIndex19 = bufIndex18 + 1;
            config.auxParam1 = buf[bufIndex19];
            int bufIndex20 = bufIndex19 + 1;
            config.auxParam2 = buf[bufIndex20];
            int bufIndex21 = bufIndex20 + 1;
            config.channelSelection = buf[bufIndex21];
            int bufIndex22 = bufIndex21 + 1;
            config.profile = buf[bufIndex22];
            int bufIndex23 = bufIndex22 + 1;
            config.auxParam3 = buf[bufIndex23];
            int bufIndex24 = bufIndex23 + 1;
            config.flags = buf[bufIndex24];
            int bufIndex25 = bufIndex24 + 1;
            config.version = buf[bufIndex25];
            int bufIndex26 = bufIndex25 + 1;
            for (int i10 = 0; i10 < config.savedSelections.length; i10++) {
                config.savedSelections[i10] = buf[bufIndex26];
                bufIndex26++;
            }
        }
        AudioStore.writeEvent(ret);
        Logger.info("APDU", String.format("AudioConfig. exit@%d", new Object[]{Clock.elapsedRealtime()}));
        return ret;
    }

    /**
     * Packs one tx and one rx channel record, plus the header, into a 128-int request for
     * Native.AudioSendPPSRequest3. Nothing is read back from the buffer.
     */
    public static int sendPpsRequest( int cmd, boolean flag, AudioChannelConfig txConfig, AudioChannelConfig rxConfig, AudioHeaderConfig headerConfig) {
        int[] buf = new int[128];
        buf[0] = cmd;
        buf[1] = flag ? 1 : 0;
        buf[2] = txConfig.period;
        buf[3] = txConfig.pairedPeriod;
        buf[4] = txConfig.mode;
        buf[5] = txConfig.aux3;
        buf[6] = txConfig.aux4;
        buf[7] = txConfig.level;
        buf[8] = txConfig.frameLength;
        buf[9] = txConfig.blockLength;
        buf[10] = txConfig.flags;
        buf[11] = txConfig.aux9;
        buf[12] = txConfig.aux10;
        buf[13] = txConfig.micChannel;
        // The rx record starts at 34, two slots after the 32-int stride because of the cmd and
        // flag words at 0 and 1. Its mask is at 48, which is offset 14 within the record.
        buf[34] = rxConfig.period;
        buf[35] = rxConfig.pairedPeriod;
        buf[36] = rxConfig.mode;
        buf[37] = rxConfig.aux3;
        buf[38] = rxConfig.aux4;
        buf[39] = rxConfig.level;
        buf[40] = rxConfig.frameLength;
        buf[41] = rxConfig.blockLength;
        buf[42] = rxConfig.flags;
        buf[43] = rxConfig.aux9;
        buf[44] = rxConfig.aux10;
        buf[45] = rxConfig.micChannel;
        buf[48] = rxConfig.mask;
        // Header values are written in the order low, mid, high, the reverse of the order in
        // sendAudioConfig.
        buf[66] = headerConfig.low;
        buf[67] = headerConfig.mid;
        buf[68] = headerConfig.high;
        Logger.info("APDU", String.format("SendPPSRequest3@%d", new Object[]{Clock.elapsedRealtime()}));
        AudioStore.writeMarker(5);
        int ret = Native.AudioSendPPSRequest3(buf);
        AudioStore.writeEvent(ret);
        Logger.info("APDU", String.format("SendPPSRequest3. exit@%d", new Object[]{Clock.elapsedRealtime()}));
        return ret;
    }

    public static int sendPpsTestRequest( int cmd, AudioChannelConfig[] txConfigs, int txCount, AudioChannelConfig[] rxConfigs, int rxCount, byte[] apduBuf, int apduLen) {
        // The buffer is a 3-int header (cmd, txCount, rxCount) followed by 32-int blocks. For
        // txCount 2 and rxCount 1, its size is 3 + 64 + 32 = 99 and the rx block starts at 67. The
        // arrays must hold at least txCount and rxCount entries.
        int[] buf = new int[(txCount * 32) + 3 + (rxCount * 32)];
        buf[0] = cmd;
        buf[1] = txCount;
        buf[2] = rxCount;
        // Tx blocks carry only the first nine fields. Rx blocks also carry aux9, aux10, micChannel
        // and, at offset 14, the mask.
        for (int i = 0; i < txCount; i++) {
            int offset = (i * 32) + 3;
            buf[offset] = txConfigs[i].period;
            buf[offset + 1] = txConfigs[i].pairedPeriod;
            buf[offset + 2] = txConfigs[i].mode;
            buf[offset + 3] = txConfigs[i].aux3;
            buf[offset + 4] = txConfigs[i].aux4;
            buf[offset + 5] = txConfigs[i].level;
            buf[offset + 6] = txConfigs[i].frameLength;
            buf[offset + 7] = txConfigs[i].blockLength;
            buf[offset + 8] = txConfigs[i].flags;
        }
        for (int i2 = 0; i2 < rxCount; i2++) {
            int offset2 = txCount * 32 * 1 * 1;
            int offset3 = (i2 * 32) + offset2 + 3;
            buf[offset3] = rxConfigs[i2].period;
            buf[offset3 + 1] = rxConfigs[i2].pairedPeriod;
            buf[offset3 + 2] = rxConfigs[i2].mode;
            buf[offset3 + 3] = rxConfigs[i2].aux3;
            buf[offset3 + 4] = rxConfigs[i2].aux4;
            buf[offset3 + 5] = rxConfigs[i2].level;
            buf[offset3 + 6] = rxConfigs[i2].frameLength;
            buf[offset3 + 7] = rxConfigs[i2].blockLength;
            buf[offset3 + 8] = rxConfigs[i2].flags;
            buf[offset3 + 9] = rxConfigs[i2].aux9;
            buf[offset3 + 10] = rxConfigs[i2].aux10;
            buf[offset3 + 11] = rxConfigs[i2].micChannel;
            buf[offset3 + 14] = rxConfigs[i2].mask;
        }
        Logger.info("APDU", String.format("SendPPSTestRequest3@%d", new Object[]{Clock.elapsedRealtime()}));
        AudioStore.writeMarker(6);
        int ret = Native.AudioSendPPSTestRequest3(buf, apduBuf, apduLen);
        // On success the same slots are copied back into the caller's objects, including aux12 and
        // aux13 for rx records.
        if (ret == 0) {
            for (int i3 = 0; i3 < txCount; i3++) {
                int offset4 = (i3 * 32) + 3;
                txConfigs[i3].period = buf[offset4];
                txConfigs[i3].pairedPeriod = buf[offset4 + 1];
                txConfigs[i3].mode = buf[offset4 + 2];
                txConfigs[i3].aux3 = buf[offset4 + 3];
                txConfigs[i3].aux4 = buf[offset4 + 4];
                txConfigs[i3].level = buf[offset4 + 5];
                txConfigs[i3].frameLength = buf[offset4 + 6];
                txConfigs[i3].blockLength = buf[offset4 + 7];
                txConfigs[i3].flags = buf[offset4 + 8];
            }
            for (int i4 = 0; i4 < rxCount; i4++) {
                int offset5 = txCount * 32 * 1 * 1;
                int offset6 = (i4 * 32) + offset5 + 3;
                rxConfigs[i4].period = buf[offset6];
                rxConfigs[i4].pairedPeriod = buf[offset6 + 1];
                rxConfigs[i4].mode = buf[offset6 + 2];
                rxConfigs[i4].aux3 = buf[offset6 + 3];
                rxConfigs[i4].aux4 = buf[offset6 + 4];
                rxConfigs[i4].level = buf[offset6 + 5];
                rxConfigs[i4].frameLength = buf[offset6 + 6];
                rxConfigs[i4].blockLength = buf[offset6 + 7];
                rxConfigs[i4].flags = buf[offset6 + 8];
                rxConfigs[i4].aux9 = buf[offset6 + 9];
                rxConfigs[i4].aux10 = buf[offset6 + 10];
                rxConfigs[i4].micChannel = buf[offset6 + 11];
                rxConfigs[i4].aux12 = buf[offset6 + 12];
                rxConfigs[i4].aux13 = buf[offset6 + 13];
                rxConfigs[i4].mask = buf[offset6 + 14];
            }
        }
        AudioStore.writeEvent(ret);
        Logger.info("APDU", String.format("SendPPSTestRequest3. exit@%d", new Object[]{Clock.elapsedRealtime()}));
        return ret;
    }

    /**
     * Note the order: rx is packed first at 0 and tx at 32, with the tx mask at 46. This is the
     * opposite of the argument order in sendPpsRequest. No log marker is written and nothing is
     * read back.
     */
    public static int setPpsParam( AudioChannelConfig rxConfig, AudioChannelConfig txConfig) {
        int[] buf = new int[128];
        buf[0] = rxConfig.period;
        buf[1] = rxConfig.pairedPeriod;
        buf[2] = rxConfig.mode;
        buf[3] = rxConfig.aux3;
        buf[4] = rxConfig.aux4;
        buf[5] = rxConfig.level;
        buf[6] = rxConfig.frameLength;
        buf[7] = rxConfig.blockLength;
        buf[8] = rxConfig.flags;
        buf[9] = rxConfig.aux9;
        buf[10] = rxConfig.aux10;
        buf[11] = rxConfig.micChannel;
        buf[32] = txConfig.period;
        buf[33] = txConfig.pairedPeriod;
        buf[34] = txConfig.mode;
        buf[35] = txConfig.aux3;
        buf[36] = txConfig.aux4;
        buf[37] = txConfig.level;
        buf[38] = txConfig.frameLength;
        buf[39] = txConfig.blockLength;
        buf[40] = txConfig.flags;
        buf[41] = txConfig.aux9;
        buf[42] = txConfig.aux10;
        buf[43] = txConfig.micChannel;
        buf[46] = txConfig.mask;
        return Native.AudioSetPPSParam3(buf);
    }

    /**
     * Passes the command and response buffers straight to Native.AudioSendAPDU, bracketed by
     * marker 1 and the result event in AudioStore.
     */
    public static int sendApdu( byte[] cmdBuf, int cmdLen, byte[] respBuf, int[] respLen) {
        AudioStore.writeMarker(1);
        int ret = Native.AudioSendAPDU(cmdBuf, cmdLen, respBuf, respLen);
        AudioStore.writeEvent(ret);
        return ret;
    }

    /**
     * The flags are reset before the thread starts. saveThreadRunning becomes true only once the
     * task runs. Calling this again starts a second thread that shares the same flags and
     * semaphore.
     */
    public static void startSaveThread() {
        saveThreadRunning = false;
        saveRequested = true;
        saveDone = false;
        saveThread = new Thread(new SaveAudioTask(), "SaveAudioConfigThread");
        saveThread.start();
    }

    /**
     * Only asks the loop to stop. Use waitForSaveDone to wait for it to exit.
     */
    public static void stopSaveThread() {
        saveRequested = false;
    }

    /**
     * Polls saveDone up to 30 times, 10 ms apart (about 300 ms). It returns without a signal if
     * the thread has not finished by then.
     */
    public static void waitForSaveDone() {
        int timeout = 0;
        while (!saveDone) {
            if (timeout >= 30) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            timeout++;
        }
    }

    /**
     * Adds a separator only when the directory lacks one, so "cfg" and "cfg/" both give
     * "cfg/esconf" where the separator is '/'.
     */
    public static void setConfigDirectory( String dir) {
        if (dir.endsWith(File.separator)) {
            configFilePath = dir + CONFIG_FILE_NAME;
        } else {
            configFilePath = dir + File.separator + CONFIG_FILE_NAME;
        }
    }

    /**
     * An interrupt is printed and swallowed, so the method can return without a permit.
     */
    public static void acquireSemaphore( Semaphore sem) {
        try {
            sem.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false both on timeout and on interrupt, so the save loop treats an interrupt like an
     * empty wait.
     */
    public static boolean tryAcquireWithTimeout( Semaphore sem, int timeoutMs) {
        try {
            return sem.tryAcquire((long) timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static void releaseSemaphore( Semaphore sem) {
        sem.release();
    }

    /**
     * Sends a blank config with flag 4. No file is read or written, since neither bit 1 nor bit 2
     * is set.
     */
    public static int applyConfig() {
        return syncConfig(4);
    }

    /**
     * Reads the stored or default config and sends it with flag 1, without writing the file back.
     */
    public static int loadConfig() {
        return syncConfig(1);
    }

    /**
     * Fills a blank config from the native side with flag 2 and stores the result. The result code
     * is dropped, so this always returns 0.
     */
    public static int saveConfig() {
        syncConfig(2);
        return 0;
    }
}
