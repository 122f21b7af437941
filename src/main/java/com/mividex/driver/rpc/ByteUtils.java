/*
 * Static helpers that encode and decode fixed-width integers in byte arrays at caller-given
 * offsets. Most fields are little-endian and a few are big-endian. There are also helpers for
 * ASCII name matching and for copying with a length guard. No bounds are checked: each call
 * assumes the offset and count fit the array, and an out-of-range index throws. The array helpers
 * step through the buffer and the value array together, calling the single-value reader or writer
 * once per element.
 */
package com.mividex.driver.rpc;

public class ByteUtils {

    /**
     * Writes count ints as consecutive 4-byte little-endian groups; for example count 2 from off 8
     * fills bytes 8 through 15 of buf.
     */
    public static void writeIntArrayLe(byte[] buf, int off, int[] values, int index, int count) {
        for (int i = 0; i < count; i++) {
            writeIntLe(buf, off, values[index]);
            off += 4;
            index++;
        }
    }

    public static void writeShortLe(byte[] buf, int off, short value) {
        buf[off++] = (byte) (value & 0xFF);
        buf[off] = (byte) ((value >> 8) & 0xFF);
    }

    /**
     * Builds the two bytes into an unsigned value 0..65535, then folds it into the signed short
     * range: bytes 00 80 give 32768, which becomes -32768.
     */
    public static short readShortLe(byte[] buf, int off) {
        long b0 = ((long) (buf[off++] & 0xFF)) & 0xFFL;
        long b1 = (((long) (buf[off] & 0xFF)) & 0xFFL) << 8;
        long sum = b0 + b1;
        if (sum <= 32767L) {
            return (short) sum;
        }
        return (short) (sum - 65536L);
    }

    /**
     * A zero or negative length does nothing, so callers may pass a null array whenever the length
     * is not positive.
     */
    public static void copyBytes(byte[] dst, int dstOff, byte[] src, int srcOff, int length) {
        if (length > 0) {
            System.arraycopy(src, srcOff, dst, dstOff, length);
        }
    }

    /**
     * Most significant byte first: 0x01020304 is stored as 01 02 03 04 from off.
     */
    public static void writeIntBe(byte[] buf, int off, int value) {
        long val = ((long) value) & 0xFFFFFFFFL;
        buf[off + 3] = (byte) (val & 0xFF);
        buf[off + 2] = (byte) ((val >> 8) & 0xFF);
        buf[off + 1] = (byte) ((val >> 16) & 0xFF);
        buf[off] = (byte) ((val >> 24) & 0xFF);
    }

    public static void writeShortArrayLe(byte[] buf, int off, short[] values, int index, int count) {
        for (int i = 0; i < count; i++) {
            writeShortLe(buf, off, values[index]);
            off += 2;
            index++;
        }
    }

    public static void readIntArrayLe(int[] out, int index, byte[] buf, int off, int count) {
        for (int i = 0; i < count; i++) {
            out[index] = ByteUtils.readIntLe(buf, off);
            off += 4;
            index++;
        }
    }

    public static void readShortArrayLe(short[] out, int index, byte[] buf, int off, int count) {
        for (int i = 0; i < count; i++) {
            out[index] = ByteUtils.readShortLe(buf, off);
            off += 2;
            index++;
        }
    }

    /**
     * Sums the four unsigned bytes in a long so the top byte's sign bit cannot spread, then
     * subtracts 2^32 when above Integer.MAX_VALUE; FF FF FF FF gives 4294967295 minus 4294967296,
     * which is -1.
     */
    public static int readIntLe(byte[] buf, int off) {
        long b0 = ((long) (buf[off++] & 0xFF)) & 0xFFL;
        long b1 = (((long) (buf[off++] & 0xFF)) & 0xFFL) << 8;
        long b2 = (((long) (buf[off++] & 0xFF)) & 0xFFL) << 16;
        long b3 = (((long) (buf[off] & 0xFF)) & 0xFFL) << 24;
        long sum = b0 + b1 + b2 + b3;
        if (sum <= 2147483647L) {
            return (int) sum;
        }
        return (int) (sum - 4294967296L);
    }

    public static int readIntBe(byte[] buf, int off) {
        long b0 = (((long) (buf[off++] & 0xFF)) & 0xFFL) << 24;
        long b1 = (((long) (buf[off++] & 0xFF)) & 0xFFL) << 16;
        long b2 = (((long) (buf[off++] & 0xFF)) & 0xFFL) << 8;
        long b3 = ((long) (buf[off] & 0xFF)) & 0xFFL;
        long sum = b0 + b1 + b2 + b3;
        if (sum <= 2147483647L) {
            return (int) sum;
        }
        return (int) (sum - 4294967296L);
    }

    /**
     * Masks to 32 unsigned bits first, so a negative value writes its two's-complement bytes: -1
     * becomes FF FF FF FF.
     */
    public static void writeIntLe(byte[] buf, int off, int value) {
        long val = ((long) value) & 0xFFFFFFFFL;
        buf[off++] = (byte) (val & 0xFF);
        buf[off++] = (byte) ((val >> 8) & 0xFF);
        buf[off++] = (byte) ((val >> 16) & 0xFF);
        buf[off] = (byte) ((val >> 24) & 0xFF);
    }

    // Returns 0 when buf holds the expected characters followed by a zero byte, else 1.
    public static int matchesAscii(byte[] buf, int off, String expected, int length) {
        // Each byte is compared unsigned against the char, so only characters 0..255 can match;
        // buf must hold length plus one bytes from off.
        for (int i = 0; i < length; i++) {
            if ((buf[off + i] & 0xFF) != expected.charAt(i)) {
                return 1;
            }
        }
        return buf[off + length] == 0 ? 0 : 1;
    }

    /**
     * Returns the signed byte, so a stored 0xFF reads as -1, the value the dispatchers test as
     * their absence marker.
     */
    public static byte readByte(byte[] buf, int off) {
        return buf[off];
    }
}
