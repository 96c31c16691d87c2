/*
 * Sums the byte sizes of files and whole directory trees and renders the total as text with a
 * binary unit. getListFileSize walks each path through the recursive getSize, then hands the
 * single total to formatSize.
 */
package com.mivelix.anbao.utils;

import java.io.File;
import java.text.DecimalFormat;
import java.util.List;

/**
 * Sizes of files and directories, as display text.
 */
public class FileSizeUtil {

    /**
     * Total size of the given files or directories (recursively), e.g. "1.25MB". Missing paths
     * count as 0.
     */
    public static String getListFileSize(List<String> paths) {
        long size = 0;
        for (String path : paths) {
            // A path that does not exist is neither a file nor a listable directory, so getSize
            // returns 0 for it.
            size += getSize(new File(path));
        }
        return formatSize(size);
    }

    private static long getSize(File file) {
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getSize(child);
            }
        }
        return size;
    }

    private static String formatSize(long size) {
        DecimalFormat df = new DecimalFormat("0.00");
        // Units step by 1024: 1023 gives "1023B" with no decimals, 1536 gives "1.50KB", and
        // 1310720 gives "1.25MB"; anything from 1024^3 bytes up is shown in GB.
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024 * 1024) {
            return df.format(size / 1024d) + "KB";
        } else if (size < 1024 * 1024 * 1024) {
            return df.format(size / (1024d * 1024)) + "MB";
        }
        return df.format(size / (1024d * 1024 * 1024)) + "GB";
    }
}
