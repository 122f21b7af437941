/*
 * Converts between byte arrays, hex text and big-endian integers, and pulls bit fields out of byte
 * arrays. readBits turns a byte-plus-bit position into the absolute bit offset that extractBits
 * expects, and fromHex decodes each digit through HexCharToByte.
 */
package com.mividex.driver.util;

public class ByteUtils {

    
    /**
     * Maps an uppercase hex digit to its value by its index in the digit string; any other
     * character gives -1.
     */
    private static byte HexCharToByte(char a)
    {
        byte b;
        final String chars = "0123456789ABCDEF";
        b = (byte)chars.indexOf(a);

        return b;
    }
    
    /**
     * Joins two bytes big-endian as unsigned, so 0x12, 0xFE gives 0x12FE = 4862; the masks stop
     * sign extension.
     */
    public static int toUnsignedShort (byte b1, byte b2) {
        int result = (b1 & 0xFF);
        result <<= 8;
        result |= (b2 & 0xFF);
        
        return result;
    }
    
    /**
     * Bits count from the most significant bit of bytes[0], so offsetByte 1, offsetBit 3 is
     * absolute bit 11.
     */
    public static int readBits(byte[] bytes, int offsetByte, int offsetBit, int bit) {
        return extractBits(bytes, offsetByte * 8 + offsetBit, bit);
    }
    
    public static String toHex(byte[] data)
    {
        return toHex(data, 0, data.length);
    }
    
    /**
     * Gives lowercase hex with two digits per byte, or null when data is null or length is not
     * positive.
     */
    public static String toHex(byte[] data, int offset, int length)
    {
        String result = "";
        
        if (data != null && length > 0) {
            for (int i = 0; i < length; i++) {
                int ub = data[offset + i] & 0xFF;
                String temp = Integer.toHexString(ub);
                
                if (temp.length() < 2) {
                    result += 0;
                }
                result += temp;
                
            }
            
            return result;
        }
        
        return null;
    }

    public static String toHex(short[] data, int offset, int length) {
        String result = "";

        if (data != null && length > 0) {
            for (int i = 0; i < length; i++) {
                // Only the low 8 bits of each short are kept, so 0x1234 appears as "34".
                int ub = data[offset + i] & 0xFF;
                String temp = Integer.toHexString(ub);
        
                if (temp.length() < 2) {
                    result += 0;
                }
                result += temp;
            }
            
            return result;
        }
        
        return null;
    }
    
    public static byte[] toBytes(int data) {
        byte[] result = new byte[4];
        
        result[0] = (byte)((data >> 24) & 0xff);
        result[1] = (byte)((data >> 16) & 0xff);
        result[2] = (byte)((data >> 8) & 0xff);
        result[3] = (byte)(data & 0xff);
        
        return result;
    }
    
    /**
     * Uppercases, then reads two digits per byte, so "0aFf" gives {0x0A, 0xFF}; an odd last digit
     * is ignored, and null or "" gives null.
     */
    public static byte[] fromHex(String s)
    {
        byte[] result = null;
        
        if (s != null && !s.equals("")) {
            s = s.toUpperCase();
            int len = s.length() / 2;
            char[] chars = s.toCharArray();
            byte b = 0;
            result = new byte[len];
            byte temp;
            
            for (int i = 0; i < len; i++) {
                b = (byte)(HexCharToByte(chars[i * 2]) << 4);
                temp = (byte)(HexCharToByte(chars[i * 2 + 1]));
                b |= temp;
                result[i] = b;
            }
            
        }
        
        return result;
    }
    
    /**
     * Reads data[0..3] big-endian, the inverse of toBytes, so {0, 0, 1, 2} gives 258.
     */
    public static int toInt(byte[] data) {
        int result = 0;
        
        for (int i = 0; i < 4; i++) {
            result |= ((data[i] & 0xff) << (8 * (3 - i)));
        }
        
        return result;
    }
    
    /**
     * Returns length bits (1 to 32) starting at bit offset; any other length gives 0.
     */
    public static int extractBits(byte[] data, int offset, int length) {
        int start;
        int result = 0;
        int end;
        
        if (length != 0 && length <= 32) {
             start = offset / 8;
             end = (offset + length - 1) / 8;
             // A long, because a 32-bit field that starts mid-byte spans five bytes.
             long temp = 0;
    
             for (int i = start; i < end + 1; i++) {
                 temp = (temp << 8) | (data[i] & 0xFF);
             }
    
             int move_offset = end + 1;
             long template = 0;
             
             for (int i = 0; i < length; i++) {
                 template = (template << 1) | 1;
             }
             
             // 8 * (end + 1) is the absolute bit just past the loaded bytes, so the shift drops
             // the bits after the field; for offset 11, length 6 it is 24 - 17 = 7, and six one
             // bits then mask the field.
             result = (int) (template & (temp >> (8 * move_offset - (offset + length))));
        }
        
        return result;
    }
}
