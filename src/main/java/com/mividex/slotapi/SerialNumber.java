/*
 * Parses and validates device serial numbers against a fixed pattern. An optional EsConfig pattern
 * replaces the fixed one for validation only. parse accepts only 12- or 16-character strings and
 * splits the match into a prefix flag, three leading digits, a check digit, an optional variant
 * and an eight-character suffix. The custom pattern is loaded through LibraryLoader's context when
 * the class is first initialized.
 */
package com.mividex.slotapi;

import android.text.TextUtils;

import com.mividex.config.EsConfig;
import com.mividex.support.LibraryLoader;
import com.mividex.support.Logger;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SerialNumber {
    private static final String TAG = SerialNumber.class.getSimpleName();
    private boolean prefixed;
    private int firstDigit;
    private int secondDigit;
    private int thirdDigit;
    private int checkDigit;
    private char variant;
    private String suffix;
    private String serialNumber;

    public static final int KIND_ONE = 1;
    public static final int KIND_TWO = 2;
    public static final int KIND_THREE = 3;

    public static final int MODE_ZERO = 0;
    public static final int MODE_ONE = 1;
    public static final int MODE_TWO = 2;
    public static final int MODE_NINE = 9;

    public static final int KIND_ZERO = 0;

    public static final char DIGIT_0 = '0';
    public static final char DIGIT_1 = '1';
    public static final char DIGIT_2 = '2';
    public static final char DIGIT_3 = '3';
    public static final char DIGIT_4 = '4';
    public static final char DIGIT_5 = '5';
    public static final char DIGIT_6 = '6';
    public static final char DIGIT_7 = '7';
    public static final char DIGIT_8 = '8';
    public static final char DIGIT_9 = '9';

    public static final char LETTER_A = 'A';
    public static final char LETTER_B = 'B';
    public static final char LETTER_C = 'C';
    public static final char LETTER_D = 'D';
    public static final char LETTER_E = 'E';
    public static final char LETTER_F = 'F';
    public static final char LETTER_G = 'G';
    public static final char LETTER_H = 'H';

    /**
     * A 12-character match must be four digits plus eight word characters, as in 1234ABCDEFGH,
     * with no optional group. A 16-character match needs the 10 prefix and both optional groups,
     * as in 101234XABCDEFGH5. \w also accepts underscores.
     */
    private static final Pattern SERIAL_PATTERN = Pattern
            .compile("^(10)?(\\d)(\\d)(\\d)(\\d)(\\w)?(\\w{8})(\\d)?$");
    private static Pattern customPattern = null;

    static {
        String pattern = EsConfig.load(LibraryLoader.getContext()).getSnPattern();
        Logger.info("EsSerialNumber", "SN规则：" + pattern);
        if (pattern != null) {
            try {
                // An invalid pattern is logged and leaves customPattern null, so validation falls
                // back to SERIAL_PATTERN.
                customPattern = Pattern.compile(pattern);
            } catch (Exception e) {
                Logger.error(TAG, e.getLocalizedMessage());
            }
        }
    }

    private SerialNumber(String sn) {
        this.serialNumber = sn;
    }

    public static SerialNumber parse(String serialNumber) {
        if (serialNumber != null) {
            // Lengths 13 and 14 can match SERIAL_PATTERN but are rejected here, like null and
            // every other length, giving null.
            if (serialNumber.length() == 12 || serialNumber.length() == 16) {
                Matcher matcher = SERIAL_PATTERN.matcher(serialNumber);
                if (matcher.matches()) {
                    SerialNumber sn = new SerialNumber(serialNumber);
                    sn.parseFields(matcher);
                    return sn;
                }
            }
        }
        return null;
    }

    private void parseFields(Matcher matcher) {
        if (matcher.group(1) != null) {
            prefixed = true;
        }

        firstDigit = parseIntOrDefault(matcher.group(2));
        secondDigit = parseIntOrDefault(matcher.group(3));
        thirdDigit = parseIntOrDefault(matcher.group(4));

        // For 1234ABCDEFGH the check digit is the fourth digit, 4. For 101234XABCDEFGH5 it is the
        // trailing 5, and the fourth digit is unused.
        if (prefixed) {
            checkDigit = parseIntOrDefault(matcher.group(8));
        } else {
            checkDigit = parseIntOrDefault(matcher.group(5));
        }

        // Group 6 is present whenever prefixed, since only a full 16-character match sets the
        // prefix; unprefixed serials keep variant as the null char.
        if (prefixed) {
            variant = matcher.group(6).charAt(0);
        }

        suffix = matcher.group(7);
    }

    /**
     * Unlike parse, this has no length check and prefers the custom pattern when one is set, so a
     * string can pass here while parse returns null.
     */
    public final static boolean isValidSerial(String sn) {
        boolean valid = false;
        if (TextUtils.isEmpty(sn) == false) {
            Matcher matcher;
            if (customPattern == null) {
                matcher = SERIAL_PATTERN.matcher(sn);
            } else {
                matcher = customPattern.matcher(sn);

            }
            valid = matcher.matches();
        }
        return valid;
    }

    /**
     * Returns -1 for a null group, or logs the error and returns -1 for unparsable text.
     */
    private static int parseIntOrDefault(String group) {
        int value = -1;
        try {
            if (group != null) {
                value = Integer.parseInt(group.trim());
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getLocalizedMessage());
        }
        return value;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public boolean isPrefixed() {
        return prefixed;
    }

    public int getFirstDigit() {
        return firstDigit;
    }

    public int getSecondDigit() {
        return secondDigit;
    }

    public int getThirdDigit() {
        return thirdDigit;
    }

    /**
     * Equality compares only the full serial strings, not the parsed fields.
     */
    @Override
    public boolean equals(Object obj) {
        boolean ret = false;

        if (obj instanceof SerialNumber) {
            SerialNumber another = ((SerialNumber) obj);
            ret = serialNumber.equals(another.getSerialNumber());
        }

        return ret;
    }

    public int getCheckDigit() {
        return checkDigit;
    }

    public char getVariant() {
        return variant;
    }

    public String getSuffix() {
        return suffix;
    }

    @Override
    public String toString() {
        return getSerialNumber();
    }
}
