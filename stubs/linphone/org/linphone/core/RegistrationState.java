/* Stand-in for the Linphone SDK's RegistrationState, which no registry serves. */
package org.linphone.core;

public enum RegistrationState {
    None, Progress, Ok, Cleared, Failed
}
