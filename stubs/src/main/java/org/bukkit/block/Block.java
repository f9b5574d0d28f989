// Part of the stand-in for the Paper server API (paper-api is not served here).
package org.bukkit.block;

import java.util.Collection;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;

public interface Block {
    World getWorld();
    int getX();
    int getY();
    int getZ();
    Location getLocation();
    Material getType();
    void setType(Material type);
    void setType(Material type, boolean applyPhysics);
    BlockData getBlockData();
    void setBlockData(BlockData data);
    void setBlockData(BlockData data, boolean applyPhysics);
    Block getRelative(int dx, int dy, int dz);
    Block getRelative(BlockFace face);
    BlockState getState();
    byte getLightLevel();
    org.bukkit.block.Biome getBiome();
    boolean isLiquid();
    boolean isPassable();
    boolean isEmpty();
    Collection<ItemStack> getDrops();
    Collection<ItemStack> getDrops(ItemStack tool);
    Collection<ItemStack> getDrops(ItemStack tool, Entity entity);
}
