// Part of the stand-in for the Paper server API (paper-api is not served here).
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;

/**
 * Unlike Bukkit's, the spawn reason is stored but has no getSpawnReason getter.
 */
public class CreatureSpawnEvent extends EntityEvent {
    public enum SpawnReason { NATURAL, CUSTOM, DEFAULT }

    private final SpawnReason reason;

    public CreatureSpawnEvent(LivingEntity entity, SpawnReason reason) { super(entity); this.reason = reason; }

    @Override public LivingEntity getEntity() { return (LivingEntity) entity; }
}
