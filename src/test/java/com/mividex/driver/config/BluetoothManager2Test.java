/*
 * Connects a StandInKey over Bluetooth serial and checks that an APDU sent through the
 * BluetoothManager2 singleton reaches it. The listener must be set before enable() and before the
 * key connects, or the EVENT_CONNECTED that releases the latch could be missed. transceive is
 * called only after the latch opens.
 */
package com.mividex.driver.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;

import com.mividex.standin.KeySppLink;
import com.mividex.standin.StandInKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BluetoothManager2Test {
    @Test
    public void apduReachesTheKeyConnectedToTheServer() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        final CountDownLatch connected = new CountDownLatch(1);
        BluetoothManager2 manager = BluetoothManager2.getInstance(RuntimeEnvironment.getApplication());
        manager.setListener(event -> {
            if (event == BluetoothManager2.EVENT_CONNECTED) {
                connected.countDown();
            }
        });
        manager.enable();
        // The key dials in to the app as the remote device at this address, with the manager as
        // the server side it reaches.
        KeySppLink.connectToApp(new StandInKey("SPP0002", "123456"), adapter.getRemoteDevice("00:11:22:33:44:66"));
        assertTrue(connected.await(20, TimeUnit.SECONDS));

        byte[] response = new byte[300];
        int[] length = new int[1];
        byte[] readCertificate = {0, (byte) 0xB0, (byte) 0x81, 0, 0};
        // Zero means success. The reply is expected to be 258 bytes long and to start with 0x30,
        // the DER SEQUENCE tag that opens a certificate.
        assertEquals(0, manager.transceive(readCertificate, 5, response, length));
        assertEquals(258, length[0]);
        assertEquals(0x30, response[0]);
        manager.stop();
    }
}
