package com.mividex.driver.audio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.mividex.standin.ShadowNative;
import com.mividex.standin.StandInKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AudioCommTest {
    @Test
    public void apduReachesTheKeyInTheJack() {
        Application app = RuntimeEnvironment.getApplication();
        AudioComm comm = AudioComm.getInstance();
        comm.init(app);
        try {
            assertEquals(0, comm.getConnectState());
            ShadowNative.plugIn(app, new StandInKey("AUD0001", "123456"));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, comm.getConnectState());

            byte[] response = new byte[64];
            int[] length = new int[1];
            assertEquals(0, comm.transfer(new byte[]{0, (byte) 0xCA, 0, 0x5A, 0}, 5, response, length));
            assertEquals("AUD0001\u0090\u0000", new String(response, 0, length[0], java.nio.charset.StandardCharsets.ISO_8859_1));
        } finally {
            comm.release();
        }
    }
}
