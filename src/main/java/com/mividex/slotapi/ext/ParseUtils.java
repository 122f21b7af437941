/*
 * Lenient parsers that trim the input and fall back to a default when it is null, blank or not
 * parseable, instead of throwing.
 */
package com.mividex.slotapi.ext;

public class ParseUtils {

    public static Double parseDouble(String val, double defaultVal)
    {
        Double result = defaultVal;

        if (!isBlank(val))
        {
            try
            {
                // Any parse failure is swallowed, leaving result at defaultVal; e.g. " 2.5 " gives
                // 2.5 and "abc" gives the default.
                result = Double.parseDouble(val.trim());
            }
            catch (Exception e)
            {
            }
        }
        return result;
    }

    public static Float parseFloat(String val, float defaultVal)
    {
        Float result = defaultVal;

        if (!isBlank(val))
        {
            try
            {
                result = Float.parseFloat(val.trim());
            }
            catch (Exception e)
            {
            }
        }
        return result;
    }

    public static Integer parseInt(String str)
    {
        return parseInt(str, 0);
    }

    public static Integer parseInt(String str, int defaultValue)
    {
        Integer i = defaultValue;
        if (!isBlank(str))
        {
            try
            {
                // Integer.parseInt accepts no decimal point, so "12.5" yields the default rather
                // than 12.
                i = Integer.parseInt(str.trim());
            }
            catch (Exception e)
            {
            }

        }
        return i;
    }

    public static Long parseLong(String val, long defaultVal)
    {
        Long result = defaultVal;

        if (!isBlank(val))
        {
            try
            {
                result = Long.parseLong(val.trim());
            }
            catch (Exception e)
            {
            }
        }
        return result;
    }

    public static boolean isBlank(String str)
    {
        // Whitespace-only strings count as blank, so "   " is treated like null.
        if (str == null || str.trim().length() <= 0)
        {
            return true;
        }
        return false;
    }

    public static Float parseFloatOrZero(String val)
    {
        return parseFloat(val, 0f);
    }

    public static Double parseDoubleOrZero(String val)
    {
        return parseDouble(val, 0d);
    }

    public static Long parseLongOrZero(String val)
    {
        return parseLong(val, 0);
    }

    public static boolean parseBoolean(String data) {
        // Boolean.valueOf returns true only for "true" in any letter case; null and every other
        // string give false.
        return Boolean.valueOf(data);
    }

}
