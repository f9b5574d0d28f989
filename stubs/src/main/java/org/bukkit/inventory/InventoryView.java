// Part of the stand-in for the Paper server API (paper-api is not served here).
package org.bukkit.inventory;

import org.bukkit.entity.Player;

public interface InventoryView {
    Inventory getTopInventory();
    Inventory getBottomInventory();
    Player getPlayer();
}
