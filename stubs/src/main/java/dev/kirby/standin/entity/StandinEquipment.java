// Part of the stand-in for the Paper server API: the server behind it (not part of the API).
package dev.kirby.standin.entity;

import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;

/** What an entity wears and holds (copies kept, empty = null) and the drop chances set for each slot. */
public class StandinEquipment implements EntityEquipment {
    protected static final int HELMET = 0, CHESTPLATE = 1, LEGGINGS = 2, BOOTS = 3, MAIN_HAND = 4, OFF_HAND = 5;
    private final ItemStack[] items = new ItemStack[6];
    /**
     * Every slot starts at 0, whereas a vanilla mob starts its equipment drop chances at 0.085.
     */
    private final float[] dropChances = new float[6];

    protected ItemStack get(int slot) { return items[slot]; }
    protected void set(int slot, ItemStack item) { items[slot] = StandinInventory.copy(item); }

    @Override public ItemStack getHelmet() { return get(HELMET); }
    @Override public void setHelmet(ItemStack item) { set(HELMET, item); }
    @Override public ItemStack getChestplate() { return get(CHESTPLATE); }
    @Override public void setChestplate(ItemStack item) { set(CHESTPLATE, item); }
    @Override public ItemStack getLeggings() { return get(LEGGINGS); }
    @Override public void setLeggings(ItemStack item) { set(LEGGINGS, item); }
    @Override public ItemStack getBoots() { return get(BOOTS); }
    @Override public void setBoots(ItemStack item) { set(BOOTS, item); }
    @Override public ItemStack getItemInMainHand() { return StandinPlayerInventory.orAir(get(MAIN_HAND)); }
    @Override public void setItemInMainHand(ItemStack item) { set(MAIN_HAND, item); }
    @Override public ItemStack getItemInOffHand() { return StandinPlayerInventory.orAir(get(OFF_HAND)); }
    @Override public void setItemInOffHand(ItemStack item) { set(OFF_HAND, item); }
    @Override public ItemStack[] getArmorContents() { return new ItemStack[] {get(BOOTS), get(LEGGINGS), get(CHESTPLATE), get(HELMET)}; }
    @Override public void clear() { for (int slot = 0; slot < 6; slot++) set(slot, null); }
    @Override public void setHelmetDropChance(float chance) { dropChances[HELMET] = chance; }
    @Override public void setChestplateDropChance(float chance) { dropChances[CHESTPLATE] = chance; }
    @Override public void setLeggingsDropChance(float chance) { dropChances[LEGGINGS] = chance; }
    @Override public void setBootsDropChance(float chance) { dropChances[BOOTS] = chance; }
    @Override public void setItemInMainHandDropChance(float chance) { dropChances[MAIN_HAND] = chance; }
    @Override public void setItemInOffHandDropChance(float chance) { dropChances[OFF_HAND] = chance; }
}
