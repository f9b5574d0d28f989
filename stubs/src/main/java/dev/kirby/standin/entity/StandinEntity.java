// Part of the stand-in for the Paper server API: the server behind it (not part of the API).
package dev.kirby.standin.entity;

import dev.kirby.standin.item.StandinDataContainer;
import dev.kirby.standin.world.StandinWorld;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.EnderCrystal;
import org.bukkit.entity.EnderSignal;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Mannequin;
import org.bukkit.entity.Pose;
import org.bukkit.entity.Zombie;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.Vector;

/** The base of every entity in the stand-in server: position, motion, gravity, flags, persistent data. */
public abstract class StandinEntity implements Entity {
    protected final EntityType type;
    protected final UUID uuid;
    protected StandinWorld world;
    protected Location location;
    protected Vector velocity = new Vector();
    private final PersistentDataContainer data = new StandinDataContainer();
    private Component customName;
    private boolean customNameVisible, invulnerable, silent, persistent = true, gravity = true, visualFire, sneaking;
    protected boolean valid = true;
    protected int fireTicks;
    protected long ticksLived;

    protected StandinEntity(StandinWorld world, Location location, EntityType type, UUID uuid) {
        this.world = world; this.type = type; this.uuid = uuid;
        this.location = location.clone();
        this.location.setWorld(world);
    }

    protected StandinEntity(StandinWorld world, Location location, EntityType type) { this(world, location, type, UUID.randomUUID()); }

    /** Creates (does not add) an entity of the API type asked, e.g. Zombie.class, Mannequin.class, Item.class, Arrow.class, EnderSignal.class. */
    public static <T extends Entity> T create(StandinWorld world, Location location, Class<T> type) {
        StandinEntity entity;
        // Only these six API types can be created; any other class throws
        // IllegalArgumentException, whereas the server's spawn accepts any spawnable entity class.
        if (type == Zombie.class) entity = new StandinZombie(world, location);
        else if (type == Mannequin.class) entity = new StandinMannequin(world, location);
        else if (type == Item.class) entity = new StandinItem(world, location);
        else if (type == Arrow.class) entity = new StandinArrow(world, location);
        else if (type == EnderSignal.class) entity = new StandinEnderSignal(world, location);
        else if (type == EnderCrystal.class) entity = new StandinEnderCrystal(world, location);
        else throw new IllegalArgumentException("The stand-in server cannot spawn " + type.getSimpleName());
        return type.cast(entity);
    }

    /** Creates (does not add) an animal of that type (COW, SHEEP, PIG, CHICKEN, RABBIT, GOAT); other types give their entity, hostile ones a plain monster. */
    public static StandinEntity createAnimal(StandinWorld world, Location location, EntityType type) {
        return switch (type) {
            case COW, SHEEP, PIG, CHICKEN, RABBIT, GOAT -> new StandinAnimal(world, location, type);
            case ZOMBIE -> new StandinZombie(world, location);
            case MANNEQUIN -> new StandinMannequin(world, location);
            case ITEM -> new StandinItem(world, location);
            case ARROW -> new StandinArrow(world, location);
            case EYE_OF_ENDER -> new StandinEnderSignal(world, location);
            case END_CRYSTAL -> new StandinEnderCrystal(world, location);
            case PLAYER -> throw new IllegalArgumentException("Players join, they are not summoned");
            // Any other type becomes a generic StandinMonster carrying that EntityType, not the
            // entity the server would build for it.
            default -> new StandinMonster(world, location, type);
        };
    }

    /** One tick: fire, then the entity's own doings, then motion and gravity. */
    public void tick() {
        if (!valid) return;
        ticksLived++;
        if (fireTicks > 0) fireTicks--;
        act();
        if (valid) physics();
    }

    /** What the entity does on its own each tick (AI, flight...). */
    protected void act() {}

    /** Applies the velocity (not into solid blocks), slows it, then gravity: over a non-solid block it drops onto the first solid one. */
    protected void physics() {
        if (!velocity.isZero()) {
            double x = location.getX() + velocity.getX(), z = location.getZ() + velocity.getZ(), y = location.getY() + velocity.getY();
            if (solid(x, location.getY(), z)) { x = location.getX(); z = location.getZ(); velocity.setX(0).setZ(0); }
            if (solid(x, y, z) || (velocity.getY() > 0 && solid(x, y + height(), z))) { y = location.getY(); velocity.setY(0); }
            location.setX(x); location.setY(y); location.setZ(z);
            velocity.setX(Math.abs(velocity.getX()) < 0.003 ? 0 : velocity.getX() * 0.6);
            velocity.setZ(Math.abs(velocity.getZ()) < 0.003 ? 0 : velocity.getZ() * 0.6);
            // With gravity on, upward speed loses 0.08 a tick but never turns negative, so falling
            // never speeds up as it does in Minecraft; the block below handles the fall instead.
            double vy = hasGravity() ? Math.max(0, velocity.getY() - 0.08) : velocity.getY() * 0.6;
            velocity.setY(Math.abs(vy) < 0.003 ? 0 : vy);
        }
        if (hasGravity() && velocity.getY() <= 0 && !isOnGround()) {
            // The whole fall happens in one tick: the scan goes down from the block under the feet
            // to the first solid block (or the minimum height), e.g. feet at 70.5 over air down to
            // a solid block at 64 start the scan at 70 and land at y 65.
            int below = (int) Math.ceil(location.getY()) - 1;
            while (below >= world.getMinHeight() && !solid(location.getX(), below, location.getZ())) below--;
            location.setY(Math.max(world.getMinHeight(), below + 1));
        }
    }

