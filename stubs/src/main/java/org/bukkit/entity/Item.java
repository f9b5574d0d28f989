// Part of the stand-in for the Paper server API (paper-api is not served here).
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.inventory.ItemStack;

public interface Item extends Entity {
    ItemStack getItemStack();
    void setItemStack(ItemStack stack);
    UUID getOwner();
    UUID getThrower();
}
