// Part of the stand-in for the Paper server API: the server behind it (not part of the API).
package dev.kirby.standin.item;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.bukkit.persistence.PersistentDataContainer;

/** An item's meta: damage and unbreakable for every item, a colour for leather armour. */
public class StandinItemMeta implements Damageable {
    private int damage;
    private boolean unbreakable;
    private StandinDataContainer data = new StandinDataContainer();

    public static ItemMeta create(Material type) {
        return type.name().startsWith("LEATHER_") ? new Leather() : new StandinItemMeta();
    }

    @Override public int getDamage() { return damage; }
    @Override public void setDamage(int value) { damage = Math.max(0, value); }
    @Override public boolean hasDamage() { return damage > 0; }
    @Override public boolean isUnbreakable() { return unbreakable; }
    @Override public void setUnbreakable(boolean value) { unbreakable = value; }
    @Override public PersistentDataContainer getPersistentDataContainer() { return data; }

    /**
     * Persistent data is left out and no meta-type entry is written, where Bukkit's meta
     * serialization writes both.
     */
    @Override public Map<String, Object> serialize() {
        Map<String, Object> values = new LinkedHashMap<>();
        if (damage > 0) values.put("damage", damage);
        if (unbreakable) values.put("unbreakable", true);
        return values;
    }

    @Override public void deserialize(Map<String, Object> values) {
        if (values.get("damage") instanceof Number number) damage = number.intValue();
        unbreakable = Boolean.TRUE.equals(values.get("unbreakable"));
    }

    @Override public StandinItemMeta clone() {
        try {
            StandinItemMeta copy = (StandinItemMeta) super.clone();
            copy.data = data.copy();
            return copy;
        } catch (CloneNotSupportedException impossible) { throw new AssertionError(impossible); }
    }

    @Override public boolean equals(Object other) {
        // The persistent data container is ignored in equality here, where Bukkit's item meta
        // compares it.
        return other instanceof StandinItemMeta meta && meta.getClass() == getClass() && meta.damage == damage && meta.unbreakable == unbreakable;
    }

    @Override public int hashCode() { return Objects.hash(damage, unbreakable); }

    private static final class Leather extends StandinItemMeta implements LeatherArmorMeta {
        private Color color;

        @Override public Color getColor() { return color; }
        @Override public void setColor(Color value) { color = value; }

        @Override public Map<String, Object> serialize() {
            Map<String, Object> values = super.serialize();
            if (color != null) values.put("color", color.getRed() << 16 | color.getGreen() << 8 | color.getBlue());
            return values;
        }

        @Override public void deserialize(Map<String, Object> values) {
            super.deserialize(values);
            if (values.get("color") instanceof Number rgb) color = Color.fromRGB(rgb.intValue() >> 16 & 255, rgb.intValue() >> 8 & 255, rgb.intValue() & 255);
        }
    }
}
