// Part of the stand-in for the Paper server API: the server behind it (not part of the API).
package dev.kirby.standin.entity;

import dev.kirby.standin.world.StandinWorld;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.EnderSignal;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

/** A thrown eye of ender: flies toward its target location (0.5 blocks a tick); after 80 ticks it drops its item (if set to) and is gone. */
public class StandinEnderSignal extends StandinEntity implements EnderSignal {
    private Location target;
    private boolean dropItem = true;
    private ItemStack item = new ItemStack(Material.ENDER_EYE);

    public StandinEnderSignal(StandinWorld world, Location location) {
        super(world, location, EntityType.EYE_OF_ENDER);
        setGravity(false);
    }

    @Override protected void act() {
        if (target != null && target.getWorld() == world) {
            Vector way = target.toVector().subtract(location.toVector());
            if (way.length() > 0.5) way.normalize().multiply(0.5);
            location.add(way);
        }
        if (ticksLived >= 80) {
            if (dropItem) world.dropItemNaturally(getLocation(), item);
            remove();
        }
    }

    @Override public void setTargetLocation(Location location) { target = location == null ? null : location.clone(); }
    @Override public Location getTargetLocation() { return target == null ? null : target.clone(); }
    @Override public void setDropItem(boolean drop) { dropItem = drop; }
    @Override public void setItem(ItemStack value) { item = value == null ? new ItemStack(Material.ENDER_EYE) : value.clone(); }
    public ItemStack getItem() { return item.clone(); }
}
