// Part of the stand-in for the Paper server API (paper-api is not served here).
package org.bukkit.persistence;

import org.bukkit.NamespacedKey;

public interface PersistentDataContainer {
    <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value);
    <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type);
    boolean has(NamespacedKey key);
    void remove(NamespacedKey key);
}
