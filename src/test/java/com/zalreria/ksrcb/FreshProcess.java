package com.zalreria.ksrcb;

import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;

import com.mividex.driver.apdu.ClassicBluetoothApi;
import com.mividex.driver.audio.AudioComm;
import com.mividex.driver.ble.BleDeviceManager;
import com.mividex.driver.config.BluetoothManager2;
import com.mividex.driver.usb.UsbTransport;
import com.mividex.standin.ShadowKeyServerSocket;
import com.mividex.standin.ShadowNative;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/**
 * Each test starts as a new process of the app would. Robolectric gives every test a new
 * Application but keeps the classes, and it runs no @Resetter of the shadows named in
 * robolectric.properties: the state below, kept in statics, would reach whichever test comes next.
 * Robolectric runs this before each test (registered in META-INF/services).
 */
public class FreshProcess implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        ShadowNative.reset();
        ShadowKeyServerSocket.reset();
        // receivers registered by an earlier test's activities
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // roots read from an earlier test's storage folders
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // driver singletons holding an earlier test's context, adapter and receivers
        for (Class<?> driver : new Class<?>[] {AudioComm.class, BleDeviceManager.class, BluetoothManager2.class,
                UsbTransport.class, ClassicBluetoothApi.class}) {
            ReflectionHelpers.setStaticField(driver, "instance", null);
        }
    }
}
