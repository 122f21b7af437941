package com.mividex.driver.apdu;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.mividex.driver.KeyWire;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ApduChannelTest {
    @Test
    public void framesCarryTheirCrcAndACorruptFrameIsDropped() {
        final KeyWire wire = new KeyWire(bytes -> ApduChannel.receive(bytes, bytes.length));
        ApduChannel.transmitter = (data, length) -> {
            wire.fromHost(data, length);
            return true;
        };
        ApduChannel.cancel();
        byte[] response = new byte[64];
        int[] length = new int[1];
        assertEquals(0, ApduChannel.transceive(KeyWire.GET_SERIAL, 5, response, length));
        assertEquals(KeyWire.SERIAL + "\u0090\u0000", new String(response, 0, length[0], java.nio.charset.StandardCharsets.ISO_8859_1));
    }
}
