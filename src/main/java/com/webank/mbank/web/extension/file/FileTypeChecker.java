/*
 * Maps lowercase extensions to a type label in a table built once in the static block. lookup
 * takes the text after the last dot, and isAllowedType accepts only the image and video labels.
 */
package com.webank.mbank.web.extension.file;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Tells a chosen file's type from its extension. Only images and videos may be uploaded.
 */
public class FileTypeChecker {

    public static final String IMAGE = "image";
    public static final String VIDEO = "video";

    private static final Map<String, FileTypeInfo> TYPES = new HashMap<>();

    static {
        put(IMAGE, "jpg", "jpeg", "png", "gif", "bmp", "webp");
        put(VIDEO, "mp4", "3gp", "mov", "avi", "mkv", "webm");
        put("audio", "mp3", "wav", "aac", "amr");
        put("document", "pdf", "doc", "docx", "xls", "xlsx", "txt");
    }

    private static void put(String type, String... extensions) {
        for (String extension : extensions) {
            // Each extension gets its own FileTypeInfo; if an extension were repeated, the last
            // type registered would win.
            TYPES.put(extension, new FileTypeInfo(type));
        }
    }

    /**
     * Null for a null path, a path without extension, or an unknown extension.
     */
    public static FileTypeInfo lookup(String path) {
        if (path == null || path.lastIndexOf('.') < 0) {
            return null;
        }
        // Case is folded with Locale.US, so "photo.JPG" finds "jpg". "archive.tar.gz" looks up
        // "gz" and gets null, and "dir.v2/file" looks up "v2/file".
        return TYPES.get(path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.US));
    }

    public static boolean isAllowedType(String type) {
        return IMAGE.equals(type) || VIDEO.equals(type);
    }

    public static class FileTypeInfo {
        public final String type;

        FileTypeInfo(String type) {
            this.type = type;
        }
    }
}
