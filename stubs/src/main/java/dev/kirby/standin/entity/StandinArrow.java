// Part of the stand-in for the Paper server API: the server behind it (not part of the API).
package dev.kirby.standin.entity;

import dev.kirby.standin.world.StandinWorld;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.util.Vector;

/**
 * An arrow: each tick it flies by its velocity, in small steps; it hits the first living entity (not its shooter)
 * within 0.8 blocks for 4 damage (or breaks an end crystal), or sticks in the first solid block. Gone after a hit or 100 ticks.
 */
public class StandinArrow extends StandinEntity implements Arrow {
    private ProjectileSource shooter;
    private boolean stuck;

    public StandinArrow(StandinWorld world, Location location) {
        super(world, location, EntityType.ARROW);
        setGravity(false);
    }

    @Override public void tick() {
        if (!valid) return;
        if (++ticksLived > 100) { remove(); return; }
        if (stuck || velocity.isZero()) return;
        int steps = (int) Math.ceil(velocity.length() / 0.25);
        Vector part = velocity.clone().multiply(1.0 / steps);
        for (int i = 0; i < steps; i++) {
            Location next = location.clone().add(part);
            if (solid(next.getX(), next.getY(), next.getZ())) { stuck = true; velocity.zero(); return; }
            location = next;
            Entity hit = hitAt(next);
            if (hit instanceof LivingEntity living) {
                living.damage(4, this);
                remove();
                return;
            }
            if (hit instanceof StandinEnderCrystal crystal) {
                EntityDamageByEntityEvent event = new EntityDamageByEntityEvent(this, crystal, EntityDamageEvent.DamageCause.PROJECTILE, 4);
                Bukkit.getPluginManager().callEvent(event);
                if (!event.isCancelled()) crystal.remove();
                remove();
                return;
            }
        }
    }

    /** The first living entity or end crystal whose body (its vertical line from feet to top) is within 0.8 blocks. */
    private Entity hitAt(Location at) {
        for (Entity entity : world.getNearbyEntities(at, 2, 9, 2)) {
            if (entity == this || entity == shooter || !entity.isValid() || entity.isDead()) continue;
            if (!(entity instanceof LivingEntity) && !(entity instanceof StandinEnderCrystal)) continue;
            Location feet = entity.getLocation();
            double top = feet.getY() + ((StandinEntity) entity).height();
            double dy = at.getY() < feet.getY() ? feet.getY() - at.getY() : at.getY() > top ? at.getY() - top : 0;
            double dx = at.getX() - feet.getX(), dz = at.getZ() - feet.getZ();
            if (dx * dx + dy * dy + dz * dz <= 0.8 * 0.8) return entity;
        }
        return null;
    }

    @Override public ProjectileSource getShooter() { return shooter; }
    @Override public void setShooter(ProjectileSource value) { shooter = value; }
}
