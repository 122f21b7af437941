/*
 * Robolectric tests of the home web container: the start sequence from launch to closing the
 * splash, and the inactivity timeout. AppHarness launches the app and simulates the page's load
 * and ready signals, and advance moves fake time. The second test waits, in real time, until the
 * touch countdown has started on its own thread before it moves the clock.
 */
package com.zalreria.ksrcb.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.CountDownTimer;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.zalreria.ksrcb.AppHarness;
import com.zalreria.ksrcb.guide.ViewPagerActivity;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HomeCdvActivityTest {

    @Test
    public void startLoadsTheStartPageAndThePageReadyClosesTheSplash() throws Exception {
        AppHarness h = AppHarness.launch();
        // The start page is the server's index page.
        assertEquals(h.server.url() + "vmobile/app/pmobile/index.html", h.startPageUrl());
        SplashScreenActivity splash = h.shown(SplashScreenActivity.class);
        // A finished page load alone leaves the splash open; only the page's ready call closes it.
        h.pageLoaded();
        assertFalse(splash.isDestroyed());

        assertEquals(PluginResult.Status.OK.ordinal(), h.pageReady().getStatus());
        assertTrue(splash.isDestroyed());
        // On the first start, the guide screen follows the splash.
        assertNotNull(h.shown(ViewPagerActivity.class));
    }

    @Test
    public void fiveMinutesWithoutTouchAfterABackKeyTellThePageUserStateChanged() throws Exception {
        AppHarness h = AppHarness.atHome();
        assertEquals(h.home(), h.top());
        // Only the back key's DOWN is sent, without an UP.
        h.home().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

        long now = SystemClock.uptimeMillis();
        h.home().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        h.home().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        // the UP starts the countdown on a thread of its own
        for (int i = 0; i < 1000 && !started(h.home().touchTimer); i++) {
            Thread.sleep(10);
        }
        // 299000 ms passes with no event; one more second reaches 300000 ms, five minutes, and the
        // page gets the userstatechanged event.
        h.advance(299000);
        assertFalse(String.valueOf(h.lastLoadedUrl()).contains("userstatechanged"));
        h.advance(1000);
        assertTrue(h.lastLoadedUrl().contains("cordova.fireDocumentEvent('userstatechanged'"));
    }

    private static boolean started(CountDownTimer timer) {
        synchronized (timer) { // start() holds it until its first tick is queued
            // The private stop time is zero until start() sets it to a point in the future.
            return ReflectionHelpers.<Long>getField(timer, "mStopTimeInFuture") > 0;
        }
    }
}
