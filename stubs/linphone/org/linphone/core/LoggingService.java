/* Stand-in for the Linphone SDK's LoggingService, which no registry serves: writes to logcat and to the collection file. */
package org.linphone.core;

import java.io.FileWriter;
import java.io.IOException;

/**
 * Offers only debug, warning and error, while the SDK's service also has message and fatal.
 */
public class LoggingService {
    private final Factory factory;
    private LogLevel logLevel = LogLevel.Warning;

    LoggingService(Factory factory) {
        this.factory = factory;
    }

    public void setLogLevel(LogLevel level) {
        logLevel = level;
    }

    public void debug(String message) {
        log(LogLevel.Debug, android.util.Log.DEBUG, message);
    }

    public void warning(String message) {
        log(LogLevel.Warning, android.util.Log.WARN, message);
    }

    public void error(String message) {
        log(LogLevel.Error, android.util.Log.ERROR, message);
    }

    private synchronized void log(LogLevel level, int priority, String message) {
        if (level.compareTo(logLevel) < 0) {
            return;
        }
        if (factory.logcatEnabled) {
            android.util.Log.println(priority, factory.loggerDomain, message);
        }
        if (factory.logCollectionEnabled && factory.logCollectionPath != null) {
            try (FileWriter writer = new FileWriter(factory.logCollectionPath + "/linphone1.log", true)) {
                writer.write(level + " " + message + "\n");
            } catch (IOException ignored) {
            }
        }
    }
}
