// Part of the stand-in for the Paper server API (paper-api is not served here).
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.bukkit.inventory.ItemStack;

/** A section of values kept in insertion order; paths use '.' between keys. */
public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    protected ConfigurationSection defaults;

    protected ConfigurationSection defaultSection() { return defaults; }

    @Override public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            keys.add(entry.getKey());
            if (deep && entry.getValue() instanceof ConfigurationSection child)
                for (String key : child.getKeys(true)) keys.add(entry.getKey() + "." + key);
        }
        return keys;
    }

    @Override public boolean contains(String path) { return get(path) != null; }

    /** The value at the path, or the default section's when this one has none. */
    @Override public Object get(String path) {
        Object value = get(path, null);
        return value == null && defaultSection() != null ? defaultSection().get(path) : value;
    }

    @Override public Object get(String path, Object def) {
        int dot = path.indexOf('.');
        if (dot < 0) return map.getOrDefault(path, def);
        return map.get(path.substring(0, dot)) instanceof ConfigurationSection child ? child.get(path.substring(dot + 1), def) : def;
    }

    @Override public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            String head = path.substring(0, dot);
            ConfigurationSection child = map.get(head) instanceof ConfigurationSection existing ? existing : null;
            if (child == null) { if (value == null) return; child = createSection(head); }
            child.set(path.substring(dot + 1), value);
            return;
        }
        if (value == null) map.remove(path);
        else if (value instanceof Map<?, ?> values) {
            ConfigurationSection child = createSection(path);
            values.forEach((key, item) -> child.set(String.valueOf(key), item));
        } else map.put(path, value);
    }

    @Override public ConfigurationSection createSection(String path) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            ConfigurationSection parent = getConfigurationSection(path.substring(0, dot));
            if (parent == null) parent = createSection(path.substring(0, dot));
            return parent.createSection(path.substring(dot + 1));
        }
        // The new section keeps no parent or defaults, so lookups on it directly skip the
        // defaults; Bukkit sections find defaults by full path from the root.
        MemorySection child = new MemorySection();
        map.put(path, child);
        return child;
    }

    @Override public String getString(String path) { Object value = get(path); return value == null ? null : value.toString(); }
    @Override public String getString(String path, String def) { Object value = get(path, null); return value == null ? def : value.toString(); }
    @Override public int getInt(String path) { return get(path) instanceof Number number ? number.intValue() : 0; }
    @Override public int getInt(String path, int def) { return get(path, null) instanceof Number number ? number.intValue() : def; }
    @Override public long getLong(String path) { return get(path) instanceof Number number ? number.longValue() : 0L; }
    @Override public long getLong(String path, long def) { return get(path, null) instanceof Number number ? number.longValue() : def; }
    @Override public double getDouble(String path) { return get(path) instanceof Number number ? number.doubleValue() : 0.0; }
    @Override public double getDouble(String path, double def) { return get(path, null) instanceof Number number ? number.doubleValue() : def; }
    @Override public boolean getBoolean(String path) { return get(path) instanceof Boolean value && value; }
    @Override public boolean getBoolean(String path, boolean def) { return get(path, null) instanceof Boolean value ? value : def; }
    @Override public List<?> getList(String path) { return get(path) instanceof List<?> list ? list : null; }
    @Override public List<?> getList(String path, List<?> def) { return get(path, null) instanceof List<?> list ? list : def; }
    @Override public ItemStack getItemStack(String path) { return get(path) instanceof ItemStack stack ? stack : null; }
    /**
     * Reads this section only, so a path held only by the defaults gives null; Bukkit then creates
     * a section for it.
     */
    @Override public ConfigurationSection getConfigurationSection(String path) { return get(path, null) instanceof ConfigurationSection section ? section : null; }

    @Override public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        // Every non-null item is turned into text; Bukkit keeps only strings and primitive
        // wrappers.
        if (get(path) instanceof List<?> list) for (Object item : list) if (item != null) result.add(item.toString());
        return result;
    }
}
