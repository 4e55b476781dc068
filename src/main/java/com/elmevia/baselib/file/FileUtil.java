package com.elmevia.baselib.file;

import java.io.File;
import java.io.IOException;

public final class FileUtil {
    public static boolean makeDirs(String path) {
        return new File(path).mkdirs();
    }

    /**
     * Makes the file's folder and an empty file in place of any old one, ready to be written.
     */
    public static void prepareFile(String path) throws IOException {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        if (file.exists()) {
            file.delete();
        }
        file.createNewFile();
    }
}
