// Part of the stand-in for the Paper server API: the server behind it (not part of the API).
package dev.kirby.standin.entity;

import com.destroystokyo.paper.entity.Pathfinder;
import dev.kirby.standin.world.StandinWorld;
import io.papermc.paper.entity.LookAnchor;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Enemy;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityTargetLivingEntityEvent;
import org.bukkit.loot.LootTable;

/**
 * A mob: with its AI on it walks its pathfinder's path, and with a target it walks to it and hits it every 20 ticks
 * from within 1.8 blocks (its ATTACK_DAMAGE when set above the default, else 3). A hostile mob without a target picks
 * the nearest player in survival or adventure within its FOLLOW_RANGE (EntityTargetLivingEntityEvent, which may veto it).
 */
public abstract class StandinMob extends StandinLiving implements Mob {
    private final StandinPathfinder pathfinder = new StandinPathfinder(this);
    private LivingEntity target;
    private LootTable lootTable;
    private long nextAttackTick;

    protected StandinMob(StandinWorld world, Location location, EntityType type) { super(world, location, type); }

    @Override protected void act() {
        if (!hasAI()) return;
        if (target != null && (!target.isValid() || target.isDead() || target.getWorld() != world)) target = null;
        if (target == null && this instanceof Enemy && ticksLived % 20 == 0) seekPlayer();
        pathfinder.tick();
        if (target == null) return;
        Location at = target.getLocation();
        if (!pathfinder.hasPath() && StandinPathfinder.horizontal(location, at) > 1.0) stepToward(at, 1.0);
        if (location.distanceSquared(at) <= 1.8 * 1.8) {
            lookAt(target.getEyeLocation(), LookAnchor.EYES);
            if (ticksLived >= nextAttackTick) {
                nextAttackTick = ticksLived + 20;
                double attack = getAttribute(Attribute.ATTACK_DAMAGE).getValue();
                target.damage(attack > Attribute.ATTACK_DAMAGE.defaultValue() ? attack : 3.0, this);
            }
        }
    }

    private void seekPlayer() {
        double range = getAttribute(Attribute.FOLLOW_RANGE).getValue();
        Player nearest = null;
        for (Player player : world.getNearbyPlayers(location, range)) {
            if (player.isDead() || (player.getGameMode() != GameMode.SURVIVAL && player.getGameMode() != GameMode.ADVENTURE)) continue;
            if (nearest == null || player.getLocation().distanceSquared(location) < nearest.getLocation().distanceSquared(location)) nearest = player;
        }
        if (nearest == null) return;
        EntityTargetLivingEntityEvent event = new EntityTargetLivingEntityEvent(this, nearest);
        Bukkit.getPluginManager().callEvent(event);
        if (!event.isCancelled()) target = event.getTarget();
    }

    @Override public LivingEntity getTarget() { return target; }
    @Override public void setTarget(LivingEntity value) { target = value; }
    @Override public Pathfinder getPathfinder() { return pathfinder; }
    @Override public void setLootTable(LootTable table) { lootTable = table; }
    @Override public void lookAt(Location location) { lookAt(location, LookAnchor.EYES); }
}
