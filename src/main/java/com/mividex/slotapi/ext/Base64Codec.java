package com.mividex.slotapi.ext;

/**
 * Core methods for a Base64 codec as described by RFC 2045
 * <ul>
 * <li>The encoding/decoding methods only work on byte array</li>
 * <li>There is no wrapping of the encoded data lines; whitespace is removed before decoding</li>
 * <li>All methods are static</li>
 * <li>The encoding tables are built in static initializers</li>
 * </ul>
 */
public final class Base64Codec {

    /**
     * The number of bits in a byte
     */
    private static final int BITS_PER_BYTE = 8;
    /**
     * The sign bit of a byte value widened to int
     */
    private static final int SIGN = -128;
    /**
     * 24 bits = 3 input bytes = 4 output characters. SIXTEEN_BITS is the remainder left by 2
     * trailing bytes.
     */
    private static final int BITS_PER_BLOCK = 24;
    private static final int SIXTEEN_BITS = 16;
    private static final int CHARS_PER_QUAD = 4;


    /**
     * The ASCII table size
     */
    private static final int ASCII_LIMIT = 128;

    /**
     * The character used as padding character
     */
    private static final char PAD_CHAR = '=';

    /**
     * The URL and filename safe option flag. Indicates whether '-' and '_' shall be used instead of '+' and '/' for the
     * last two values in the Base64 alphabet.
     */
    private static final boolean URL_SAFE = false;

    /**
     * The size of the encoding alphabet in characters
     */
    private static final int ALPHABET_SIZE = 64;

    /**
     * Only ASCII 0..127 is covered, so isBase64Char must check the range before indexing. '='
     * stays -1.
     */
    private static final byte[] DECODE_TABLE = new byte[ASCII_LIMIT];

    static {
        // Initialize the ASCII decode table: All invalid characters are marked with -1
        for (int i = 0; i < DECODE_TABLE.length; DECODE_TABLE[i++] = -1) {
            ;
        }

        /*
         * Initialize the decoding table, that is Base64 value - ASCII value, for the alphanumeric characters
         */
        for (int baseCharValue = 'Z', baseIntValue = 25; baseCharValue >= 'A'; DECODE_TABLE[baseCharValue--] = (byte) baseIntValue--) {
            // Empty body; the update clause writes 25 at 'Z' down to 0 at 'A'.
            ;
        }
        for (int baseCharValue = 'z', baseIntValue = 51; baseCharValue >= 'a'; DECODE_TABLE[baseCharValue--] = (byte) baseIntValue--) {
            // 'z' gets 51, down to 26 at 'a'.
            ;
        }

        for (int baseCharValue = '9', baseIntValue = 61; baseCharValue >= '0'; DECODE_TABLE[baseCharValue--] = (byte) baseIntValue--) {
            // '9' gets 61, down to 52 at '0'.
            ;
        }

        // Only '+' and '/' decode here, so the tables agree only while URL_SAFE is false.
        DECODE_TABLE['+'] = 62;
        DECODE_TABLE['/'] = 63;

    }

    /**
     * Inverse of DECODE_TABLE: index 0..63 to character.
     */
    private static final char[] ENCODE_TABLE = new char[ALPHABET_SIZE];

    static {
        // Initialize the encoding table, that is Base64 value - ASCII value
        for (int baseCharValue = 'A', baseIntValue = 0; baseCharValue <= 'Z'; ENCODE_TABLE[baseIntValue++] = (char) (baseCharValue++)) {
            ;
        }

        for (int baseCharValue = 'a', baseIntValue = 26; baseCharValue <= 'z'; ENCODE_TABLE[baseIntValue++] = (char) (baseCharValue++)) {
            ;
        }

        for (int baseCharValue = '0', baseIntValue = 52; baseCharValue <= '9'; ENCODE_TABLE[baseIntValue++] = (char) (baseCharValue++)) {
            ;
        }

        ENCODE_TABLE[62] = URL_SAFE ? '-' : '+';
        ENCODE_TABLE[63] = URL_SAFE ? '_' : '/';

    }

    /**
     * Removes all whitespace characters from the array in place
     * <p>
     * The remaining characters are shifted to the front, with the new size of the Base64 data being returned.
     */
    private static int compactChars(char[] baseArray) {

        // Overwrites the array in place; characters past the returned length are leftovers. null
        // gives 0.
        int str_length = 0;

        if (baseArray != null) {
            for (char c : baseArray) {
                if (!isWhitespace(c)) {
                    baseArray[str_length++] = c;
                }
            }

        }
        return str_length;
    }

