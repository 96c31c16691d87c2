/* Stand-in for the Linphone SDK's VideoDefinition, which no registry serves. */
package org.linphone.core;

/**
 * Keeps only the name, while the SDK's definition also has width and height.
 */
public class VideoDefinition {
    private final String name;

    VideoDefinition(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
