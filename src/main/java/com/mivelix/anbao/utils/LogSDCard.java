/*
 * Appends text to a per-day log file under the app folder, creating the log folder on first use.
 */
package com.mivelix.anbao.utils;

import com.mivelix.anbao.data.Constants;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Appends records to the day's log file in the app folder (log/yyyy-MM-dd.log).
 */
public class LogSDCard {

    /**
     * synchronized keeps concurrent callers in this process from interleaving their writes. The
     * text is written exactly as given, with no newline added, and I/O failures are only printed.
     */
    public static synchronized void writeToFile(String text) {
        File file = new File(Constants.DIR_APP + "/log", DateUtils.getDayDate() + ".log");
        file.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(text);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
