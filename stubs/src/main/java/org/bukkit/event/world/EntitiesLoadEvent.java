// Part of the stand-in for the Paper server API (paper-api is not served here).
package org.bukkit.event.world;

import java.util.List;
import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

/**
 * Has no chunk, unlike Paper's, which is a chunk event.
 */
public class EntitiesLoadEvent extends Event {
    private final List<Entity> entities;

    public EntitiesLoadEvent(List<Entity> entities) { this.entities = entities; }

    public List<Entity> getEntities() { return entities; }
}
