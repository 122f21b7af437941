/*
 * Runs before each test's application state is set up. It resets the shadows' statics, drops
 * LocalBroadcastManager's singleton, empties FileProvider's cache of roots and sets two app
 * statics back to their starting values.
 */
package com.zalreria.ksrcb;

import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;

import com.mividex.standin.ShadowKeyServerSocket;
import com.mividex.standin.ShadowNative;
import com.zalreria.ksrcb.constant.CCBuildConfig;
import com.zalreria.ksrcb.constant.Constant;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/**
 * Robolectric gives every test a new Application but keeps the classes, and it runs no @Resetter
 * of the shadows named in robolectric.properties: state kept in statics would reach whichever test
 * comes next. This clears it before each test, as a new process of the app would start
 * (registered in META-INF/services; Robolectric runs it in the test's sandbox). The key drivers'
 * singletons stay: their threads outlive a test and would make new ones off the main thread.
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
        // the keyboard modulus an earlier page set (the device id of a gesture depends on it),
        // the cashier mode an earlier test chose
        Constant.publicModulus = null;
        // 0 is the mode every test starts in; tests that need mode 1 set it themselves.
        CCBuildConfig.appPayMode = 0;
    }
}
