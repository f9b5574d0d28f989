// Part of the stand-in for the Paper server API (paper-api is not served here).
package org.bukkit.entity;

import io.papermc.paper.entity.LookAnchor;
import org.bukkit.Location;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.Attribute;
import org.bukkit.inventory.EntityEquipment;

public interface LivingEntity extends Entity, org.bukkit.projectiles.ProjectileSource {
    double getHealth();
    void setHealth(double health);
    double getMaxHealth();
    AttributeInstance getAttribute(Attribute attribute);
    void damage(double amount);
    void damage(double amount, Entity source);
    EntityEquipment getEquipment();
    Location getEyeLocation();
    boolean hasLineOfSight(Entity other);
    boolean isSwimming();
    void setAI(boolean ai);
    boolean hasAI();
    void setCanPickupItems(boolean pickup);
    void setRemoveWhenFarAway(boolean remove);
    void setInvisible(boolean invisible);
    boolean isInvisible();
    void setCollidable(boolean collidable);
    boolean isLeashed();
    float getBodyYaw();
    void setBodyYaw(float yaw);
    void swingMainHand();
    void playHurtAnimation(float yaw);
    void lookAt(Location location, LookAnchor anchor);
    <T extends Projectile> T launchProjectile(Class<? extends T> type);
}
