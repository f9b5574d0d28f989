// Part of the stand-in for the Paper server API (paper-api is not served here).
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.CancellableEvent;

public abstract class EntityEvent extends CancellableEvent {
    protected final Entity entity;

    protected EntityEvent(Entity entity) { this.entity = entity; }

    public Entity getEntity() { return entity; }
}
