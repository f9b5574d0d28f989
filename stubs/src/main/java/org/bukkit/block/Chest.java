// Part of the stand-in for the Paper server API (paper-api is not served here).
package org.bukkit.block;

import org.bukkit.inventory.Inventory;

public interface Chest extends TileState {
    Inventory getInventory();
}
