package com.ns.sip.util;

import java.io.File;

/**
 * Helpers for the files the program keeps.
 */
public final class FileUtils {
    private FileUtils() {
    }

    /**
     * A file of the given name in the folder that does not exist yet: the name itself, else the
     * name with " (1)", " (2)", ... before its extension, e.g. photo.jpg, photo (1).jpg.
     */
    public static File generateIncrementalFileName(File dir, String name) {
        File file = new File(dir, name);
        int dot = name.lastIndexOf('.');
        // A dot at the very start is not taken as an extension, so ".nomedia" becomes ".nomedia
        // (1)" and not " (1).nomedia".
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        for (int i = 1; file.exists(); i++)
            file = new File(dir, base + " (" + i + ")" + extension);
        return file;
    }
}
