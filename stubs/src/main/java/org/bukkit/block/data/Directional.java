// Part of the stand-in for the Paper server API (paper-api is not served here).
package org.bukkit.block.data;

import org.bukkit.block.BlockFace;

public interface Directional extends BlockData {
    BlockFace getFacing();
    void setFacing(BlockFace facing);
}
