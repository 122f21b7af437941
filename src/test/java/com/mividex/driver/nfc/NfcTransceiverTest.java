/*
 * Checks NfcTransceiver before and after an IsoDep tag is set. With none it returns a fixed error
 * code without reaching a key, and once a StandInKey is tapped the APDU reaches it.
 */
package com.mividex.driver.nfc;

import static org.junit.Assert.assertEquals;

import com.mividex.standin.ShadowKeyIsoDep;
import com.mividex.standin.StandInKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NfcTransceiverTest {
    @Test
    public void apduReachesTheTappedKey() {
        NfcTransceiver transceiver = new NfcTransceiver();
        byte[] response = new byte[64];
        int[] length = {response.length};
        assertEquals(-530573055, transceiver.transceive(new byte[]{0, (byte) 0xCA, 0, 0x5A, 0}, 5, response, length));

        transceiver.setIsoDep(ShadowKeyIsoDep.tap(new StandInKey("NFC0001", "123456")));
        // The array holds eight bytes but only the first seven are sent (Lc 2, PIN "00"), so the
        // wrong PIN gets 63C5, five tries left.
        byte[] verify = {0, 0x20, 0, (byte) 0x81, 2, '0', '0', 0};
        assertEquals(0, transceiver.transceive(verify, 7, response, length));
        assertEquals("63C5", String.format("%02X%02X", response[0], response[1]));
        assertEquals(2, length[0]);
    }
}
