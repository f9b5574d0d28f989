// Part of the stand-in for the Paper server API (paper-api is not served here).
package org.bukkit.inventory.meta;

public interface Damageable extends ItemMeta {
    int getDamage();
    void setDamage(int damage);
    boolean hasDamage();
}
