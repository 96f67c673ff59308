/* Stand-in for the FLIR thermal SDK and its USB camera, which cannot be had here (see README). */
package com.flir.thermalsdk.utils;

import java.io.File;

public final class FileUtils {

    /**
     * Returns the path itself when no file is there, else the first free name_N beside it.
     */
    public static String prepareFileNameCopy(final String path) {
        int dot = path.lastIndexOf('.') > path.lastIndexOf('/') ? path.lastIndexOf('.') : path.length();
        String copy = path;
        for (int n = 1; new File(copy).exists(); n++) {
            copy = path.substring(0, dot) + "_" + n + path.substring(dot);
        }
        return copy;
    }
}
