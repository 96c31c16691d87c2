/* Stand-in for the Linphone SDK's LogLevel, which no registry serves. Ordered from least to most severe. */
package org.linphone.core;

/**
 * Lacks the SDK's Trace and Fatal levels.
 */
public enum LogLevel {
    Debug, Message, Warning, Error
}
