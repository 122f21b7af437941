/*
 * Buffers log lines in a 40960-byte array and writes them to file in batches; each public method
 * is synchronized on the class, so the private helpers run under that lock. Nothing is written
 * while file is null.
 */
package com.mividex.driver.apdu;

import android.os.SystemClock;

import java.io.FileOutputStream;
import java.io.IOException;

public final class FileLogger {
    static boolean enabled;
    static FileOutputStream file;
    static byte[] buffer;
    static int bufferLen;

    static {
        file = null;
        enabled = true;
        buffer = new byte[40960];
        bufferLen = 0;
    }

    /**
     * Called after each exchange; flushes once more than 20480 bytes are waiting.
     */
    public static synchronized void flushIfFull() {
        if (enabled && bufferLen > 20480) flush();
    }

    public static synchronized void log(String data) {
        if (enabled) append2(data.getBytes());
    }

    /**
     * Line format: title, byte count, @, boot-time milliseconds, colon, then each byte as two hex
     * digits.
     */
    public static synchronized void logHex(String title, byte[] buffer, int size) {
        if (enabled) {
            String text = title + size + "@" + SystemClock.elapsedRealtime() + ":";
            for (int i = 0; i < size; i++)
                text += String.format("%02X", buffer[i + 0]);
            append2((text + "\n").getBytes());
        }
    }

    private static void append2(byte[] data) {
        if (enabled && file != null) {
            // An entry that would overflow flushes first; one larger than the whole buffer then
            // goes straight to file.
            if (bufferLen + data.length > buffer.length) {
                flush();
                if (data.length > buffer.length) {
                    try {
                        file.write(data);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return;
                }
            }
            System.arraycopy(data, 0, buffer, bufferLen, data.length);
            // Flushes whenever more than 30720 bytes are held.
            if ((bufferLen += data.length) > 0x7800) {
                flush();
            }
        }
    }

    private static void flush() {
        if (enabled) {
            try {
                file.write(buffer, 0, bufferLen);
            } catch (IOException e) {
                e.printStackTrace();
            }
            bufferLen = 0;
        }
    }
}
