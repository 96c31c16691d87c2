/* Stand-in for the Linphone SDK's AudioDevice, which no registry serves: an output the core can route sound to. */
package org.linphone.core;

public class AudioDevice {
    public enum Type {
        Earpiece, Speaker
    }

    private final Type type;

    AudioDevice(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }
}