    /**
     * Encodes an arbitrary byte stream using the Base64 codec, returning the Base64 String representation
     *
     * @param byteArray the input byte array
     * @return the encoded string
     */
    public static String encode(byte[] byteArray) {

        if (byteArray == null) {
            return null;
        }

        // initialize the return value
        String result;

        int bitSize = byteArray.length * BITS_PER_BYTE;

        if (bitSize != 0) {
            int remBits = bitSize % BITS_PER_BLOCK;
            int blockCount = bitSize / BITS_PER_BLOCK;
            // Example: 5 bytes = 40 bits, so remBits is 16 and blockCount is 1, giving (1 + 1) * 4
            // = 8 characters.
            int blockCharCount = remBits != 0 ? (blockCount + 1) * 4 : blockCount * 4;

            // preallocate the destination array
            char[] destArray = new char[blockCharCount];

            int srcByteIndex = 0;

            int destCharIndex = 0;

            // encode all blocks
            for (int block = 0; block < blockCount; block++) {
                // the 3 words to be encoded
                int char1Val = (byteArray[srcByteIndex++]);
                // Bytes are signed, so values 0x80 and up arrive negative. The XOR below removes
                // the sign bits that >> copies in. Example: 0x80 is -128; -128 >> 2 is 0xFFFFFFE0;
                // XOR 0xc0 and cast to byte gives 0x20 = 32, the same as 0x80 shifted unsigned.
                int char2Val = (byteArray[srcByteIndex++]);
                int char3Val = (byteArray[srcByteIndex++]);

                // the lower 4 bits of the second word, which become the high bits of the third character
                int char3High = (byte) (char2Val & 0x0000000f);
                // the lower 2 bits of the first word, which become the high bits of the second character
                int char2High = (byte) (char1Val & 0x00000003);

                // the first value of the quad is simple the first 6 bits, beginning with the highest
                int char1Quad = (char1Val & SIGN) == 0 ? (byte) (char1Val >> 2) : (byte) ((char1Val >> 2) ^ 0xc0);

                // the higher 4 bits of the second word, later preceded by the lower two bits of the first word
                int char2Quad = (char2Val & SIGN) == 0 ? (byte) (char2Val >> 4) : (byte) ((char2Val >> 4) ^ 0xf0);

                // the higher two bits of the third word, later preceded by the lower 4 bits of the second word
                int char3Quad = (char3Val & SIGN) == 0 ? (byte) (char3Val >> 6) : (byte) ((char3Val >> 6) ^ 0xfc);

                // now write the 4 characters, beginning with the quad start index
                destArray[destCharIndex++] = ENCODE_TABLE[char1Quad];
                // Low 2 bits of byte 1 go above the high 4 bits of byte 2, forming an index from 0
                // to 63.
                destArray[destCharIndex++] = ENCODE_TABLE[char2Quad | (char2High << 4)];
                // Low 4 bits of byte 2 go above the high 2 bits of byte 3.
                destArray[destCharIndex++] = ENCODE_TABLE[char3Quad | (char3High << 2)];
                // the remaining 6 lower bits from the final word as the last char
                destArray[destCharIndex++] = ENCODE_TABLE[char3Val & 0x0000003f];

            }

            // encode the remaining one/two byte dependent on the bit count
            switch (remBits) {
                // One trailing byte gives two characters plus "==". Example: 0xFF gives indices 63
                // and 48, so "/w==".
                case BITS_PER_BYTE:
                    int char1Val = (byteArray[srcByteIndex]);

                    // remaining bits from the 1-byte
                    int char1High = (byte) (char1Val & 0x00000003);
                    // encode the first second char with 2 bit padding at the end

                    int char1Quad = (char1Val & SIGN) == 0 ? (byte) (char1Val >> 2) : (byte) ((char1Val >> 2) ^ 0xc0);
                    // The low 4 bits are zero padding; the decoder rejects them if non-zero.
                    int char2Quad = char1High << 4;

                    // now write the 4 characters, beginning with the quad start index
                    destArray[destCharIndex++] = ENCODE_TABLE[char1Quad];
                    destArray[destCharIndex++] = ENCODE_TABLE[char2Quad];
                    destArray[destCharIndex++] = PAD_CHAR;
                    destArray[destCharIndex++] = PAD_CHAR;
                    break;
                // Two trailing bytes give three characters plus "=".
                case SIXTEEN_BITS:

                    char1Val = (byteArray[srcByteIndex++]);

                    int char2Val = (byteArray[srcByteIndex++]);
                    // remaining bits from the 2-byte
                    int char3High = (byte) (char2Val & 0x0000000f);
                    // remaining bits from the 1-byte
                    char1High = (byte) (char1Val & 0x00000003);
                    // encode the first second char with 2 bit padding at the end

                    char1Quad = (char1Val & SIGN) == 0 ? (byte) (char1Val >> 2) : (byte) ((char1Val >> 2) ^ 0xc0);
                    char2Quad = (char2Val & SIGN) == 0 ? (byte) (char2Val >> 4) : (byte) ((char2Val >> 4) ^ 0xf0);

                    // now write the 4 characters, beginning with the quad start index
                    destArray[destCharIndex++] = ENCODE_TABLE[char1Quad];
                    destArray[destCharIndex++] = ENCODE_TABLE[char2Quad | (char1High << 4)];
                    // The low 2 bits are zero padding.
                    destArray[destCharIndex++] = ENCODE_TABLE[char3High << 2];
                    destArray[destCharIndex++] = PAD_CHAR;
                    break;
                default:
                    // no remaining bits here, so do nothing
                    break;
            }

            result = new String(destArray);

        } else {
            // return empty string for empty bytearray
            result = "";
        }
        return result;
    }

