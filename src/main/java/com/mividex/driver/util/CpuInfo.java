/*
 * Reads details of the first CPU core from Linux sysfs and procfs. The minimum and maximum
 * frequencies come from running cat as a child process and gathering its output, while the current
 * frequency and the cpuinfo field are read straight through a file reader. An IOException gives
 * "N/A" for the frequencies and null for the cpuinfo field.
 */
package com.mividex.driver.util;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;

public class CpuInfo {
    
    /**
     * Returns the kernel's value in kHz; output is gathered in 24-byte reads and trimmed, and an
     * IOException while starting or reading the process gives "N/A".
     */
    public static String readMaxFreq() {
        String result = "N/A";
        
        try {
            result = "";
            String[] cmdArr = {"/system/bin/cat", "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"};
            ProcessBuilder pb = new ProcessBuilder(cmdArr);
            
            Process process = pb.start();
            InputStream input = process.getInputStream();
            
            byte[] temp = new byte[24];
            
            while (input.read(temp) != -1) {
                result += new String(temp);
            }
            
            input.close();
        } catch (IOException ex) {
            ex.printStackTrace();
            result = "N/A";
        }
        
        return result.trim();
    }

    /**
     * Works like readMaxFreq, but reads the lowest frequency the core supports.
     */
    public static String readMinFreq() {
        String result = "N/A";
        
        try {
            result = "";
            String[] cmdArr = {"/system/bin/cat", "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_min_freq"};
            ProcessBuilder pb = new ProcessBuilder(cmdArr);
            
            Process process = pb.start();
            InputStream input = process.getInputStream();
            
            byte[] temp = new byte[24];
            
            while (input.read(temp) != -1) {
                result += new String(temp);
            }
            input.close();
        } catch (IOException ex) {
            ex.printStackTrace();
            result = "N/A";
        }
        
        return result.trim();
    }

    /**
     * Returns the trimmed first line of the current scaling frequency, or the initial "N/A" when
     * the file is missing or unreadable.
     */
    public static String readCurFreq() {
        String result = "N/A";
        
        try {
            FileReader reader = new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq");
            BufferedReader bufReader = new BufferedReader(reader);
            
            result = bufReader.readLine().trim();
            bufReader.close();
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        
        return result;
    }

    /**
     * Returns the text after the first colon and its whitespace on the first line of
     * /proc/cpuinfo; the split happens once, so colons inside the value stay.
     */
    public static String readCpuInfoField() { 
        try {
            FileReader reader = new FileReader("/proc/cpuinfo");
            BufferedReader bufReader = new BufferedReader(reader);
            String[] parts = bufReader.readLine().split(":\\s+", 2);
            bufReader.close();
            
            return parts[1];
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        
        return null;
    }
}
