/*
 * Attaches a USB StandInKey, starts the UsbConnection singleton and waits for its polling to find
 * the key, then sends a PIN check through it. stop() sits in finally so the polling ends even when
 * an assertion fails, because the next test gets the same instance.
 */
package com.mividex.driver.config;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.mividex.standin.KeyUsbDevice;
import com.mividex.standin.StandInKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UsbConnectionTest {
    @Test
    public void apduReachesTheKeyFoundByPolling() throws Exception {
        KeyUsbDevice.attach(RuntimeEnvironment.getApplication(), new StandInKey("USB0002", "123456"));
        UsbConnection usb = UsbConnection.getInstance();
        usb.start(RuntimeEnvironment.getApplication());
        try {
            // the transport polls for vendor 7848 once a second
            for (int i = 0; i < 100 && usb.getStatus() != 1; i++) {
                // Each round advances the main looper a simulated second for the next poll and
                // sleeps 20 ms so transport threads can run; after 100 rounds the assertion below
                // fails.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
                Thread.sleep(20);
            }
            assertEquals(1, usb.getStatus());

            byte[] response = new byte[64];
            int[] length = {response.length};
            // VERIFY with P2 0x81 and Lc 6 carries the StandInKey's PIN 123456, so the key answers
            // with a bare status word starting 0x90, and length[0], passed in as the capacity,
            // comes back as 2.
            byte[] verify = {0, 0x20, 0, (byte) 0x81, 6, '1', '2', '3', '4', '5', '6'};
            assertEquals(0, usb.transceive(verify, verify.length, response, length));
            assertEquals(2, length[0]);
            assertEquals((byte) 0x90, response[0]);
        } finally {
            usb.stop();
        }
    }
}
