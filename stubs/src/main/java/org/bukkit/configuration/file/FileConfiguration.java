// Part of the stand-in for the Paper server API (paper-api is not served here).
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.MemorySection;

/**
 * Saves and loads through the string methods in UTF-8; unlike Bukkit, nothing declares
 * InvalidConfigurationException.
 */
public abstract class FileConfiguration extends MemorySection {
    public void setDefaults(ConfigurationSection section) { defaults = section; }

    public abstract String saveToString();
    public abstract void loadFromString(String contents);

    public void save(File file) throws IOException {
        if (file.getParentFile() != null) file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    public void load(File file) throws IOException { loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8)); }
}
