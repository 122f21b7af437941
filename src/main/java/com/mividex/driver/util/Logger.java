/*
 * Routes log calls to a pluggable writer and also offers raw logging to a fixed file. Level
 * methods forward to writer.write with Android priority numbers; the default AndroidLogWriter
 * prints to logcat and queues a LogTask on a single-thread executor that appends to a dated file
 * in the process's folder. A separate LogFile, serialCommand.dat, takes lines and raw bytes
 * through writeLine and writeToFile, and buildPacket encodes a buffer as a framed hex record.
 */
package com.mividex.driver.util;

import android.os.Environment;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Logger {
    public static final String tag = Logger.class.getSimpleName();
    public static final boolean enabled = true;
    private static final boolean verboseEnabled = true;
    private static final boolean errorEnabled = true;
    
    /**
     * The static block installs an AndroidLogWriter at class load, before any log method can run.
     */
    protected static LogWriter writer = null; 
    
    private static final String logFilePath;
    private static final LogFile logFile;

    static {
        setWriter(new AndroidLogWriter());
        // Fixed at class load; constructing the LogFile creates the folder and file.
        logFilePath = Environment.getExternalStorageDirectory().toString() + "/EsKeyManager/serialCommand.dat";
        logFile = new LogFile(logFilePath);
    }
    
    public interface LogWriter {
        /**
         * These equal android.util.Log's VERBOSE to ASSERT priorities, so AndroidLogWriter passes
         * them straight to Log.println.
         */
        int verboseLevel = 2;
        int debugLevel = 3;
        int infoLevel = 4;
        int warnLevel = 5;
        int errorLevel = 6;
        int assertLevel = 7;

        void write(int level, String t, String msg);
        void setLogcatEnabled(boolean enabled);
        void setFileEnabled(boolean enabled);
    }
    
    /**
     * w must not be null; both outputs are switched on, whatever w had set before.
     */
    public static void setWriter(LogWriter w) { 
        writer = w;
        writer.setLogcatEnabled(true);
        writer.setFileEnabled(true);
    }
    
    /**
     * One-argument forms log with the Logger class name as tag.
     */
    public static void verbose(String msg) {
        if (verboseEnabled) {
            verbose(tag, msg);
        }
    }
    
    public static void verbose(String t, String msg) {
        if (verboseEnabled) {
            writer.write(LogWriter.verboseLevel, t, msg);
        }
    }
    
    public static void debug(String msg) {
        if (enabled) {
            debug(tag, msg);
        }
    }

    public static void debug(String t, String msg) {
        if (enabled) {
            writer.write(LogWriter.debugLevel, t, msg);
        }
    }

    public static void info(String msg) {
        if (enabled) {
            info(tag, msg);
        }
    }

    public static void info(String t, String msg) {
        if (enabled) {
            writer.write(LogWriter.infoLevel, t, msg);
        }
    }
    
    public static void warn(String msg) {
        if (enabled) {
            warn(tag, msg);
        }
    }

    public static void warn(String t, String msg) {
        if (enabled) {
            writer.write(LogWriter.warnLevel, t, msg);
        }
    }
    
    public static void error(String msg) {
        if (errorEnabled) {
            error(tag, msg);
        }
    }

    public static void error(String t, String msg) {
        if (errorEnabled) {
            writer.write(LogWriter.errorLevel, t, msg);
        }
    }

    /**
     * Puts the stack trace on a new line so it reaches both logcat and the file.
     */
    public static void error(String t, String msg, Throwable throwable) {
        if (errorEnabled) {
            String message = msg + '\n' + Log.getStackTraceString(throwable);
            writer.write(LogWriter.errorLevel, t, message);
        }
    }

    /**
     * Goes straight to logcat and skips writer, so it never reaches the log file.
     */
    public static void debugFormat(String t, String format, Object... args) {
        if (enabled) {
            String msg = String.format(format, args);
            Log.d(t, msg);
        }
    }
    
    public static void infoHex(String t, byte[] b) {
        String dataString = ByteUtils.toHex(b);
        
        Log.i(t, dataString); 
    }
    
    public static void logInfo(String msg) {
        info(msg);
    }
    
    /**
     * Adds a newline first only when the file has content, so lines are separated without a
     * leading blank line.
     */
    public static void writeLine(String str) {
        str = logFile.withLeadingNewline(str);
        logFile.append3(str);
    }
    
    /**
     * Raw append, with no separator or timestamp added.
     */
    public static void writeToFile(byte[] data, int offset, int count) {
        logFile.appendBytes(data, offset, count);
    }
    
    /**
     * Layout: bytes 0-3 hold direction as a little-endian int (0 input, 1 output), bytes 4-7 the
     * low 32 bits of uptime in ms, bytes 8-11 the text length count * 2, then each byte as two
     * lowercase ASCII hex digits. For count 3, the packet has 18 bytes and its length field is 06
     * 00 00 00.
     */
    public static byte[] buildPacket(boolean isInput, byte[] data, int offset, int count) {
        byte[] packet = null;
        
        if (data == null) {
            return null;
        }
        
        packet = new byte[count * 2 + 12];
        long elapsed = SystemClock.elapsedRealtime();
        
        if (isInput) {
            packet[0] = 0;
            packet[1] = 0;
            packet[2] = 0;
            packet[3] = 0;
        } else {
            packet[0] = 1;
            packet[1] = 0;
            packet[2] = 0;
            packet[3] = 0;
        }
        
        int len = count * 2;
        
        // Each pass stores the lowest byte, then shifts right by 8, so both fields end up
        // little-endian.
        for (int i = 0; i < 4; i++) {
            packet[i+4] = (byte)(0xFFL & elapsed);
            packet[i+8] = (byte)(len & 0xFF);
            len >>= 8;
            elapsed >>= 8;
        }
        
        // Digits come from data[0] through data[count - 1].
        for (int i = 0; i < count; i++) {
            String hexString = Integer.toHexString(data[i] & 0xFF);
            if (hexString.length() < 2) {
                hexString = '0' + hexString;
            }
            
            packet[i*2 + 12] = (byte)hexString.charAt(0);
            packet[i*2 + 12 + 1] = (byte)hexString.charAt(1);
        } 
        
        return packet;
    }
    
    /**
     * Logcat output is immediate, while file output is queued on one background thread, so callers
     * don't wait on disk IO and records keep their order.
     */
    public static class AndroidLogWriter implements LogWriter {        
        /**
         * The date is taken once at class load, so a process keeps writing the same file across
         * midnight.
         */
        private static final String fileName = String.format("EsLog%s.txt",
                new SimpleDateFormat("-yyyy-MM-dd", Locale.CHINA).
                format(new Date(System.currentTimeMillis())));

        private static final String filePath = Environment.
                getExternalStorageDirectory().toString() + "/EsLog/" +
                String.format("APP_%s/", getProcessName()) + fileName;

        /**
         * /proc/<pid>/cmdline holds NUL-separated arguments, and trim drops NULs at the ends as
         * whitespace. A read error leaves "", giving folder APP_, and a null line formats as
         * APP_null.
         */
        private static String getProcessName() {
            int pid = android.os.Process.myPid();
            String processName = "";
            BufferedReader reader = null;
            
            try {
                reader = new BufferedReader(new FileReader("/proc/" + pid + "/cmdline"));
                processName = reader.readLine();
                
                if (!TextUtils.isEmpty(processName)) {
                    processName = processName.trim();
                }
            }  catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
                
            return processName;
        }
        
        private boolean logcatEnabled = false;
        private boolean fileEnabled = false;
        private ExecutorService executor = Executors.newSingleThreadExecutor();
        
        final LogFile file = new LogFile(filePath);

        /**
         * Maps priorities to the one-letter codes logcat shows; other values give "UNKNOWN".
         */
        String levelName(int level) {
            String result = "UNKNOWN";
            
            switch (level) {
            case LogWriter.verboseLevel: 
                result = "V"; break;
            case LogWriter.debugLevel: 
                result = "D"; break;
            case LogWriter.infoLevel: 
                result = "I"; break;
            case LogWriter.warnLevel: 
                result = "W"; break;
            case LogWriter.errorLevel: 
                result = "E"; break;
            case LogWriter.assertLevel: 
                result = "A"; break;
            }
            
            return result;
        }
        
        @Override
        public void write(int level, String t, String msg) {
            // A record with a null tag or message is dropped from both outputs.
            if(t == null || msg == null) {
                return;
            }
            
            if(logcatEnabled) {
                Log.println(level, t, msg);
            }
            
            if(fileEnabled) {
                if (file != null)
                    executor.execute(new LogTask(this, level, t, msg));
            }
        }
        
        @Override
        public void setLogcatEnabled(boolean enabled) {
            logcatEnabled = enabled;
        }

        @Override
        public void setFileEnabled(boolean enabled) {
            fileEnabled = enabled;
        }
    }
}
