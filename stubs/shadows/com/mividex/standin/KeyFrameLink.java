/*
 * Stand-in for the serial link inside the hardware key: the key's side of the frame protocol that
 * BleCommHelper, ApduChannel and FrameChannel speak over BLE and classic Bluetooth.
 *
 * Frame: FF AA, len (2 bytes, big-endian), ~len, op, payload, CRC-16 (poly 0x8005, start 0, MSB
 * first, big-endian) over the four length bytes, op and payload; len counts op + payload + CRC.
 * Host ops: 00 / 08 a command APDU (the op toggles per new command; the same op again is a
 * repeat and is not run twice), 01 status request, 02 fetch (offset, length: 2 bytes each), 04
 * busy ack, 10 host name (32 bytes). Key ops: 80 command taken, 81 frame refused (bad CRC), 83
 * status (state: 1 ready, 3 answer ready; answer length 2 bytes; the last command op, FF before
 * any), 85 a fetched part of the answer, 90 name taken.
 */
package com.mividex.standin;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public class KeyFrameLink {
    public interface Sink {
        void send(byte[] bytes);
    }

    private final StandInKey key;
    private final Sink sink;
    private byte[] input = new byte[0];
    private int lastOp = 0xFF;
    private byte[] answer;

    public KeyFrameLink(StandInKey key, Sink sink) {
        this.key = key;
        this.sink = sink;
    }

    /** Bytes from the host, in any split; each complete frame is answered through the sink. */
    public synchronized void receive(byte[] data, int offset, int length) {
        byte[] joined = Arrays.copyOf(input, input.length + length);
        System.arraycopy(data, offset, joined, input.length, length);
        int i = 0;
        while (joined.length - i >= 6) {
            int len = (joined[i + 2] & 0xFF) << 8 | joined[i + 3] & 0xFF;
            boolean sync = (joined[i] & 0xFF) == 0xFF && (joined[i + 1] & 0xFF) == 0xAA;
            if (!sync || (joined[i + 4] & 0xFF) != (~len >> 8 & 0xFF) || (joined[i + 5] & 0xFF) != (~len & 0xFF) || len < 3) {
                i++;
                continue;
            }
            if (joined.length - i < 6 + len) {
                break;
            }
            if (crc16(joined, i + 2, 4 + len) != 0) {
                sink.send(frame(0x81, new byte[0]));
            } else {
                onFrame(joined[i + 6] & 0xFF, Arrays.copyOfRange(joined, i + 7, i + 4 + len));
            }
            i += 6 + len;
        }
        input = Arrays.copyOfRange(joined, i, joined.length);
    }

    private void onFrame(int op, byte[] payload) {
        switch (op) {
            case 0x00:
            case 0x08:
                if (op != lastOp || answer == null) {
                    lastOp = op;
                    sink.send(frame(0x80, new byte[0]));
                    answer = key.transmit(payload);
                }
                sendStatus();
                break;
            case 0x01:
                sendStatus();
                break;
            case 0x02:
                int from = (payload[0] & 0xFF) << 8 | payload[1] & 0xFF;
                int count = (payload[2] & 0xFF) << 8 | payload[3] & 0xFF;
                sink.send(frame(0x85, Arrays.copyOfRange(answer, from, Math.min(answer.length, from + count))));
                break;
            case 0x10:
                sink.send(frame(0x90, new byte[0]));
                break;
            default:
                break;
        }
    }

    private void sendStatus() {
        int n = answer == null ? 0 : answer.length;
        sink.send(frame(0x83, new byte[]{(byte) (answer == null ? 1 : 3), (byte) (n >> 8), (byte) n, (byte) lastOp}));
    }

    public static byte[] frame(int op, byte[] payload) {
        int len = payload.length + 3;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0xFF);
        out.write(0xAA);
        out.write(len >> 8);
        out.write(len);
        out.write(~len >> 8);
        out.write(~len);
        out.write(op);
        out.write(payload, 0, payload.length);
        byte[] f = out.toByteArray();
        int crc = crc16(f, 2, f.length - 2);
        out.write(crc >> 8);
        out.write(crc);
        return out.toByteArray();
    }

    public static int crc16(byte[] data, int offset, int length) {
        int crc = 0;
        for (int i = offset; i < offset + length; i++) {
            for (int bit = 7; bit >= 0; bit--) {
                boolean top = (crc & 0x8000) != 0;
                crc = (crc << 1) & 0xFFFF;
                if (top ^ ((data[i] >> bit & 1) != 0)) {
                    crc ^= 0x8005;
                }
            }
        }
        return crc;
    }
}
