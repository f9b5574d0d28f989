// Part of the stand-in for the Paper server API: the server behind it (not part of the API).
package dev.kirby.standin.entity;

import dev.kirby.standin.world.StandinWorld;
import io.papermc.paper.entity.LookAnchor;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.damage.DamageSource;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Pose;
import org.bukkit.entity.Projectile;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

/** A living entity: health, attributes, equipment, damage and death, sight, projectiles. */
public abstract class StandinLiving extends StandinEntity implements LivingEntity {
    private final Map<Attribute, Attr> attributes = new EnumMap<>(Attribute.class);
    protected double health;
    protected boolean dead;
    private EntityEquipment equipment;
    private boolean ai = true, canPickupItems, removeWhenFarAway, invisible, collidable = true;
    private float bodyYaw;

    protected StandinLiving(StandinWorld world, Location location, EntityType type, java.util.UUID uuid) {
        super(world, location, type, uuid);
        for (Attribute attribute : Attribute.values()) attributes.put(attribute, new Attr(attribute));
        attributes.get(Attribute.MAX_HEALTH).base = switch (type) {
            case COW, PIG, GOAT -> 10;
            case SHEEP -> 8;
            case CHICKEN -> 4;
            case RABBIT -> 3;
            case ENDER_DRAGON -> 200;
            default -> 20;
        };
        health = getMaxHealth();
        bodyYaw = location.getYaw();
    }

    protected StandinLiving(StandinWorld world, Location location, EntityType type) { this(world, location, type, java.util.UUID.randomUUID()); }

    protected EntityEquipment createEquipment() { return new StandinEquipment(); }

    /** One attribute's value: the base value, which a plugin sets. */
    private final class Attr implements AttributeInstance {
        private final Attribute attribute;
        private double base;
        Attr(Attribute attribute) { this.attribute = attribute; this.base = attribute.defaultValue(); }
        @Override public Attribute getAttribute() { return attribute; }
        @Override public double getBaseValue() { return base; }
        @Override public void setBaseValue(double value) {
            base = value;
            if (attribute == Attribute.MAX_HEALTH) health = Math.min(health, value);
        }
        /**
         * The base alone is returned: no modifiers are kept, while the server's value applies them
         * to the base.
         */
        @Override public double getValue() { return base; }
    }

    @Override public double getHealth() { return Math.min(health, getMaxHealth()); }
    @Override public void setHealth(double value) {
        if (dead) return;
        health = Math.max(0, Math.min(value, getMaxHealth()));
        if (health <= 0) die(null);
    }
    @Override public double getMaxHealth() { return attributes.get(Attribute.MAX_HEALTH).getValue(); }
    @Override public AttributeInstance getAttribute(Attribute attribute) { return attributes.get(attribute); }

    @Override public void damage(double amount) { damage(amount, null); }

