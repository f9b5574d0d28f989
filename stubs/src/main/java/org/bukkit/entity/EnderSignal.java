// Part of the stand-in for the Paper server API (paper-api is not served here).
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

public interface EnderSignal extends Entity {
    void setTargetLocation(Location location);
    Location getTargetLocation();
    void setDropItem(boolean drop);
    void setItem(ItemStack item);
}
