/*
 * Robolectric test of the AR scan screen's app-key registration, with a plain Application so the
 * app's own startup does not run. After the camera permission is granted and the screen is
 * created, five seconds of main-looper time are run. The test then checks that nothing is left
 * scheduled and that the refused result was stored in the "ARScanCode" preferences.
 */
package com.zalreria.ksrcb.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.os.Looper;

import java.time.Duration;

import com.albeno.sdk.activity.ISARSDKActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * The plain Application keeps the app's own application class from starting.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ARScanActivityTest {

    @Test
    public void refusedAppKeyIsSavedAndRegisteringStops() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Robolectric.buildActivity(ARScanActivity.class).setup();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Five seconds of fake time let every retry or callback that registration schedules run.
        looper.idleFor(Duration.ofSeconds(5));
        // Duration.ZERO means the main looper has no further task queued, so registration has not
        // scheduled another attempt.
        assertEquals("registering goes on", Duration.ZERO, looper.getNextScheduledTaskTime());
        assertEquals(ISARSDKActivity.AUTH_REFUSED,
                app.getSharedPreferences("ARScanCode", Context.MODE_PRIVATE).getInt("code", -1));
    }
}
