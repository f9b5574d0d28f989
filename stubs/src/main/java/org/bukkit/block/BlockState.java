// Part of the stand-in for the Paper server API (paper-api is not served here).
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public interface BlockState {
    Block getBlock();
    Material getType();
    BlockData getBlockData();
    World getWorld();
    Location getLocation();
    boolean update(boolean force);
}
