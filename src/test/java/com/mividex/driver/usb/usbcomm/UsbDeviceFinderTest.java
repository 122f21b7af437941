package com.mividex.driver.usb.usbcomm;

import static org.junit.Assert.assertEquals;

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
public class UsbDeviceFinderTest {
    @Test
    public void apduReachesTheKeyOnTheUsbPort() {
        KeyUsbDevice.attach(RuntimeEnvironment.getApplication(), new StandInKey("USB0001", "123456"));
        UsbDeviceFinder finder = new UsbDeviceFinder(RuntimeEnvironment.getApplication());
        assertEquals(1, finder.connectionState);

        byte[] response = new byte[64];
        int[] length = {response.length};
        assertEquals(0, finder.helper.sendApdu(new byte[]{0, (byte) 0xCA, 0, 0x5A, 0}, 5, response, length));
        assertEquals("USB0001\u0090\u0000", new String(response, 0, length[0], java.nio.charset.StandardCharsets.ISO_8859_1));
    }
}
