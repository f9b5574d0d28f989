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
    private UUID owner, thrower;

    public StandinItem(StandinWorld world, Location location) { super(world, location, EntityType.ITEM); }

    @Override public ItemStack getItemStack() { return stack.clone(); }
    @Override public void setItemStack(ItemStack value) { stack = value.clone(); }
    @Override public UUID getOwner() { return owner; }
    public void setOwner(UUID value) { owner = value; }
    @Override public UUID getThrower() { return thrower; }
    public void setThrower(UUID value) { thrower = value; }
    @Override public String getName() { return customName() != null ? super.getName() : stack.getType().name(); }
}
