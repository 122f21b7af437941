/*
 * Records audio samples, counters and markers as tagged records into a rolling series of numbered
 * files under storageDir, and reads those files back by index. setMode switches recording on or
 * off. Switching on deletes the old files and restarts at file 1; switching off flushes anything
 * buffered and closes the stream. While recording is on, each public write method packs its
 * payload and hands it to writeFrame. writeFrame holds lock, moves to the next file once the
 * current one reaches 20 MiB, and starts every new file with a record carrying the date. readChunk
 * and fileSize let a caller fetch the finished files afterwards, one index at a time.
 */
package com.mividex.driver.audio;

import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Semaphore;

public final class AudioStore {

    /**
     * Zero means recording is off, and every write method returns at once while it is zero.
     * setMode runs its cleanup only when the value changes between zero and non-zero.
     */
    static int mode = 0;
    static int fileFormat2 = 0;
    /**
     * Stream for file writeIndex. It stays open across frames and is closed on rollover, in
     * clearFiles and when recording stops.
     */
    static FileOutputStream outStream = null;
    /**
     * Reader state for readChunk: the open stream, the index of the file it belongs to, and that
     * file's length when it was opened.
     */
    static FileInputStream inStream = null;
    static int readIndex = 0;
    static int readLength = 0;
    /**
     * Number of the file being written. setMode resets it to 1 when recording starts, and
     * writeFrame only ever increases it.
     */
    static int writeIndex = 0;

    /**
     * When non-null, writeFrame appends records here instead of writing them to the file. setMode
     * writes the first bufferPos bytes to the file when recording stops, and writeMarker resets
     * bufferPos to zero.
     */
    static byte[] buffer = null;
    static int bufferPos = 0;

    private static String storageDir = "/sdcard";

    private static String fileNameFormat = "AudioCoding_%d.dat";
    /**
     * Single permit that serialises setMode and writeFrame, covering file switching as well as
     * writes.
     */
    static final Semaphore lock = new Semaphore(1);

    /**
     * Reused scratch space: writeSamples fits up to 102,400 two-byte samples here, and
     * writeSamplesEx fits up to 307,200 in sampleBigBuffer.
     */
    static byte[] sampleBuffer = new byte[1024 * 200];
    static byte[] sampleBigBuffer = new byte[1024 * 600];

    /**
     * For index 3 this yields /sdcard/AudioCoding_3.dat.
     */
    private static String fileName(int index) {
        String fileName = String.format(fileNameFormat, index);
        return String.format("%s%s%s", storageDir, File.separator, fileName);
    }

    /**
     * Closes both streams, then deletes files from index 1 upward and stops at the first missing
     * index. With files 1, 2 and 4 present, only 1 and 2 are removed. It takes no lock itself;
     * setMode calls it while holding lock.
     */
    public static int clearFiles() {
        if (inStream != null) {
            try {
                inStream.close();
            } catch (Exception e) {
            }
            inStream = null;
        }
        if (outStream != null) {
            try {
                outStream.close();
            } catch (Exception e) {
            }
            outStream = null;
        }

        int index = 1;
        while (true) {
            String fileName = fileName(index);
            File file = new File(fileName);
            if (!file.exists())
                break;
            file.delete();
            index++;
        }
        return 0;
    }

    /**
     * Under lock, switching from off to on wipes the old files and restarts at file 1 with an
     * empty buffer. Switching from on to off first writes any buffered bytes, then closes the
     * file. Moving between two non-zero modes only stores the new value. Returns 0 in every case.
     */
    public static int setMode(int iMode) {

        acquireLock();
        if (iMode != 0 && mode == 0) {
            clearFiles();
            writeIndex = 1;
            bufferPos = 0;
        } else if (iMode == 0 && mode != 0 && outStream != null) {
            if (bufferPos > 0 && buffer != null) {
                try {
                    outStream.write(buffer, 0, bufferPos);
                } catch (Exception e) {
                }
                bufferPos = 0;
            }
            try {
                outStream.close();
            } catch (Exception e) {
            }
            outStream = null;
        }

        mode = iMode;
        lock.release();
        return 0;
    }

    /**
     * Reads sequentially: position is never used to seek, only compared with the length recorded
     * at open, so the caller must pass the number of bytes already read from this file. Asking for
     * a different index closes the previous stream. Once position plus the bytes just read reaches
     * that length, the stream is closed, and the next call reopens the file from its start. A file
     * that can't be opened gives a length of 0, so nothing is read. Returns 0 in every case.
     */
    public static int readChunk(int file, int position, byte[] data, int maxLen, int[] dataLen) {

        if (readIndex != file) {
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (Exception e) {
                }
                inStream = null;
            }
            readIndex = file;
        }

