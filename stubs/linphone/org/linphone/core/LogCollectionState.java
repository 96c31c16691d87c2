/* Stand-in for the Linphone SDK's LogCollectionState, which no registry serves. */
package org.linphone.core;

/**
 * Lacks the SDK's EnabledWithoutPreviousLogHandler value.
 */
public enum LogCollectionState {
    Disabled, Enabled
}
