/*
 * Stand-in for the audio modem of the native driver library (libslotapi), which can't be had:
 * Java bodies for the natives of com.mividex.driver.Native that carry APDUs to a key plugged into
 * the headset jack. The modem keeps its state here: the driver-ready and available flags that
 * AudioDriver sets, the config block that AudioConfigStore exchanges, and the plugged key.
 * Natives not written here keep Robolectric's default (nothing done, 0 returned).
 */
package com.mividex.standin;

import android.content.Context;
import android.content.Intent;

import com.mividex.driver.Native;
import com.mividex.driver.audio.AudioDriver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(Native.class)
public class ShadowNative {
    /** 0xE0601505: no key answers on the jack. */
    public static final int NO_DEVICE = 0xE0601505;
    /** 0xE0601503: the caller's response buffer is too small. */
    public static final int BUFFER_TOO_SMALL = 0xE0601503;

    private static StandInKey key;
    private static boolean driverReady;
    private static boolean available;
    private static int[] config;

    /** Plugs the key into the jack: the modem will reach it, and the system reports the plug (sticky, as Android does). */
    public static void plugIn(Context context, StandInKey standInKey) {
        key = standInKey;
        context.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG)
                .putExtra("state", 1).putExtra("microphone", 1).putExtra("name", "key"));
    }

    @Resetter
    public static void reset() {
        key = null;
        driverReady = false;
        available = false;
        config = null;
    }

    @Implementation
    protected static void AUDIOSetDrvReady(int flag) {
        driverReady = flag != 0;
    }

    @Implementation
    protected static void AudioSetAvailable(int cmd) {
        available = cmd != 0;
    }

    private static boolean linked() {
        return key != null && driverReady && available && AudioDriver.isHeadsetMicOn();
    }

    /** Flag 2 only reads the modem's config; every other call also takes the one given. */
    @Implementation
    protected static int AudioConfig(int target, int[] inOut) {
        if (config == null || target != 2) {
            config = inOut.clone();
        }
        System.arraycopy(config, 0, inOut, 0, Math.min(config.length, inOut.length));
        return 0;
    }

    @Implementation
    protected static int AudioWaitStatus(boolean cancel, byte[] errorCode, byte[] clientId) {
        if (cancel || !linked()) {
            return NO_DEVICE;
        }
        errorCode[0] = 0;
        clientId[0] = 0;
        return 0;
    }

    @Implementation
    protected static int AudioSendAPDU(byte[] command, int length, byte[] response, int[] responseLength) {
        if (!linked()) {
            return NO_DEVICE;
        }
        byte[] answer = key.transmit(java.util.Arrays.copyOf(command, length));
        if (answer.length > responseLength[0] || answer.length > response.length) {
            return BUFFER_TOO_SMALL;
        }
        System.arraycopy(answer, 0, response, 0, answer.length);
        responseLength[0] = answer.length;
        return 0;
    }
}
