/*
 * Connects a host-side framing under test to a StandInKey through KeyFrameLink. fromHost checks
 * each outgoing frame against the expected bytes and hands it to the link; the link answers
 * through send, which forwards frames to the ToHost target. The tests point ToHost at
 * ApduChannel.receive or at a buffer read by a BleComm, so the same expected frames and corruption
 * apply to both framings. The corrupt flag is shared state, so a wire serves one exchange.
 */
package com.mividex.driver;

import com.mividex.standin.KeyFrameLink;
import com.mividex.standin.StandInKey;

import java.util.Arrays;

/**
 * Test wire between one of the driver's framings and the stand-in key. A host frame that is not
 * byte for byte one of HOST_FRAMES (or a host-name frame, op 10) fails the test at once. The
 * key's first fetched part (op 85) goes to the host twice, first with one payload byte flipped,
 * so only a framing that checks the CRC ends up with the right answer.
 */
public class KeyWire implements KeyFrameLink.Sink {
    /** The frames the driver must send for GET DATA 00 CA 00 5A 00: status, command (op 8), fetch of the 10-byte answer. */
    public static final String[] HOST_FRAMES = {"FFAA0003FFFC013806", "FFAA0008FFF70800CA005A00AD7E", "FFAA0007FFF8020000000A40DB"};
    public static final byte[] GET_SERIAL = {0, (byte) 0xCA, 0, 0x5A, 0};
    public static final String SERIAL = "WIRE0001";

    public interface ToHost {
        void deliver(byte[] bytes);
    }

    private final KeyFrameLink link = new KeyFrameLink(new StandInKey(SERIAL, "123456"), this);
    private final ToHost toHost;
    private boolean corrupt = true;

    public KeyWire(ToHost toHost) {
        this.toHost = toHost;
    }

    public void fromHost(byte[] data, int length) {
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < length; i++) {
            hex.append(String.format("%02X", data[i]));
        }
        // Byte 6 holds the op code. The rest of the frame is compared as upper-case hex of its
        // first length bytes, so a frame differing in any byte, including its CRC, throws.
        if (data[6] != 0x10 && !Arrays.asList(HOST_FRAMES).contains(hex.toString())) {
            throw new AssertionError("host frame " + hex);
        }
        link.receive(data, 0, length);
    }

    @Override
    public void send(byte[] frame) {
        // corrupt starts true and is cleared on the first op 0x85 frame, so exactly one damaged
        // copy is sent, always ahead of the intact frame.
        if (corrupt && (frame[6] & 0xFF) == 0x85) {
            corrupt = false;
            byte[] bad = Arrays.copyOf(frame, frame.length);
            // Only byte 7 changes while the trailing bytes stay as sent, so a framing that checks
            // the CRC must drop this copy and keep the intact one that follows.
            bad[7] ^= 0x01;
            toHost.deliver(bad);
        }
        toHost.deliver(frame);
    }
}
