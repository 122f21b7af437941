/*
 * Plain int constants in four nested groups; each group counts up from zero, so values repeat
 * across groups.
 */
package com.mividex.config;

public interface Codes {
    interface ModeCodes {
        int first = 0;
        int second = 1;
        int third = 2;
    }

    interface StateCodes {
        int first = 0;
        int second = 1;
        int third = 2;
        int fourth = 3;
    }

    interface EventCodes {
        int first = 0;
        int second = 1;
        int third = 2;
        int fourth = 3;
        int fifth = 4;
    }

    interface ErrorCodes {
        int first = 0;
        int second = 1;
        int third = 2;
    }
}
