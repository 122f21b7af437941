/*
 * Wraps one file path for text and byte logging. The constructor makes the parent directories and
 * an empty file. Each append opens and closes its own stream and writes only while the file
 * exists. The newline helpers add a separator only when the file already has content, so the first
 * record starts at the top. timestamp supplies the time prefix used for log lines.
 */
package com.mividex.driver.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class LogFile
{
    private File file;
    private SimpleDateFormat timeFormat;

    public LogFile(String name)
    {
        // File.delete removes a directory only if it is empty, and the file is then created in its
        // place.
        file = new File(name);
        File parent = file.getParentFile();
        boolean ok = parent.mkdirs();
        
        if (file.isDirectory()) {
            ok = file.delete();
        }

        if (!file.exists()) {
            try {
                ok = file.createNewFile();
                if (!ok) {
                    Logger.warn("create file " + file.getName() + "failed");
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.CHINA);
    }

    public String readAll()
    {
        String str = "";
        FileInputStream input;
        try {
            if (!file.exists()) {
                str = "";
                return str;
            }

            input = new FileInputStream(file);
            // Sizes the buffer from available() and decodes one read as UTF-8; a missing file
            // gives "".
            int length = input.available();
            byte[] buf = new byte[length];

            input.read(buf);

            str = new String(buf, "UTF-8");
            input.close();

            return str;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        return str;
    }
    
    /**
     * Appends the text as UTF-8; does nothing if the file was removed after construction.
     */
    public void append3(String str) {
        FileOutputStream output;
        
        try {
            if (file.exists()) {
                output = new FileOutputStream(file,true);
                output.write(str.getBytes("utf-8"));
                output.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    public void appendBytes(byte[] bytes, int offset, int length) {
        FileOutputStream output;
        
        try {
            if (file.exists()) {
                output = new FileOutputStream(file,true);
                output.write(bytes, offset, length);
                output.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    public String withLeadingNewline(String str) {
        String result = str;
        
        if (0 != file.length()) {
            result = "\n" + result;
        }
        
        return result;
    }

    public void delete()
    {
        if (file.exists()) {
            file.delete();
        }
    }
    
    /**
     * When the file has content, copies bytes[offset, offset + length) into a new array with '\n'
     * after it; when the file is empty, the input array is returned as given.
     */
    public byte[] withTrailingNewline(byte[] bytes, int offset, int length) {
        byte[] result = bytes;
        
        if (0 != file.length()) {
            result = new byte[length + 1];
            System.arraycopy(bytes, offset, result, 0, length);
            result[length] = '\n';
        }        
        
        return result;
    }

    /**
     * Truncates to zero length by reopening without append; a missing file stays missing.
     */
    public void clear()
    {
        if (file.exists()) {
            FileOutputStream output;
            
            try {
                output = new FileOutputStream(file,false);
                output.write(new String("").getBytes());
                output.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Gives HH:mm:ss plus milliseconds, zero-padded, so a remainder of 7 ms reads ".007";
     * java.sql.Date extends java.util.Date, so the time of day is kept.
     */
    public String timestamp()
    {
        long currentMillis = System.currentTimeMillis();

        return timeFormat.format((new Date(currentMillis))) + "." +
                String.format("%03d", currentMillis % 1000);
    }
}
