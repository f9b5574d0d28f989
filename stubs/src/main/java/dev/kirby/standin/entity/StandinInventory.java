// Part of the stand-in for the Paper server API: the server behind it (not part of the API).
package dev.kirby.standin.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/** A plain inventory of slots; an empty slot holds null. The first storageSize slots take addItem. */
public class StandinInventory implements Inventory {
    protected final ItemStack[] slots;
    private final int storageSize;
    private final InventoryHolder holder;

    protected StandinInventory(InventoryHolder holder, int size, int storageSize) {
        this.holder = holder; this.slots = new ItemStack[size]; this.storageSize = storageSize;
    }

    public static StandinInventory create(InventoryHolder holder, int size) { return new StandinInventory(holder, size, size); }

    static ItemStack copy(ItemStack item) { return item == null || item.isEmpty() ? null : item.clone(); }

    @Override public int getSize() { return slots.length; }
    @Override public ItemStack getItem(int slot) { return slots[slot]; }
    @Override public void setItem(int slot, ItemStack item) { slots[slot] = copy(item); }
    @Override public InventoryHolder getHolder() { return holder; }

    /**
     * A null item is skipped here, whereas Bukkit rejects it with IllegalArgumentException; stacks
     * are capped only by the item's own max stack size, not also by the inventory's as in Bukkit.
     */
    @Override public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftovers = new HashMap<>();
        for (int index = 0; index < items.length; index++) {
            ItemStack item = items[index];
            if (item == null || item.isEmpty()) continue;
            int left = item.getAmount(), max = Math.max(1, item.getMaxStackSize());
            for (int slot = 0; slot < storageSize && left > 0; slot++) {
                ItemStack held = slots[slot];
                if (held == null || !held.isSimilar(item) || held.getAmount() >= max) continue;
                int moved = Math.min(left, max - held.getAmount());
                held.setAmount(held.getAmount() + moved);
                left -= moved;
            }
            for (int slot = 0; slot < storageSize && left > 0; slot++) {
                if (slots[slot] != null) continue;
                ItemStack placed = item.clone();
                placed.setAmount(Math.min(left, max));
                slots[slot] = placed;
                left -= placed.getAmount();
            }
            if (left > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(left);
                leftovers.put(index, rest);
            }
        }
        return leftovers;
    }

    @Override public HashMap<Integer, ItemStack> removeItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftovers = new HashMap<>();
        for (int index = 0; index < items.length; index++) {
            ItemStack item = items[index];
            if (item == null || item.isEmpty()) continue;
            int left = item.getAmount();
            for (int slot = 0; slot < slots.length && left > 0; slot++) {
                ItemStack held = slots[slot];
                if (held == null || !held.isSimilar(item)) continue;
                int taken = Math.min(left, held.getAmount());
                held.setAmount(held.getAmount() - taken);
                if (held.getAmount() <= 0) slots[slot] = null;
                left -= taken;
            }
            if (left > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(left);
                leftovers.put(index, rest);
            }
        }
        return leftovers;
    }

    /**
     * Returns detached copies, whereas in Paper the returned stacks mirror the slots, so changing
     * one there changes the inventory.
     */
    @Override public ItemStack[] getContents() { return copies(0, slots.length); }
    @Override public void setContents(ItemStack[] items) { fill(0, slots.length, items); }
    @Override public ItemStack[] getStorageContents() { return copies(0, storageSize); }
    @Override public void setStorageContents(ItemStack[] items) { fill(0, storageSize, items); }

    protected ItemStack[] copies(int from, int to) {
        ItemStack[] out = new ItemStack[to - from];
        for (int slot = from; slot < to; slot++) out[slot - from] = copy(slots[slot]);
        return out;
    }

    protected void fill(int from, int to, ItemStack[] items) {
        if (items != null && items.length > to - from) throw new IllegalArgumentException("Too many items: " + items.length + " for " + (to - from) + " slots");
        for (int slot = from; slot < to; slot++) slots[slot] = items == null || slot - from >= items.length ? null : copy(items[slot - from]);
    }

    @Override public int firstEmpty() {
        for (int slot = 0; slot < storageSize; slot++) if (slots[slot] == null) return slot;
        return -1;
    }

    @Override public boolean isEmpty() {
        for (ItemStack item : slots) if (item != null) return false;
        return true;
    }

    @Override public void clear() { java.util.Arrays.fill(slots, null); }

    /**
     * Iterates a snapshot of the slots with no set or remove, unlike Bukkit's ListIterator, whose
     * set writes into the inventory.
     */
    @Override public Iterator<ItemStack> iterator() {
        return java.util.Arrays.asList(slots.clone()).iterator();
    }

    /** The contents as "TYPE x amount" for printing, or "(empty)". */
    public String describe() {
        List<String> parts = new ArrayList<>();
        for (ItemStack item : slots) if (item != null) parts.add(item.getType() + " x " + item.getAmount());
        return parts.isEmpty() ? "(empty)" : String.join(", ", parts);
    }
}
