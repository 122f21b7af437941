/*
 * Reports a hard-coded version name and derives the code by stripping non-digits and parsing the
 * rest, so 1.6.9 gives 169.
 */
package com.mividex.slotapi;

public class Version {

    public static String getVersionName() {
        return "1.6.9";
    }

    public static int getVersionCode() {
        // 1.0.0 -> 100
        // 1.0.1 -> 101
        // 1.1.0 -> 110

        String versionName = getVersionName().replaceAll("[^\\d]", "");
        // A name with no digits, or too many for int, makes parseInt throw NumberFormatException.
        return Integer.parseInt(versionName);
    }

    public static String getVersionInfo() {
        return String.format("SlotApiVersion [VersionName=%s, VersionCode=%d]", getVersionName(), getVersionCode());
    }
}
