// Part of the stand-in for the Paper server API (paper-api is not served here).
package org.bukkit.inventory;

public interface PlayerInventory extends Inventory {
    ItemStack[] getArmorContents();
    void setArmorContents(ItemStack[] items);
    ItemStack getItemInMainHand();
    void setItemInMainHand(ItemStack item);
    ItemStack getItemInOffHand();
    void setItemInOffHand(ItemStack item);
}
