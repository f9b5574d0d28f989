// Part of the stand-in for the Paper server API (paper-api is not served here).
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

/**
 * Unlike Bukkit's, neither cancellable nor exposing the duration.
 */
public class EntityCombustEvent extends EntityEvent {
    private final float duration;

    public EntityCombustEvent(Entity entity, float duration) { super(entity); this.duration = duration; }

}
