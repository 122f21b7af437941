/*
 * These are mutable public statics, so whatever sets them changes every later read in the process.
 */
package com.webank.mbank.web.debug;

/**
 * Debug overrides of the account URL, read while debug is on: DEBUG_PATH replaces the account
 * segment, DEBUG_PLACEHOLDER fills each "%s". Empty means no override.
 */
public class DebugConfig {

    public static String DEBUG_PATH = "";

    public static String DEBUG_PLACEHOLDER = "";
}
