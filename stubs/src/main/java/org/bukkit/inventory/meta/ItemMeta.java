// Part of the stand-in for the Paper server API (paper-api is not served here).
package org.bukkit.inventory.meta;

import java.util.Map;
import org.bukkit.persistence.PersistentDataHolder;

public interface ItemMeta extends Cloneable, PersistentDataHolder {
    boolean isUnbreakable();
    void setUnbreakable(boolean unbreakable);
    ItemMeta clone();
    /** The stand-in's own: the meta as plain values for a YAML file, and back. */
    Map<String, Object> serialize();
    void deserialize(Map<String, Object> values);
}
