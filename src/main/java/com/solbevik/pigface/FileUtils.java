package com.solbevik.pigface;

import java.io.File;

/**
 * 文件工具
 */
public class FileUtils {

    /**
     * Deletes the file; true when it is gone.
     */
    public static boolean delete(File file) {
        return file != null && (file.delete() || !file.exists());
    }
}
