/*
 * Deletes files or whole directory trees depth-first, and writes bitmaps to disk as JPEG; both
 * methods work on plain java.io paths and keep no state.
 */
package com.mivelix.anbao.utils;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * File helpers.
 */
public class FileUtil {

    /**
     * Deletes a file, or a directory with everything in it.
     */
    public static void deleteDir(File file) {
        File[] children = file.listFiles();
        // listFiles is null for a plain file or a missing path, so the recursion stops there;
        // children are removed before their parent because a directory is deleted only when it is
        // empty.
        if (children != null) {
            for (File child : children) {
                deleteDir(child);
            }
        }
        file.delete();
    }

    /**
     * Writes the bitmap as JPEG of the given quality (0-100), creating the folder if needed.
     * Returns false when it could not be written.
     */
    public static boolean writeImage(Bitmap bitmap, String path, int quality) {
        if (bitmap == null) {
            return false;
        }
        File file = new File(path);
        file.getParentFile().mkdirs();
        // try-with-resources closes the stream whether compress succeeds or throws, and compress's
        // own false result is passed straight through.
        try (FileOutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
