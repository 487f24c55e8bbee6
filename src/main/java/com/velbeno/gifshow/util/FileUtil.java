/*
 * Renames f1 to f2 through File.renameTo and returns its success flag.
 */
package com.velbeno.gifshow.util;

import java.io.File;

public class FileUtil {
    public static boolean renameTo(File f1, File f2) {
        return f1.renameTo(f2);
    }
}
