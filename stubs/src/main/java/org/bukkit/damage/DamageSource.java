// Part of the stand-in for the Paper server API (paper-api is not served here).
package org.bukkit.damage;

import org.bukkit.entity.Entity;

public interface DamageSource {
    Entity getCausingEntity();
    Entity getDirectEntity();
}
