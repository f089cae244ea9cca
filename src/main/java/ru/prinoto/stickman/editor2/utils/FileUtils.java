/*
 * Treats a null path as a file that does not exist.
 */
package ru.prinoto.stickman.editor2.utils;

import java.io.File;

public class FileUtils {

    public static boolean exists(String path) {
        return path != null && new File(path).exists();
    }
}
