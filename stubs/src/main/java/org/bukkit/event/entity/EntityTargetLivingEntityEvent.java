// Part of the stand-in for the Paper server API (paper-api is not served here).
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;

/**
 * Unlike Bukkit's, not cancellable and carries no target reason.
 */
public class EntityTargetLivingEntityEvent extends EntityEvent {
    private LivingEntity target;

    public EntityTargetLivingEntityEvent(Entity entity, LivingEntity target) { super(entity); this.target = target; }

    public LivingEntity getTarget() { return target; }
    public void setTarget(LivingEntity target) { this.target = target; }
}
