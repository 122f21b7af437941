/*
 * Tests the CCPaySvc plugin through PluginHost, which runs the plugin manager's exec and reads
 * each answer from the native-to-JS queue. startUnionPay answers at once, but the pay activity is
 * not started within that exec call. The test therefore polls the main looper until the host
 * records a started activity, then checks its class and extras.
 */
package com.zalreria.cordova.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.unionpay.uppay.PayActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** CCPaySvc through Cordova's plugin manager (a plain CordovaActivity hosts it until Home builds). */
@RunWith(RobolectricTestRunner.class)
public class CCPaySvcTest {

    @Test
    public void startUnionPayAnswersAtOnceAndOpensUnionPayWithTheTn() throws Exception {
        PluginHost page = new PluginHost();
        // startUnionPay answers ErrorCode 0 during exec itself, before any activity start can be
        // seen.
        assertEquals(0, page.exec("CCPaySvc", "startUnionPay", "20240301103000123456").getInt("ErrorCode"));
        Intent pay = null;
        // Polls at most 1000 times at 10 ms each (about 10 s). Each round idles the main looper so
        // that work posted to it runs, then asks the host for a started activity.
        for (int i = 0; pay == null && i < 1000; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            pay = shadowOf(page.host).getNextStartedActivity();
        }
        assertEquals(PayActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals("20240301103000123456", pay.getStringExtra("tn"));
        assertEquals("00", pay.getStringExtra("mode"));

        // Without a tn the call is refused with ErrorCode 1. The loop below then gives any posted
        // start 50 rounds (about half a second) to show up before asserting that none did.
        assertEquals(1, page.exec("CCPaySvc", "startUnionPay").getInt("ErrorCode"));
        for (int i = 0; i < 50; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNull(shadowOf(page.host).getNextStartedActivity()); // a call without a tn pays no earlier one again
    }

    @Test
    public void finishPayTaskKeepsTheCallAndAnEmptyTnIsRefused() throws Exception {
        PluginHost page = new PluginHost();
        // finishPayTask puts nothing on the queue, so exec returns null and the callback stays
        // open. An empty tn is refused with ErrorCode 1, and an unknown action answers ErrorCode
        // 2.
        assertNull(page.exec("CCPaySvc", "finishPayTask"));
        assertEquals(1, page.exec("CCPaySvc", "startUnionPay", "").getInt("ErrorCode"));
        assertEquals(2, page.exec("CCPaySvc", "queryPay").getInt("ErrorCode"));
    }
}
