package com.mividex.slotapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.mividex.standin.KeyUsbDevice;
import com.mividex.standin.StandInKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UsbSlotDeviceTest {
    @Test
    public void apduReachesTheKeyOnTheUsbPortThroughTheSlotApisDevice() {
        KeyUsbDevice.attach(RuntimeEnvironment.getApplication(), new StandInKey("USB0001", "123456"));
        BaseDevice device = SlotApi.getInstance(RuntimeEnvironment.getApplication()).createDevice(new DeviceRequest(4));
        assertTrue(device instanceof UsbSlotDevice && device.connect());

        byte[] response = new byte[64];
        int[] length = {response.length};
        assertEquals(0, device.transmit(new byte[]{0, (byte) 0xCA, 0, 0x5A, 0}, 5, response, length));
        assertEquals("USB0001\u0090\u0000", new String(response, 0, length[0], java.nio.charset.StandardCharsets.ISO_8859_1));
    }
}
