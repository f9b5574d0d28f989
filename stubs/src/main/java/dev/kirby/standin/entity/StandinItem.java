// Part of the stand-in for the Paper server API: the server behind it (not part of the API).
package dev.kirby.standin.entity;

import dev.kirby.standin.world.StandinWorld;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

/** An item stack lying on the ground: it just sits (and falls). */
public class StandinItem extends StandinEntity implements Item {
    private ItemStack stack = new ItemStack(Material.STONE);

    public StandinItem(StandinWorld world, Location location) { super(world, location, EntityType.ITEM); }

    @Override public ItemStack getItemStack() { return stack.clone(); }
    @Override public void setItemStack(ItemStack value) { stack = value.clone(); }
    /** Nobody in the stand-in owns or throws a dropped item. */
    @Override public UUID getOwner() { return null; }
    @Override public UUID getThrower() { return null; }
    @Override public String getName() { return customName() != null ? super.getName() : stack.getType().name(); }
}
