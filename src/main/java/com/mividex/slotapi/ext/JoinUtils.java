/*
 * String helpers for building SQL fragments and lists: joining values with a separator and testing
 * array membership with equals.
 */
package com.mividex.slotapi.ext;

import java.util.Collection;

public class JoinUtils {

    /**
     * Appends str and joinStr count times and trims the last separator, so ("?", 3, ",") gives
     * "?,?,?"; a zero or negative count gives an empty string.
     */
    public static String repeatJoin(Object str, int count, String joinStr) {

        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < count; i++) {
            builder.append(str).append(joinStr);
        }

        if (count > 0) {
            builder.delete(builder.length() - joinStr.length(),
                    builder.length());
        }
        return builder.toString();
    }

    /**
     * 用于拼接字符串，形式：xx"joinString"xx"joinString"xx"joinString"xx
     */
    public static String join(String joinString, Object... objects) {
        // The separator comes first here, and the varargs are handed on to the array form.
        return join(objects, joinString);
    }

    /**
     * 用于拼接字符串，形式：xx"joinString"xx"joinString"xx"joinString"xx
     */
    public static String join(Collection<Object> objects, String joinString) {
        StringBuilder builder = new StringBuilder();
        if (objects != null) {
            for (Object obj : objects) {
                builder.append(obj).append(joinString);
            }

            if (objects.size() > 0) {
                builder.delete(builder.length() - joinString.length(),
                        builder.length());
            }

        }
        return builder.toString();
    }

    /**
     * 用于拼接字符串，形式：xx"joinString"xx"joinString"xx"joinString"xx
     */
    public static String join(Object[] objects, String joinString) {
        StringBuilder builder = new StringBuilder();
        if (objects != null) {
            for (Object obj : objects) {
                builder.append(obj).append(joinString);
            }

            if (objects.length > 0) {
                builder.delete(builder.length() - joinString.length(),
                        builder.length());
            }

        }
        return builder.toString();
    }

    /**
     * objects must be non-null and hold no null elements, since each element's equals is called; a
     * null value never matches.
     */
    public static boolean contains(Object[] objects, Object value) {
        boolean result = false;
        for (Object obj : objects) {
            if (obj.equals(value)) {
                result = true;
                break;
            }
        }

        return result;
    }

}
