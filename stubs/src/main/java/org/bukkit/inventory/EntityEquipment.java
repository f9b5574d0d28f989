// Part of the stand-in for the Paper server API (paper-api is not served here).
package org.bukkit.inventory;

public interface EntityEquipment {
    ItemStack getHelmet();
    void setHelmet(ItemStack item);
    ItemStack getChestplate();
    void setChestplate(ItemStack item);
    ItemStack getLeggings();
    void setLeggings(ItemStack item);
    ItemStack getBoots();
    void setBoots(ItemStack item);
    ItemStack getItemInMainHand();
    void setItemInMainHand(ItemStack item);
    ItemStack getItemInOffHand();
    void setItemInOffHand(ItemStack item);
    ItemStack[] getArmorContents();
    void clear();
    /**
     * Drop chances can only be set here; Paper can also read them.
     */
    void setHelmetDropChance(float chance);
    void setChestplateDropChance(float chance);
    void setLeggingsDropChance(float chance);
    void setBootsDropChance(float chance);
    void setItemInMainHandDropChance(float chance);
    void setItemInOffHandDropChance(float chance);
}
