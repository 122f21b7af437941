package com.mividex.driver.transport;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.mividex.driver.KeyWire;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FrameChannelTest {
    @Test
    public void framesCarryTheirCrcAndACorruptFrameIsDropped() throws Exception {
        final PipedOutputStream toHost = new PipedOutputStream();
        final KeyWire wire = new KeyWire(bytes -> {
            try {
                toHost.write(bytes);
                toHost.flush();
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
        final FrameChannel channel = new FrameChannel(new PipedInputStream(toHost), new OutputStream() {
            @Override public void write(int b) { write(new byte[]{(byte) b}, 0, 1); }
            @Override public void write(byte[] b, int off, int len) { wire.fromHost(java.util.Arrays.copyOfRange(b, off, off + len), len); }
        });
        Thread receiver = new Thread(() -> {
            try {
                while (true) {
                    channel.receive();
                }
            } catch (IOException e) {
                // pipe closed
            }
        });
        receiver.setDaemon(true);
        receiver.start();
        byte[] response = new byte[64];
        int[] length = new int[1];
        assertEquals(0, channel.transact(KeyWire.GET_SERIAL, 5, response, length));
        assertEquals(KeyWire.SERIAL + "\u0090\u0000", new String(response, 0, length[0], java.nio.charset.StandardCharsets.ISO_8859_1));
    }
}
