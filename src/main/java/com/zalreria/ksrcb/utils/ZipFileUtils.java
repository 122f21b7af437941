/*
 * Copies an asset file into the app's data directory and unpacks zip archives from a file or a
 * stream into a target directory. Both unpack methods resolve each entry's destination and check
 * it with isInsideDir before writing, throwing ZipException if a name resolves outside the target.
 * unzipResourceDir calls unZipFile and prints any failure instead of rethrowing it.
 */
package com.zalreria.ksrcb.utils;

import android.annotation.SuppressLint;
import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class ZipFileUtils {

    /**
     * 将 assets 中的文件复制到应用数据目录
     *
     * @param context  上下文
     * @param fileName assets 中的文件名
     */
    @SuppressLint("SdCardPath")
    public static void makeFilePath(Context context, String fileName) throws IOException {
        String filePath = context.getApplicationInfo().dataDir + File.separator;

        File file = new File(filePath + fileName);
        // An existing regular file is kept, so the asset is copied only once and a changed asset
        // is not copied again.
        if (file.exists() && file.isFile()) {
        } else {
            InputStream input = context.getAssets().open(fileName);
            OutputStream output = new FileOutputStream(filePath + fileName);
            byte[] buffer = new byte[1024];
            int length;
            while ((length = input.read(buffer)) > 0) {
                output.write(buffer, 0, length);
            }
            output.flush();
            output.close();
            input.close();
        }
    }

    public static void unZipFile(File zipfilePath, String outputDirectory)
            throws IOException, FileNotFoundException, ZipException {
        File outDir = new File(outputDirectory);
        // File.delete only removes a file or an empty directory, so a non-empty earlier output
        // stays and its files are overwritten entry by entry.
        if (outDir.exists()) {
            outDir.delete();
        }
        outDir.mkdir();

        ZipFile zipFile = new ZipFile(zipfilePath);// 读成文件
        Enumeration<? extends ZipEntry> en = zipFile.entries();// 返回所有实体
        ZipEntry zipEntry = null;
        while (en.hasMoreElements()) {
            zipEntry = (ZipEntry) en.nextElement();
            String na = zipEntry.getName();
            String dir = outputDirectory + "/" + na;
            // Names come from the archive, so a name such as "../x" would resolve above
            // outputDirectory; rejecting it stops the whole extraction and leaves entries already
            // written in place.
            if (!isInsideDir(outputDirectory, dir)) {
                zipFile.close();
                throw new ZipException("Entry is outside of the target dir: " + na);
            }
            if (zipEntry.isDirectory()) {
                File fileDir = new File(dir);
                if (!fileDir.exists()) {
                    fileDir.mkdirs();
                }
            } else {
                // For entry "a/b.txt" under "/out", dir is "/out/a/b.txt" and str is "/out/a";
                // parents are created here because an archive need not list directory entries
                // before their files.
                int index = dir.lastIndexOf("/");
                String str = dir.substring(0, index);
                File fileDir = new File(str);
                if (!fileDir.exists()) {
                    fileDir.mkdirs();
                }
                BufferedOutputStream bos = new BufferedOutputStream(
                        new FileOutputStream(outputDirectory + "/" + na));

                BufferedInputStream bis = new BufferedInputStream(zipFile.getInputStream(zipEntry));
                byte[] buffer = new byte[1024];
                int readCount = bis.read(buffer);
                while (readCount != -1) {
                    bos.write(buffer, 0, readCount);
                    readCount = bis.read(buffer);
                }
                bos.close();
            }
        }

        zipFile.close();
    }

    /**
     * Both paths are made canonical, which resolves "." and ".." and symbolic links. The target
     * must then equal base or start with base plus a separator, so "/data/out2" does not match
     * base "/data/out".
     */
    private static boolean isInsideDir(String baseDir, String targetPath) throws IOException {
        String base = new File(baseDir).getCanonicalPath();
        String target = new File(targetPath).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.equals(base) || target.startsWith(prefix);
    }


    public static void unzipResourceDir(String root, File zipFile) {
        try {
            unZipFile(zipFile, root);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 将压缩包解压到指定路径
     *
     * @param is   压缩包文件的 inputStream
     * @param path 保存的路径（可以是sd卡文件夹路径）
     * @throws IOException
     */
    public static void unZipAsset(InputStream is, String path) throws IOException {
        // Unlike unZipFile, the target and any missing parents are created and existing contents
        // are left alone.
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
        ZipInputStream zis = new ZipInputStream(is);
        ZipEntry entry = zis.getNextEntry();
        byte[] buff = new byte[1024 * 1024];
        int count = 0;
        while (entry != null) {
            // The same containment check as in unZipFile, here on path joined with File.separator.
            if (!isInsideDir(path, path + File.separator + entry.getName())) {
                zis.close();
                throw new ZipException("Entry is outside of the target dir: " + entry.getName());
            }
            if (!entry.isDirectory()) {
                File ex = new File(path + File.separator + entry.getName());
                ex.getParentFile().mkdirs();
                ex.createNewFile();
                FileOutputStream fos = new FileOutputStream(ex);

                // zis.read returns only the current entry's bytes and stops at its end, so this
                // loop copies exactly one entry before getNextEntry moves on; the 1 MiB buffer is
                // reused for every entry.
                while ((count = zis.read(buff)) > 0) {
                    fos.write(buff, 0, count);
                }
                fos.close();
            }else {
                File ex = new File(path + File.separator + entry.getName());
                ex.mkdir();
            }
            entry = zis.getNextEntry();
        }
        zis.close();
    }
}
