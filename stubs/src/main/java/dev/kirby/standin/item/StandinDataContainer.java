// Part of the stand-in for the Paper server API: the server behind it (not part of the API).
package dev.kirby.standin.item;

import java.util.HashMap;
import java.util.Map;
import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/** Persistent data: values kept by key, read back as the type they were stored with. */
public class StandinDataContainer implements PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new HashMap<>();

    @Override public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) { values.put(key, value); }
    @Override public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) { return type.getComplexType().isInstance(values.get(key)) ? type.getComplexType().cast(values.get(key)) : null; }
    @Override public boolean has(NamespacedKey key) { return values.containsKey(key); }
    @Override public void remove(NamespacedKey key) { values.remove(key); }

    StandinDataContainer copy() {
        StandinDataContainer copy = new StandinDataContainer();
        copy.values.putAll(values);
        return copy;
    }
}