    protected boolean solid(double x, double y, double z) {
        return world.getBlockAt((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z)).getType().isSolid();
    }

    protected Material typeAtFeet() {
        return world.getBlockAt(location.getBlockX(), (int) Math.floor(location.getY() + 0.01), location.getBlockZ()).getType();
    }

    /** The entity's height in blocks, by type. */
    public double height() {
        return switch (type) {
            case ZOMBIE, SKELETON, STRAY, BOGGED, PILLAGER, WITCH -> 1.95;
            case COW, GOAT -> 1.4;
            case SHEEP -> 1.3;
            case PIG -> 0.9;
            case CHICKEN -> 0.7;
            case RABBIT -> 0.5;
            case CREEPER -> 1.7;
            case ENDER_DRAGON -> 8.0;
            case END_CRYSTAL -> 2.0;
            case ITEM, EYE_OF_ENDER -> 0.25;
            case ARROW -> 0.5;
            default -> 1.8;
        };
    }

    @Override public UUID getUniqueId() { return uuid; }
    @Override public EntityType getType() { return type; }
    @Override public Location getLocation() { return location.clone(); }
    @Override public World getWorld() { return world; }

    @Override public boolean teleport(Location target) {
        if (!valid || target == null) return false;
        if (target.getWorld() instanceof StandinWorld other && other != world) {
            boolean listed = world.entities().contains(this);
            world.removeEntity(this);
            world = other;
            if (listed) world.addEntity(this);
        }
        location = target.clone();
        location.setWorld(world);
        velocity.zero();
        return true;
    }

    @Override public Vector getVelocity() { return velocity.clone(); }
    @Override public void setVelocity(Vector value) { velocity = value.clone(); }
    @Override public void setRotation(float yaw, float pitch) { location.setYaw(yaw); location.setPitch(pitch); }
    @Override public float getYaw() { return location.getYaw(); }
    @Override public float getPitch() { return location.getPitch(); }

    /**
     * Ground here means the feet are at a whole-number height, within 1e-6, above a solid block,
     * so standing on a slab top reads as not on ground, while Minecraft sets its flag from
     * collisions.
     */
    @Override public boolean isOnGround() {
        double y = location.getY();
        return Math.abs(y - Math.rint(y)) < 1e-6 && solid(location.getX(), Math.rint(y) - 1, location.getZ());
    }

    @Override public boolean isInLava() { return typeAtFeet() == Material.LAVA; }
    @Override public boolean isValid() { return valid; }
    @Override public boolean isDead() { return !valid; }

    @Override public void remove() {
        if (!valid) return;
        valid = false;
        world.removeEntity(this);
    }

    @Override public List<Entity> getNearbyEntities(double x, double y, double z) {
        List<Entity> found = new ArrayList<>(world.getNearbyEntities(getLocation(), x, y, z));
        found.remove(this);
        return found;
    }

    @Override public Component customName() { return customName; }
    @Override public void customName(Component name) { customName = name; }
    @Override public void setCustomNameVisible(boolean visible) { customNameVisible = visible; }
    @Override public boolean isCustomNameVisible() { return customNameVisible; }
    @Override public void setInvulnerable(boolean value) { invulnerable = value; }
    @Override public boolean isInvulnerable() { return invulnerable; }
    @Override public void setSilent(boolean value) { silent = value; }
    @Override public boolean isSilent() { return silent; }
    @Override public void setPersistent(boolean value) { persistent = value; }
    @Override public boolean isPersistent() { return persistent; }
    @Override public void setGravity(boolean value) { gravity = value; }
    @Override public boolean hasGravity() { return gravity; }
    @Override public int getFireTicks() { return fireTicks; }
    @Override public void setFireTicks(int ticks) { fireTicks = Math.max(0, ticks); }
    @Override public void setVisualFire(boolean fire) { visualFire = fire; }
    @Override public boolean isVisualFire() { return visualFire; }
    @Override public Pose getPose() { return sneaking ? Pose.SNEAKING : Pose.STANDING; }
    @Override public boolean isSneaking() { return sneaking; }
    @Override public void setSneaking(boolean value) { sneaking = value; }
    @Override public PersistentDataContainer getPersistentDataContainer() { return data; }

    /** The custom name as plain text, else the type's name ("End Crystal"). */
    @Override public String getName() {
        if (customName != null) return PlainTextComponentSerializer.plainText().serialize(customName);
        String name = type.name().toLowerCase(Locale.ROOT).replace('_', ' ');
        StringBuilder out = new StringBuilder();
        for (String word : name.split(" ")) out.append(out.isEmpty() ? "" : " ").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        return out.toString();
    }

    @Override public void sendMessage(String message) {}
    @Override public void sendMessage(Component message) {}
    /**
     * Always false, with isOp false too; Bukkit answers through a permissible base, so a
     * registered permission whose default is true would be granted there.
     */
    @Override public boolean hasPermission(String permission) { return false; }
    @Override public boolean isOp() { return false; }

    @Override public String toString() { return getClass().getSimpleName() + "{" + type + " " + uuid + " at " + location + "}"; }
}