    /*
     * Helper method that identifies if the input char is a whitespace character
     */
    private static boolean isWhitespace(char ch) {

        // Only these four characters are stripped. Any other whitespace fails as an invalid
        // character.
        if (ch == ' ' || ch == '\r' || ch == '\n' || ch == '\t') {
            return true;
        }
        return false;
    }

    /**
     * Decodes the input Base64 String into original byte array format
     * <p>
     * Whitespace characters are removed before decoding.
     *
     * @return the decoded byte array, or null if the string cannot be decoded
     */
    public static byte[] decode(String inputString) {

        // initialize the return value
        byte[] result = null;

        // check the input
        if (inputString != null) {
            // convert the string to a char array without whitespace
            char[] srcArray = inputString.toCharArray();

            // cut the array to the actual string length
            int actualLength = compactChars(srcArray);

            // check if length is a multiple of 4 s.a. the whole data
            if (actualLength % 4 != 0) {
                // error .. cannot process
                return null;
            }

            int blockCount = actualLength / CHARS_PER_QUAD;

            // An empty or whitespace-only input gives an empty array, not null.
            if (blockCount != 0) {
                // Each 4 character block ultimately returns 3 bytes in the return value
                byte[] byteArray = new byte[blockCount * 3];

                // initialize some helper variables
                int destByteIndex = 0;
                int srcCharIndex = 0;

                // for all blocks, except the last.
                // Note: The decoding of the last block is done separately due to padding
                for (int block = 0; block < blockCount - 1; block++) {
                    // extract the 4 valid bytes
                    char ch1 = srcArray[srcCharIndex++];

                    // check the character for validity
                    if (!isBase64Char(ch1)) {
                        // result is still null here, so any invalid character makes the whole
                        // decode null. '=' fails isBase64Char, so padding before the last quad is
                        // rejected.
                        return result;
                    }

                    char ch2 = srcArray[srcCharIndex++];

                    // check the character for validity
                    if (!isBase64Char(ch2)) {
                        return result;
                    }

                    char ch3 = srcArray[srcCharIndex++];

                    // check the character for validity
                    if (!isBase64Char(ch3)) {
                        return result;
                    }

                    char ch4 = srcArray[srcCharIndex++];

                    // check the character for validity
                    if (!isBase64Char(ch4)) {
                        return result;
                    }

                    // now extract the bytes by the bit-shift technique for Base64 decoding
                    byte byteValue1 = DECODE_TABLE[ch1];
                    byte byteValue2 = DECODE_TABLE[ch2];
                    byte byteValue3 = DECODE_TABLE[ch3];
                    byte byteValue4 = DECODE_TABLE[ch4];

                    // Four 6-bit values give three bytes, split 6+2, 4+4 and 2+6 bits. The byte
                    // cast drops bits shifted past 8.
                    byteArray[destByteIndex++] = (byte) ((byteValue1 << 2) | (byteValue2 >> 4));
                    byteArray[destByteIndex++] = (byte) ((byteValue2 & 0x0000000f) << 4 | (byteValue3 >> 2 & 0x0000000f));
                    byteArray[destByteIndex++] = (byte) (byteValue3 << 6 | byteValue4);
                }

                // now decode the last byte quad, which is usually padded

                // extract the 4 valid bytes
                char ch1 = srcArray[srcCharIndex++];
                char ch2 = srcArray[srcCharIndex++];

                // The first two characters of the last quad must be data, so "A===" is rejected.
                if (!isBase64Char(ch1) || !isBase64Char(ch2)) {
                    return result;
                }

                // Counts the data characters in the last quad, from 2 to 4.
                byte validCharCount = 2;

                // the last two characters may be padding
                char ch3 = srcArray[srcCharIndex++];
                if (!isPadding(ch3)) {
                    if (!isBase64Char(ch3)) {
                        return result;
                    }
                    validCharCount++;
                }
                char ch4 = srcArray[srcCharIndex++];
                if (!isPadding(ch4)) {
                    // a data character after a padding character is invalid
                    if (!isBase64Char(ch4) || validCharCount == 2) {
                        return result;
                    }
                    validCharCount++;
                }

                // now extract the bytes by the bit-shift technique for Base64 decoding

                // both are guaranteed to exist, even if padding is performed
                byte byteValue1 = DECODE_TABLE[ch1];
                byte byteValue2 = DECODE_TABLE[ch2];

                switch (validCharCount) {
                    // Two data characters carry 12 bits: one byte plus 4 padding bits, which must
                    // be zero. "QQ==" (Q = 16) decodes, but "QR==" (R = 17) gives null.
                    case 2:
                        // the lower 4 byteValue2 bits must be 0; this block yields one byte only
                        if ((byteValue2 & 0x0000000f) != 0) {
                            return result;
                        }
                        // destByteIndex is blockCount * 3 - 3 here, so the final byte lands in the
                        // last slot of the shorter copy.
                        result = new byte[blockCount * 3 - 2];
                        System.arraycopy(byteArray, 0, result, 0, blockCount * 3 - 2);
                        result[destByteIndex++] = (byte) ((byteValue1 << 2) | (byteValue2 >> 4));
                        break;
                    case 3:
                        byte byteValue3 = DECODE_TABLE[ch3];
                        // the lower 2 byteValue3 bits must be 0; this block yields two bytes only
                        if ((byteValue3 & 0x00000003) != 0) {
                            return result;
                        }

                        // Three data characters carry 18 bits: two bytes plus 2 padding bits,
                        // which must be zero.
                        result = new byte[blockCount * 3 - 1];
                        System.arraycopy(byteArray, 0, result, 0, blockCount * 3 - 1);

                        result[destByteIndex++] = (byte) ((byteValue1 << 2) | (byteValue2 >> 4));
                        result[destByteIndex++] = (byte) ((byteValue2 & 0x0000000f) << 4 | (byteValue3 >> 2 & 0x0000000f));
                        break;
                    case 4:
                        byte byteValue3_1 = DECODE_TABLE[ch3];
                        byte byteValue4_1 = DECODE_TABLE[ch4];

                        // A full last quad needs no trimming, so the working array is returned as
                        // is.
                        result = byteArray;
                        result[destByteIndex++] = (byte) ((byteValue1 << 2) | (byteValue2 >> 4));
                        result[destByteIndex++] = (byte) ((byteValue2 & 0x0000000f) << 4 | (byteValue3_1 >> 2 & 0x0000000f));
                        result[destByteIndex++] = (byte) (byteValue3_1 << 6 | byteValue4_1);
                        break;
                }
            } else {

                // do not decode empty string
                result = new byte[]{};
            }

        }

        return result;
    }

    /*
     * Helper method for the check for Base64 padding characters
     */
    private static boolean isPadding(char ch) {

        return ch == PAD_CHAR ? true : false;
    }

    /*
     * Helper method for the check for Base64 regular characters
     */
    private static boolean isBase64Char(char ch) {
        // Rejects non-ASCII characters and anything DECODE_TABLE marks -1, including '='.
        if (ch < ASCII_LIMIT && ch >= 0 && DECODE_TABLE[ch] != -1) {
            return true;
        }
        return false;
    }


}