        if (inStream == null) {
            String fileName = fileName(file);
            File f = new File(fileName);
            try {
                inStream = new FileInputStream(f);
            } catch (Exception e) {
            }

            if (inStream == null)
                readLength = 0;
            else
                readLength = (int) f.length();
        }

        // dataLen[0] takes the count that read returns, which may be less than maxLen.
        dataLen[0] = 0;
        if (position < readLength) {
            try {
                dataLen[0] = inStream.read(data, 0, maxLen);
            } catch (Exception e) {
            }
            position += dataLen[0];
        }

        if (position >= readLength) {
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (Exception e) {
                }

                inStream = null;
            }
        }

        return 0;
    }

    /**
     * File.length() gives 0 for a file that doesn't exist, and the result is narrowed to int.
     */
    public static int fileSize(int file, int[] size) {
        String fileName = fileName(file);
        File f = new File(fileName);
        size[0] = (int) f.length();
        return 0;
    }

    // Record header: type byte, big-endian length, low 32 bits of the elapsed-realtime ms.
    private static void writeFrame(byte code0, byte[] data1, int len1, byte[] data2, int len2) {
        // 32 bytes hold either the 9-byte record header or a new file's opening record, which is 9
        // + 19 = 28 bytes with this date pattern.
        byte[] head = new byte[32];

        acquireLock();
        if (mode != 0) {
            // One timestamp is taken per call and is used both in a new file's opening record and
            // in this frame's header.
            long ms = SystemClock.elapsedRealtime();
            while (true) {
                String fileName = fileName(writeIndex);
                File f = new File(fileName);

                if (outStream == null) {
                    try {
                        outStream = new FileOutputStream(f);
                    } catch (Exception e) {
                        e.printStackTrace();
                        lock.release();
                        return;
                    }
                }

                // FileOutputStream writes go straight to the file, so this length counts
                // everything written so far. Opening a new stream on an existing file truncates
                // it, so that file starts again at length 0.
                int fileLen = (int) f.length();
                // Below 20,971,520 bytes the current file is kept. Otherwise the file is closed
                // and the loop tries the next index.
                if (fileLen < 1024 * 1024 * 20) {
                    // A fresh, empty file first gets an opening record of type 0x03. Its length
                    // byte is dateLen + 4, which is 23 for the 19-character date, matching the
                    // rule that the length counts the four timestamp bytes plus the payload.
                    if (fileLen == 0) {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-hh-mm-ss");
                        String date = sdf.format(new Date());
                        int dateLen = date.length();

                        head[0] = 0x03;
                        head[1] = head[2] = head[3] = 0;

                        head[4] = 0;
                        head[5] = (byte) ((ms >> 24) & 0xFF);
                        head[6] = (byte) ((ms >> 16) & 0xFF);
                        head[7] = (byte) ((ms >> 8) & 0xFF);
                        head[8] = (byte) ((ms >> 0) & 0xFF);
                        for (int i = 0; i < dateLen; i++)
                            head[9 + i] = (byte) date.charAt(i);

                        head[4] = (byte) (dateLen + 4);
                        try {
                            outStream.write(head, 0, 9 + dateLen);
                        } catch (Exception e) {
                        }
                    }
                    break;
                }

                if (outStream != null) {
                    try {
                        outStream.close();
                    } catch (Exception e) {
                    }

                    outStream = null;
                }
                writeIndex++;
            }

            head[0] = code0;
            // The length counts the timestamp and both payloads. A writeSamples call with 160
            // samples gives 4 + 4 + 320 = 328, and 9 + 4 + 320 = 333 bytes reach the file.
            int len = len2 + 4 + len1;
            head[1] = (byte) ((len >> 24) & 0xFF);
            head[2] = (byte) ((len >> 16) & 0xFF);
            head[3] = (byte) ((len >> 8) & 0xFF);
            head[4] = (byte) ((len >> 0) & 0xFF);

            head[5] = (byte) ((ms >> 24) & 0xFF);
            head[6] = (byte) ((ms >> 16) & 0xFF);
            head[7] = (byte) ((ms >> 8) & 0xFF);
            head[8] = (byte) ((ms >> 0) & 0xFF);

            // With buffer set, the record is appended only if more than 1024 bytes would still be
            // free after it; otherwise it is dropped. In both cases nothing is written to the
            // file.
            if (buffer != null) {
                if (bufferPos + 1024 + len < buffer.length) {
                    System.arraycopy(head, 0, buffer, bufferPos, 9);
                    bufferPos += 9;

                    // This recovers len1 from len, so data1 contributes exactly len1 bytes.
                    int extLen = len - (len2 + 4);
                    if (extLen > 0) {
                        System.arraycopy(data1, 0, buffer, bufferPos, extLen);
                        bufferPos += extLen;
                    }

                    if (len2 > 0) {
                        System.arraycopy(data2, 0, buffer, bufferPos, len2);
                        bufferPos += len2;
                    }
                }

                lock.release();
                return;
            }

            try {
                outStream.write(head, 0, 9);
            } catch (Exception e) {
            }

            int extLen = len - (len2 + 4);
            if (extLen > 0) {
                try {
                    outStream.write(data1, 0, extLen);
                } catch (Exception e) {
                }
            }

            if (len2 > 0) {
                try {
                    outStream.write(data2, 0, len2);
                } catch (Exception e) {
                }
            }
        }

        lock.release();
    }

    /**
     * Prefixes the counter as four big-endian bytes and stores each sample little-endian. For
     * example, -2 becomes 0xFFFE and is stored as FE FF. Records use type 0x00, and nothing
     * happens while mode is 0.
     */
    public static void writeSamples(int counter, short[] samples, int length) {

        if (mode != 0) {
            byte[] extern = new byte[4];
            extern[0] = (byte) ((counter >> 24) & 0xFF);
            extern[1] = (byte) ((counter >> 16) & 0xFF);
            extern[2] = (byte) ((counter >> 8) & 0xFF);
            extern[3] = (byte) ((counter >> 0) & 0xFF);
            for (int i = 0; i < length; i++) {
                int val = samples[i];
                if (val < 0)
                    val += 0x10000;
                sampleBuffer[i * 2] = (byte) (val & 0xFF);
                sampleBuffer[i * 2 + 1] = (byte) ((val >> 8) & 0xFF);
            }
            writeFrame((byte) 0x00, extern, 4, sampleBuffer, length * 2);
        }
    }

    /**
     * If the wait is interrupted, the stack trace is printed and the method returns without
     * holding a permit.
     */
    private static void acquireLock() {
        try {
            lock.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops any buffered records by resetting bufferPos, then writes a payload-free record of type
     * diff + 0x21 whose length field is 4. For example, diff 2 gives type 0x23.
     */
    public static void writeMarker(int diff) {
        if (mode != 0) {
            bufferPos = 0;
            writeFrame((byte) (diff + 0x21), null, 0, null, 0);
        }
    }

    /**
     * Same layout as writeSamples, but with type 0x01 and the larger sampleBigBuffer, so longer
     * sample runs fit.
     */
    public static void writeSamplesEx(int counter, short[] samples, int length) {
        if (mode != 0) {
            byte[] extern = new byte[4];
            extern[0] = (byte) ((counter >> 24) & 0xFF);
            extern[1] = (byte) ((counter >> 16) & 0xFF);
            extern[2] = (byte) ((counter >> 8) & 0xFF);
            extern[3] = (byte) ((counter >> 0) & 0xFF);

            for (int i = 0; i < length; i++) {
                int val = samples[i];
                if (val < 0)
                    val += 0x10000;
                sampleBigBuffer[i * 2] = (byte) (val & 0xFF);
                sampleBigBuffer[i * 2 + 1] = (byte) ((val >> 8) & 0xFF);
            }

            writeFrame((byte) 0x01, extern, 4, sampleBigBuffer, length * 2);
        }
    }

    /**
     * Writes a type 0x20 record carrying only the four-byte big-endian counter, so its length
     * field is 8.
     */
    public static void writeEvent(int counter) {

        if (mode != 0) {
            byte[] extern = new byte[4];
            extern[0] = (byte) ((counter >> 24) & 0xFF);
            extern[1] = (byte) ((counter >> 16) & 0xFF);
            extern[2] = (byte) ((counter >> 8) & 0xFF);
            extern[3] = (byte) ((counter >> 0) & 0xFF);
            writeFrame((byte) 0x20, extern, 4, null, 0);
        }
    }
}
