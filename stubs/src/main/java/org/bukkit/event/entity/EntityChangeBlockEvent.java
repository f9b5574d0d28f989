// Part of the stand-in for the Paper server API (paper-api is not served here).
package org.bukkit.event.entity;

import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;

/**
 * Not cancellable here, unlike Bukkit's, which implements Cancellable.
 */
public class EntityChangeBlockEvent extends EntityEvent {
    private final Block block;
    private final BlockData to;

    public EntityChangeBlockEvent(Entity entity, Block block, BlockData to) { super(entity); this.block = block; this.to = to; }

    public Block getBlock() { return block; }
    public BlockData getBlockData() { return to; }
}
