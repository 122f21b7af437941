/*
 * Splits a byte block into text segments in one of two layouts, chosen by its first byte: zero
 * selects the isV5 layout with a 5-byte header per segment, and any other value is a fixed segment
 * size. parse cuts out each segment and parseSegment decodes its text and tag. The old flag comes
 * from a header bit in isV5, and from the local Bluetooth adapter name otherwise.
 */
package com.mividex.slotapi;

import android.bluetooth.BluetoothAdapter;

import com.mividex.driver.util.ByteUtils;
import com.mividex.support.Logger;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class TextSegment {
    public static final int ENCODING_UTF8 = 0;
    public static final int ENCODING_GBK = 1;
    public static final int ENCODING_UNICODE = 2;
    private static final String TAG = TextSegment.class.getSimpleName();
    /**
     * Indexed by the low two bits of isV5 header byte 3. The value 3 has no entry, so such text
     * decodes with the platform default charset.
     */
    private static final String[] ENCODINGS = {"utf-8", "gbk", "unicode"};
    protected String text;
    protected byte[] tag;
    protected boolean is_old = false;

    private TextSegment(String text, byte[] tag, boolean is_old) {
        this.text = text;
        this.tag = tag;
        this.is_old = is_old;
    }

    /**
     * Both length and data.length bound the walk. A segment running past the array ends it, and
     * rejected fixed-layout blocks appear as null entries.
     */
    protected static List<TextSegment> parse(byte[] data, int length) {
        List<TextSegment> result = new ArrayList<TextSegment>();
        Logger.info(TAG, ByteUtils.toHex(data));
        if (data == null || data.length == 0) {
            return result;
        }
        int segmentLength = data[0] & 0xFF;
        boolean isV5 = segmentLength == 0;
        if (isV5) {
            Logger.info(TAG, "isV5");
            // a V5 segment is a 5-byte header followed by the text, whose length is at offset 4
            for (int i = 0; i < length - 1; ) {
                if (i + 5 > data.length) {
                    break;
                }
                // A length byte of 3 gives size 8, the header plus three text bytes, and the next
                // segment starts 8 bytes on.
                int size = (data[i + 4] & 0xFF) + 5;
                Logger.info(TAG, String.format("segmentLength: %d", size));
                if (i + size > data.length) {
                    break;
                }
                byte[] buffer = new byte[size];
                System.arraycopy(data, i, buffer, 0, size);
                result.add(parseSegment(true, buffer));
                i += size;
            }
        } else {
            Logger.info(TAG, "isV4");
            for (int i = 0; i < length - 1; ) {
                if (i + segmentLength > data.length) {
                    break;
                }
                // Blocks start at i, so the first block includes the length byte, and one byte is
                // skipped between blocks. For example, data[0] = 4 and length 10 give blocks 0..3
                // and 5..8.
                byte[] buffer = new byte[segmentLength];
                System.arraycopy(data, i, buffer, 0, segmentLength);
                result.add(parseSegment(false, buffer));
                i += segmentLength + 1;
            }
        }
        return result;
    }

    private static TextSegment parseSegment(boolean isV5, byte[] data) {
        String text;
        byte[] tag;
        boolean is_old = true;
        if (isV5) {
            tag = new byte[]{data[1]};

            // A byte 3 of 0x05 gives encoding 1, gbk, and has bit 2 set, so is_old is true.
            int encoding = data[3] & 0x03;
            text = encoding < ENCODINGS.length ? ENCODINGS[encoding] : null;
            byte[] buffer = new byte[data[4] & 0xFF];
            System.arraycopy(data, 5, buffer, 0, buffer.length);
            if (text == null) {
                text = new String(buffer);
            } else {
                try {
                    text = new String(buffer, text);
                } catch (UnsupportedEncodingException ex) {
                    Logger.debug(TAG, ex.getLocalizedMessage());
                    text = new String(buffer);
                }
            }
            is_old = (data[3] & 0x04) != 0;
        } else {
            tag = data;
            int i = 0;
            byte[] buffer;
            // the text ends at the first zero byte, at most 32 bytes in
            while (data[i] != 0 && i + 1 < 32) {
                // The counter stops at 31, keeping at most 31 bytes. A buffer of four nonzero
                // bytes runs out first and yields null.
                if (i + 1 >= data.length) {
                    return null;
                }
                i++;
            }
            buffer = new byte[i];
            System.arraycopy(data, 0, buffer, 0, buffer.length);
            try {
                text = new String(buffer, "utf-8");
            } catch (UnsupportedEncodingException ex) {
                Logger.debug(TAG, ex.getLocalizedMessage());
                text = new String(buffer);
            }
            // is_old stays true only if the name equals the text, or is over 32 UTF-8 bytes and
            // starts with it. For example, text Key keeps it for name Key but clears it for KeyA.
            // Pattern.quote keeps the text literal in the regex.
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            String name = adapter.getName();
            byte[] bytes;
            try {
                bytes = name.getBytes("utf-8");
            } catch (UnsupportedEncodingException ex) {
                bytes = name.getBytes();
                Logger.debug(TAG, ex.getLocalizedMessage());
            }
            // a name longer than 32 bytes only needs to start with the text, a shorter one must equal it
            if ((isV5 || bytes.length <= 32 || !name.matches("^" + Pattern.quote(text) + ".*$")) &&
                    !name.matches("^" + Pattern.quote(text) + "$")) {
                is_old = false;
            }
        }

        return new TextSegment(text, tag, is_old);
    }

    public String getText() {
        return text;
    }

    public boolean isOld() {
        return is_old;
    }
}
