// Part of the stand-in for the Paper server API (paper-api is not served here).
package org.bukkit.inventory;

import java.util.HashMap;

public interface Inventory extends Iterable<ItemStack> {
    int getSize();
    ItemStack getItem(int slot);
    void setItem(int slot, ItemStack item);
    HashMap<Integer, ItemStack> addItem(ItemStack... items);
    HashMap<Integer, ItemStack> removeItem(ItemStack... items);
    ItemStack[] getContents();
    void setContents(ItemStack[] items);
    ItemStack[] getStorageContents();
    void setStorageContents(ItemStack[] items);
    int firstEmpty();
    boolean isEmpty();
    void clear();
    InventoryHolder getHolder();
}
