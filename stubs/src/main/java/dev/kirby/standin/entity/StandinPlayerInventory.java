// Part of the stand-in for the Paper server API: the server behind it (not part of the API).
package dev.kirby.standin.entity;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** A player's inventory: slots 0-35 storage (0 the main hand), 36-39 boots, leggings, chestplate, helmet, 40 the off hand. */
public class StandinPlayerInventory extends StandinInventory implements PlayerInventory {
    static final int BOOTS = 36, LEGGINGS = 37, CHESTPLATE = 38, HELMET = 39, OFF_HAND = 40, MAIN_HAND = 0;

    StandinPlayerInventory(StandinPlayer player) { super(player, 41, 36); }

    @Override public ItemStack[] getArmorContents() { return copies(BOOTS, HELMET + 1); }
    @Override public void setArmorContents(ItemStack[] items) { fill(BOOTS, HELMET + 1, items); }
    @Override public ItemStack getItemInMainHand() { return orAir(slots[MAIN_HAND]); }
    @Override public void setItemInMainHand(ItemStack item) { setItem(MAIN_HAND, item); }
    @Override public ItemStack getItemInOffHand() { return orAir(slots[OFF_HAND]); }
    @Override public void setItemInOffHand(ItemStack item) { setItem(OFF_HAND, item); }

    static ItemStack orAir(ItemStack item) { return item == null ? new ItemStack(org.bukkit.Material.AIR) : item; }
}
