/*
 * Throws an uncaught exception on a plain thread, waits until the bank server has a crash report
 * and the thread is dead, then checks the report's fields and that Home was destroyed.
 */
package com.zalreria.ksrcb.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalreria.ksrcb.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    @Test
    public void anUncaughtExceptionIsReportedToTheBankAndHomeCloses() throws Exception {
        final AppHarness h = AppHarness.start();
        // The exception is thrown off the main thread, so the uncaught exception handler runs on
        // that thread.
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                throw new IllegalStateException("crash for the report");
            }
        });
        thread.start();
        // runUntil returns false if the condition does not hold within 10000, and the assertion
        // then fails.
        assertTrue(h.runUntil(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                // Both conditions must hold: the report has arrived and the thread has ended, so
                // the handler is done before the checks below.
                return !h.server.crashReports.isEmpty() && !thread.isAlive();
            }
        }, 10000));
        Map<String, String> report = h.server.crashReports.get(0);
        // crashType holds the Class's toString form, which starts with "class ".
        assertEquals("class java.lang.IllegalStateException", report.get("crashType"));
        assertTrue(report.get("stacktrace").contains("crash for the report"));
        assertEquals("1.0.0", report.get("appVersion"));
        assertTrue(h.home().isDestroyed());
    }
}
