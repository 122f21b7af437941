package com.mividex.driver.apdu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
public class ClassicBluetoothApiTest {
    private static final String ADDRESS = "00:11:22:33:44:55";

    @Test
    public void apduReachesTheKeyOverSpp() throws Exception {
        KeySppLink.answerAt(new StandInKey("SPP0001", "123456"), BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS));
        final CountDownLatch connected = new CountDownLatch(1);
        ClassicBluetoothApi api = ClassicBluetoothApi.getInstance(RuntimeEnvironment.getApplication());
        api.setCallback(new MessageSink() {
            @Override public void onStatus(String text) { }
            @Override public void onMessage(String text) { connected.countDown(); }
            @Override public void onError(String text) { }
        });
        api.connectByAddress(ADDRESS, true);
        assertTrue(connected.await(20, TimeUnit.SECONDS));

        byte[] response = new byte[64];
        int[] length = new int[1];
        assertEquals(0, api.transceive(new byte[]{0, (byte) 0xCA, 0, 0x5A, 0}, 5, response, length));
        assertEquals("SPP0001\u0090\u0000", new String(response, 0, length[0], java.nio.charset.StandardCharsets.ISO_8859_1));
        api.reset();
    }
}