    /** Fires EntityDamageByEntityEvent (a source) or EntityDamageEvent; unless cancelled the health drops, and at 0 the entity dies. */
    @Override public void damage(double amount, Entity source) {
        if (!valid || dead || isInvulnerable() || !takesDamage()) return;
        EntityDamageEvent event = source == null ? new EntityDamageEvent(this, EntityDamageEvent.DamageCause.CUSTOM, amount)
                : new EntityDamageByEntityEvent(source, this, source instanceof Projectile
                        ? EntityDamageEvent.DamageCause.PROJECTILE : EntityDamageEvent.DamageCause.ENTITY_ATTACK, amount);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled() || dead) return;
        // Each call takes the event's full final damage: armour, effects and the short immunity
        // after a hit, which the server applies, play no part here.
        health = Math.max(0, getHealth() - Math.max(0, event.getFinalDamage()));
        if (health <= 0) die(source);
    }

    protected boolean takesDamage() { return true; }

    /** Death: EntityDeathEvent with a source whose causing entity is the attacker (an arrow's shooter), its drops fall, the entity is removed. */
    protected void die(Entity direct) {
        dead = true;
        health = 0;
        Entity causing = direct instanceof Projectile projectile && projectile.getShooter() instanceof Entity shooter ? shooter : direct;
        DamageSource source = new DamageSource() {
            @Override public Entity getCausingEntity() { return causing; }
            @Override public Entity getDirectEntity() { return direct; }
        };
        List<ItemStack> drops = new ArrayList<>(deathDrops());
        EntityDeathEvent event = deathEvent(source, drops);
        Bukkit.getPluginManager().callEvent(event);
        for (ItemStack drop : event.getDrops()) if (drop != null && !drop.isEmpty()) world.dropItemNaturally(getLocation(), drop);
        afterDeath();
    }

    protected List<ItemStack> deathDrops() { return List.of(); }
    /**
     * Dropped experience is always 0, where the server gives a killed mob its experience reward.
     */
    protected EntityDeathEvent deathEvent(DamageSource source, List<ItemStack> drops) { return new EntityDeathEvent(this, source, drops, 0); }
    protected void afterDeath() { remove(); }

    @Override public boolean isDead() { return dead || !valid; }
    @Override public Pose getPose() { return dead ? Pose.DYING : isSwimming() ? Pose.SWIMMING : super.getPose(); }
    @Override public EntityEquipment getEquipment() { return equipment == null ? equipment = createEquipment() : equipment; }

    @Override public Location getEyeLocation() { return getLocation().add(0, height() * 0.85, 0); }

    /** True when no solid block stands between the two eyes (a non-living entity is seen at its middle). */
    @Override public boolean hasLineOfSight(Entity other) {
        if (other == null || other.getWorld() != world) return false;
        Vector from = getEyeLocation().toVector();
        Vector to = other instanceof LivingEntity living ? living.getEyeLocation().toVector()
                : other.getLocation().toVector().add(new Vector(0, other instanceof StandinEntity e ? e.height() / 2 : 0.5, 0));
        double distance = from.distance(to);
        if (distance > 128) return false;
        Vector step = to.clone().subtract(from).normalize().multiply(0.2);
        Vector at = from.clone();
        for (double walked = 0; walked < distance; walked += 0.2, at.add(step)) {
            if (solid(at.getX(), at.getY(), at.getZ())) return false;
        }
        return true;
    }

    /**
     * Here swimming means the block at the feet is water; in Bukkit it is the swimming state, not
     * merely being in water.
     */
    @Override public boolean isSwimming() { return typeAtFeet() == Material.WATER; }
    @Override public void setAI(boolean value) { ai = value; }
    @Override public boolean hasAI() { return ai; }
    @Override public void setCanPickupItems(boolean pickup) { canPickupItems = pickup; }
    @Override public void setRemoveWhenFarAway(boolean remove) { removeWhenFarAway = remove; }
    @Override public void setInvisible(boolean value) { invisible = value; }
    @Override public boolean isInvisible() { return invisible; }
    @Override public void setCollidable(boolean value) { collidable = value; }
    /**
     * Leashing is not modelled, so this is always false.
     */
    @Override public boolean isLeashed() { return false; }
    @Override public float getBodyYaw() { return bodyYaw; }
    @Override public void setBodyYaw(float yaw) { bodyYaw = yaw; }
    /**
     * Both animations do nothing here; the server shows them to nearby players.
     */
    @Override public void swingMainHand() {}
    @Override public void playHurtAnimation(float yaw) {}

    /** Turns the eyes (or the feet, by the anchor) toward the location: yaw and pitch. */
    @Override public void lookAt(Location target, LookAnchor anchor) {
        if (target == null) return;
        Location from = anchor == LookAnchor.FEET ? getLocation() : getEyeLocation();
        Vector direction = target.toVector().subtract(from.toVector());
        if (direction.isZero()) return;
        from.setDirection(direction);
        setRotation(from.getYaw(), from.getPitch());
        bodyYaw = from.getYaw();
    }

    /** An arrow from the eyes, heading where the entity faces, added to the world. */
    @Override public <T extends Projectile> T launchProjectile(Class<? extends T> projectile) {
        // Only arrow classes are accepted and other projectile types throw, unlike the server; the
        // arrow leaves at 2 blocks a tick exactly along the eye direction, with no spread.
        if (!projectile.isAssignableFrom(StandinArrow.class)) throw new IllegalArgumentException("The stand-in server launches arrows only");
        Location eye = getEyeLocation();
        StandinArrow arrow = new StandinArrow(world, eye);
        arrow.setShooter(this);
        arrow.setVelocity(eye.getDirection().multiply(2.0));
        world.addEntity(arrow);
        return projectile.cast(arrow);
    }

    /** Moves the entity one step toward a location, speed x 0.2 blocks, onto standable ground; false when blocked. */
    protected boolean stepToward(Location target, double speed) {
        Location next = StandinPathfinder.step(world, location, target, speed * 0.2);
        if (next == null) return false;
        Vector direction = next.toVector().subtract(location.toVector()).setY(0);
        location = next;
        if (!direction.isZero()) {
            Location facing = location.clone().setDirection(direction);
            location.setYaw(facing.getYaw());
            location.setPitch(0);
            bodyYaw = facing.getYaw();
        }
        return true;
    }
}
