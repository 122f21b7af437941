/*
 * Keeps process-wide totals of bytes sent and received during a counting window: start zeroes both
 * totals and opens the window, the add methods count only while it is open, and stop closes it
 * while leaving the totals readable.
 */
package com.mividex.driver.util;

public class ByteCounter {
    private static long receivedBytes = 0;
    private static long sentBytes = 0;
    private static boolean counting = false;
    
    public static void start() {
        receivedBytes = 0;
        sentBytes = 0;
        counting = true;
    }
    
    public static void addReceived(long bytes) {
        if (counting) {
            receivedBytes += bytes;
        }
    }
    
    public static void stop() {
        counting = false;
    }

    public static void addSent(long bytes) {
        if (counting) {
            sentBytes += bytes;
        }
    }
    
    public static long getReceivedBytes() {
        return receivedBytes;
    }
    
    public static long getSentBytes() {
        return sentBytes;
    }
}
