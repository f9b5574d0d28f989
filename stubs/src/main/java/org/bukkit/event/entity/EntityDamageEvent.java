// Part of the stand-in for the Paper server API (paper-api is not served here).
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

public class EntityDamageEvent extends EntityEvent {
    public enum DamageCause { CONTACT, ENTITY_ATTACK, PROJECTILE, FALL, FIRE, FIRE_TICK, LAVA, DROWNING, VOID, CUSTOM }

    private final DamageCause cause;
    private double damage;

    public EntityDamageEvent(Entity entity, DamageCause cause, double damage) { super(entity); this.cause = cause; this.damage = damage; }

    public DamageCause getCause() { return cause; }
    public double getDamage() { return damage; }
    public void setDamage(double damage) { this.damage = damage; }
    public double getFinalDamage() { return damage; }
}
