// Part of the stand-in for the Paper server API (paper-api is not served here).
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.representer.Representer;

/** YAML files on snakeyaml; an ItemStack is written as a map tagged "==: ItemStack" and read back as one. */
public class YamlConfiguration extends FileConfiguration {
    private static final String TAG = "==";

    private static Yaml yaml() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        return new Yaml(new SafeConstructor(new LoaderOptions()), new Representer(options), options);
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        // Load failures are logged as a warning here; Bukkit logs them as severe.
        try { if (file.isFile()) config.load(file); }
        catch (IOException | RuntimeException exception) { Logger.getLogger("YamlConfiguration").warning("Cannot load " + file + ": " + exception.getMessage()); }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        // Malformed YAML throws out of this method; Bukkit logs the failure and returns an empty
        // config.
        Object root = yaml().load(reader);
        if (root instanceof Map<?, ?> values) config.fill(config, values);
        return config;
    }

    @Override public String saveToString() {
        Map<String, Object> plain = plain(this);
        return plain.isEmpty() ? "" : yaml().dump(plain);
    }

    @Override public void loadFromString(String contents) {
        map.clear();
        Object root = yaml().load(contents);
        if (root instanceof Map<?, ?> values) fill(this, values);
    }

    private void fill(ConfigurationSection section, Map<?, ?> values) {
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            String key = String.valueOf(entry.getKey());
            if (entry.getValue() instanceof Map<?, ?> child && !child.containsKey(TAG)) fill(section.createSection(key), child);
            else section.set(key, read(entry.getValue()));
        }
    }

    @SuppressWarnings("unchecked")
    private static Object read(Object value) {
        // Any map with the "==" key becomes an ItemStack, whatever the tag says; Bukkit picks the
        // class registered under the tag's value.
        if (value instanceof Map<?, ?> values && values.containsKey(TAG)) return ItemStack.deserialize((Map<String, Object>) values);
        if (value instanceof Map<?, ?> values) {
            Map<String, Object> result = new LinkedHashMap<>();
            values.forEach((key, item) -> result.put(String.valueOf(key), read(item)));
            return result;
        }
        if (value instanceof List<?> list) {
            List<Object> result = new ArrayList<>();
            for (Object item : list) result.add(read(item));
            return result;
        }
        return value;
    }

    private static Map<String, Object> plain(ConfigurationSection section) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (String key : section.getKeys(false)) result.put(key, write(section.get(key, null)));
        return result;
    }

    private static Object write(Object value) {
        if (value instanceof ConfigurationSection section) return plain(section);
        if (value instanceof ItemStack stack) {
            Map<String, Object> result = new LinkedHashMap<>();
            result.put(TAG, "ItemStack");
            result.putAll(stack.serialize());
            return result;
        }
        if (value instanceof Map<?, ?> values) {
            Map<String, Object> result = new LinkedHashMap<>();
            values.forEach((key, item) -> result.put(String.valueOf(key), write(item)));
            return result;
        }
        if (value instanceof List<?> list) return list.stream().map(YamlConfiguration::write).toList();
        if (value instanceof Float number) return number.doubleValue();
        if (value instanceof Enum<?> constant) return constant.name();
        return value;
    }
}
