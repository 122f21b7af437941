/*
 * Appends bytes to a file on external storage and closes it when a caller asks or a byte budget is
 * reached. open must succeed before writes take effect; after any close, open has to be called
 * again, and each close resets the shared count.
 */
package com.mividex.driver.util;

import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class LimitedFileWriter {
    /**
     * Negative codes that open returns; 0 means success.
     */
    public static final int RESULT_OPEN_FAILED = -1;
    public static final int RESULT_ALREADY_OPEN = -2;
    public static final int RESULT_NOT_MOUNTED = -3;

    /**
     * Static, so bytes written by every instance count against one shared budget.
     */
    static long totalWritten = 0;

    boolean canOpen = true;
    boolean autoRotate = false;

    private boolean opened = false;
    /**
     * 50 * 1000 * 1024 = 51,200,000 bytes.
     */
    private final long maxBytes = 50 * 1000 * 1024;
    private FileOutputStream stream = null;

    public LimitedFileWriter() {
    }

    public int open(String destFileName) {
        int result = 0;

        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            result = RESULT_NOT_MOUNTED;
        } else {
            if (!opened) {
                String sdcardPath = Environment.getExternalStorageDirectory().getPath();
                File file = new File(sdcardPath, destFileName);

                try {
                    // Append mode, so reopening the same name continues the file.
                    stream = new FileOutputStream(file, true);
                    opened = true;
                    result = 0;
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    result = RESULT_OPEN_FAILED;
                }
            } else {
                result = RESULT_ALREADY_OPEN;
            }
        }

        return result;
    }

    public void write(String string, boolean lineEnding) {
        String str = string;

        writeBytes(str.getBytes(), str.getBytes().length, lineEnding);
    }

    /**
     * Stores each index cast to byte, so index 256 wraps to 0.
     */
    void fillSequence(byte[] data, int length) {
        for (int i = 0; i < length; i++) {
            data[i] = (byte) i;
        }
    }

    public void writeBytes(byte[] bytes, int length, boolean lineEnding) {
        boolean needsClose = lineEnding;

        if (!opened) {
            return;
        }

        try {
            stream.write(bytes, 0, length);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Counted even when the write threw, since the addition follows the catch.
        totalWritten += length;

        if (totalWritten >= maxBytes) {
            needsClose = true;
        }

        if (needsClose) {
            try {
                stream.close();
                opened = false;
                totalWritten = 0;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
