// Part of the stand-in for the Paper server API (paper-api is not served here).
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) { this(type, 1); }
    public ItemStack(Material type, int amount) { this.type = type; this.amount = amount; }

    public Material getType() { return type; }
    public void setType(Material type) { this.type = type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public int getMaxStackSize() { return type.getMaxStackSize(); }
    public boolean isEmpty() { return type.isAir() || amount <= 0; }
    /**
     * Always empty here; Bukkit returns the enchantments on the stack.
     */
    public Map<Object, Integer> getEnchantments() { return Map.of(); }

    public ItemMeta getItemMeta() {
        return meta != null ? meta.clone() : dev.kirby.standin.item.StandinItemMeta.create(type);
    }

    /**
     * Always accepts and returns true; Bukkit returns false when the meta cannot be applied to
     * this type.
     */
    public boolean setItemMeta(ItemMeta value) { meta = value == null ? null : value.clone(); return true; }

    public boolean isSimilar(ItemStack other) {
        return other != null && other.type == type && getItemMeta().equals(other.getItemMeta());
    }

    /** The stack as plain values for a YAML file. */
    public Map<String, Object> serialize() {
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("type", type.name());
        values.put("amount", amount);
        if (meta != null) values.putAll(meta.serialize());
        return values;
    }

    public static ItemStack deserialize(Map<String, Object> values) {
        values = new java.util.LinkedHashMap<>(values);
        values.remove("==");
        ItemStack stack = new ItemStack(Material.valueOf(String.valueOf(values.get("type"))), ((Number) values.getOrDefault("amount", 1)).intValue());
        if (values.size() > 2) {
            ItemMeta meta = stack.getItemMeta();
            meta.deserialize(values);
            stack.setItemMeta(meta);
        }
        return stack;
    }

    @Override public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.clone();
            return copy;
        } catch (CloneNotSupportedException impossible) { throw new AssertionError(impossible); }
    }

    @Override public boolean equals(Object other) { return other instanceof ItemStack stack && stack.amount == amount && isSimilar(stack); }
    @Override public int hashCode() { return java.util.Objects.hash(type, amount); }
    @Override public String toString() { return "ItemStack{" + type + " x " + amount + "}"; }
}
