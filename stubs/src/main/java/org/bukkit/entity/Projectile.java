// Part of the stand-in for the Paper server API (paper-api is not served here).
package org.bukkit.entity;

import org.bukkit.projectiles.ProjectileSource;

public interface Projectile extends Entity {
    ProjectileSource getShooter();
    void setShooter(ProjectileSource shooter);
}
