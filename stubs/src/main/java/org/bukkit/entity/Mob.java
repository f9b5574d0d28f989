// Part of the stand-in for the Paper server API (paper-api is not served here).
package org.bukkit.entity;

import com.destroystokyo.paper.entity.Pathfinder;
import org.bukkit.Location;
import org.bukkit.loot.LootTable;

public interface Mob extends LivingEntity {
    LivingEntity getTarget();
    void setTarget(LivingEntity target);
    Pathfinder getPathfinder();
    void setLootTable(LootTable table);
    void lookAt(Location location);
}
