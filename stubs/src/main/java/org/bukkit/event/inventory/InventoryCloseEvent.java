// Part of the stand-in for the Paper server API (paper-api is not served here).
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;

public class InventoryCloseEvent extends Event {
    private final HumanEntity player;
    private final Inventory inventory;

    public InventoryCloseEvent(HumanEntity player, Inventory inventory) { this.player = player; this.inventory = inventory; }

    public HumanEntity getPlayer() { return player; }
    public Inventory getInventory() { return inventory; }
}
