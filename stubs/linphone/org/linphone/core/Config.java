/* Stand-in for the Linphone SDK's Config, which no registry serves: [section] key=value settings read from the rc files; changes are written back to the user rc file. */
package org.linphone.core;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class Config {
    private final Map<String, Map<String, String>> sections = new LinkedHashMap<>();
    private final String path;

    Config(String path, String factoryPath) {
        this.path = path;
        read(path);
        read(factoryPath);
    }

    public String getString(String section, String key, String defaultValue) {
        Map<String, String> values = sections.get(section);
        return values != null && values.containsKey(key) ? values.get(key) : defaultValue;
    }

    public void setString(String section, String key, String value) {
        sections.computeIfAbsent(section, s -> new LinkedHashMap<>()).put(key, value);
        // Each change rewrites the whole file at once here, while Linphone's Config keeps changes
        // in memory until it is synced.
        write();
    }

    public boolean getBool(String section, String key, boolean defaultValue) {
        String value = getString(section, key, null);
        return value == null ? defaultValue : value.equals("1") || value.equalsIgnoreCase("true");
    }

    private void read(String file) {
        if (file == null || !new File(file).exists()) {
            return;
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            Map<String, String> current = null;
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                int equals = line.indexOf('=');
                if (line.startsWith("[") && line.endsWith("]")) {
                    current = sections.computeIfAbsent(line.substring(1, line.length() - 1), s -> new LinkedHashMap<>());
                } else if (current != null && equals > 0 && !line.startsWith("#")) {
                    current.put(line.substring(0, equals).trim(), line.substring(equals + 1).trim());
                }
            }
        } catch (IOException ignored) {
        }
    }

    private void write() {
        if (path == null) {
            return;
        }
        try (FileWriter writer = new FileWriter(path)) {
            for (Map.Entry<String, Map<String, String>> section : sections.entrySet()) {
                writer.write("[" + section.getKey() + "]\n");
                for (Map.Entry<String, String> value : section.getValue().entrySet()) {
                    writer.write(value.getKey() + "=" + value.getValue() + "\n");
                }
            }
        } catch (IOException ignored) {
        }
    }
}
