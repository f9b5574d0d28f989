// Part of the stand-in for the Paper server API: the server behind it (not part of the API).
package dev.kirby.standin.world;

import dev.kirby.standin.entity.StandinEntity;
import dev.kirby.standin.entity.StandinInventory;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Predicate;
import org.bukkit.Bukkit;
import org.bukkit.FluidCollisionMode;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.StructureType;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/** A world: blocks kept sparse over the shared generator, time, weather, game rules, spawn, border and entities. */
public class StandinWorld implements World {
    private final String name;
    private final Environment environment;
    /** Blocks set since generation, by packed position. */
    private final Map<Long, BlockData> blocks = new HashMap<>();
    /** The highest y set in each column (packed x, z), so height queries know where to start. */
    private final Map<Long, Integer> columnTops = new HashMap<>();
    /** Blocks that give light (torches, fire, lava...) and their level, by packed position. */
    private final Map<Long, Integer> lights = new HashMap<>();
    /** Each chest's contents, kept by position while the chest stands. */
    private final Map<Long, Inventory> chests = new HashMap<>();
    private final Map<GameRule<?>, Object> gameRules = new HashMap<>();
    private final List<StandinEntity> entities = new CopyOnWriteArrayList<>();
    private final WorldBorder border;
    private Location spawn;
    private long fullTime;
    private boolean storm;

    protected StandinWorld(String name, Environment environment) {
        this.name = name;
        this.environment = environment;
        gameRules.put(GameRule.KEEP_INVENTORY, false);
        gameRules.put(GameRule.DO_IMMEDIATE_RESPAWN, false);
        Location borderCenter = new Location(this, 0, 0, 0);
        double[] borderSize = {59_999_968};
        border = new WorldBorder() {
            public void setCenter(Location location) { borderCenter.setX(location.getX()); borderCenter.setZ(location.getZ()); }
            public Location getCenter() { return borderCenter.clone(); }
            public void setSize(double size) { borderSize[0] = size; }
            public double getSize() { return borderSize[0]; }
        };
        spawn = new Location(this, 0.5, highestSolidY(0, 0) + 1, 0.5);
    }

    /** Makes a world named name with the generator (terrain, trees, pond, sand, animals near spawn). */
    public static StandinWorld create(String name, World.Environment environment) {
        StandinWorld world = new StandinWorld(name, environment);
        int[][] herd = {{6, 3}, {7, 1}, {-5, -6}, {-7, -3}, {1, -8}, {10, 2}, {-3, 6}, {4, 7}};
        EntityType[] kinds = {EntityType.COW, EntityType.SHEEP, EntityType.PIG, EntityType.CHICKEN};
        for (int i = 0; i < herd.length; i++) {
            int x = herd[i][0], z = herd[i][1];
            Location at = new Location(world, x + 0.5, world.highestSolidY(x, z) + 1, z + 0.5);
            world.addEntity(StandinEntity.createAnimal(world, at, kinds[i / 2]));
        }
        return world;
    }

    // ---- the server's side -------------------------------------------------------------------------------------

    /** One server tick: time +1, then every entity's tick(); removed entities leave the list. */
    public void tick() {
        fullTime++;
        for (StandinEntity entity : entities) {
            if (entities.contains(entity)) entity.tick();
        }
    }

    public void addEntity(StandinEntity entity) { if (!entities.contains(entity)) entities.add(entity); }
    public void removeEntity(StandinEntity entity) { entities.remove(entity); }
    public List<StandinEntity> entities() { return entities; }

    static long pack(int x, int y, int z) { return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y + 64 & 0xFFF); }
    private static long column(int x, int z) { return ((long) x << 32) | (z & 0xFFFFFFFFL); }

    /** The material at a position: what was set there, else what the generator makes. */
    public Material typeAt(int x, int y, int z) {
        BlockData data = y < -64 || y >= 320 ? null : blocks.get(pack(x, y, z));
        return data != null ? data.getMaterial() : StandinTerrain.at(x, y, z);
    }

    /** A copy of the block data at a position. */
    BlockData dataAt(int x, int y, int z) {
        BlockData data = y < -64 || y >= 320 ? null : blocks.get(pack(x, y, z));
        return data != null ? data.clone() : StandinBlockData.create(StandinTerrain.at(x, y, z));
    }

    /** Sets the block at a position (a copy of data); outside the build height nothing changes. */
    void setData(int x, int y, int z, BlockData data) {
        if (y < -64 || y >= 320) return;
        long key = pack(x, y, z);
        Material type = data.getMaterial();
        blocks.put(key, data.clone());
        columnTops.merge(column(x, z), y, Math::max);
        if (type != Material.CHEST) chests.remove(key);
        int light = switch (type) {
            case TORCH -> 14;
            case LAVA, FIRE, CAMPFIRE -> 15;
            case SOUL_FIRE, SOUL_CAMPFIRE -> 10;
            case MAGMA_BLOCK -> 3;
            default -> 0;
        };
        if (light > 0) lights.put(key, light); else lights.remove(key);
    }

    /** The persistent contents of the chest at a position. */
    Inventory chestInventory(int x, int y, int z, InventoryHolder holder) {
        return chests.computeIfAbsent(pack(x, y, z), key -> StandinInventory.create(holder, 27));
    }

    /** Light: 15 with no solid block above, else the brightest nearby light source less its (block) distance. */
    int lightAt(int x, int y, int z) {
        if (highestSolidY(x, z) <= y) return 15;
        int best = 0;
        for (Map.Entry<Long, Integer> light : lights.entrySet()) {
            long key = light.getKey();
            int lx = (int) (key >> 38), lz = (int) (key << 26 >> 38), ly = (int) (key & 0xFFF) - 64;
            best = Math.max(best, light.getValue() - Math.abs(lx - x) - Math.abs(ly - y) - Math.abs(lz - z));
        }
        return best;
    }

    private int scanTop(int x, int z) { return Math.max(StandinTerrain.TOP, columnTops.getOrDefault(column(x, z), -65)); }

    /** The y of the highest solid block in the column, or min height - 1 when there is none. */
    public int highestSolidY(int x, int z) {
        for (int y = scanTop(x, z); y >= -64; y--) if (typeAt(x, y, z).isSolid()) return y;
        return -65;
    }

    // ---- World -------------------------------------------------------------------------------------------------

    @Override public String getName() { return name; }
    @Override public Environment getEnvironment() { return environment; }
    @Override public File getWorldFolder() { return new File(Bukkit.getWorldContainer(), name); }
    @Override public Block getBlockAt(int x, int y, int z) { return new StandinBlock(this, x, y, z); }
    @Override public Block getBlockAt(Location location) { return getBlockAt(location.getBlockX(), location.getBlockY(), location.getBlockZ()); }

    @Override public int getHighestBlockYAt(int x, int z) {
        for (int y = scanTop(x, z); y >= -64; y--) if (!typeAt(x, y, z).isAir()) return y;
        return -65;
    }

    @Override public int getHighestBlockYAt(Location location) { return getHighestBlockYAt(location.getBlockX(), location.getBlockZ()); }
    /**
     * Both heights are fixed at 320 and -64 whatever the environment, where Paper gives a Nether
     * world a range of 0 to 256.
     */
    @Override public int getMaxHeight() { return 320; }
    @Override public int getMinHeight() { return -64; }
    /**
     * Every chunk counts as loaded here, where Paper reports only chunks that are actually in
     * memory.
     */
    @Override public boolean isChunkLoaded(int chunkX, int chunkZ) { return true; }
    @Override public Location getSpawnLocation() { return spawn.clone(); }
    @Override public boolean setSpawnLocation(Location location) { spawn = location.clone(); spawn.setWorld(this); return true; }
    @Override public WorldBorder getWorldBorder() { return border; }
    @Override public long getTime() { return Math.floorMod(fullTime, 24000L); }
    /**
     * This moves full time by the gap within the current day, so a smaller time goes back: with
     * full time 30000 (time 6000), setTime(1000) gives 25000. Bukkit's setTime only moves forward
     * to the next matching time, which here would be 49000.
     */
    @Override public void setTime(long time) { fullTime = fullTime - getTime() + time; }
    @Override public long getFullTime() { return fullTime; }
    @Override public boolean hasStorm() { return storm; }
    @Override public void setStorm(boolean storm) { this.storm = storm; }
    /**
     * This is always false, even during a storm, and nothing here can turn thunder on, unlike
     * Paper, which tracks thunder apart from rain.
     */
    @Override public boolean isThundering() { return false; }
    @Override public <T> boolean setGameRule(GameRule<T> rule, T value) { gameRules.put(rule, value); return true; }
    /**
     * This gives null for any rule that was never set (only the two set in the constructor start
     * with values), where Paper gives the rule's default.
     */
    @SuppressWarnings("unchecked") @Override public <T> T getGameRuleValue(GameRule<T> rule) { return (T) gameRules.get(rule); }
    @Override public Collection<Entity> getEntities() { return new ArrayList<>(entities); }

    @Override public <T extends Entity> Collection<T> getEntitiesByClass(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (StandinEntity entity : entities) if (type.isInstance(entity)) found.add(type.cast(entity));
        return found;
    }

    /**
     * Only each entity's location point is tested against the box, where Paper tests whether the
     * entity's bounding box overlaps it.
     */
    @Override public Collection<Entity> getNearbyEntities(Location location, double x, double y, double z) {
        List<Entity> found = new ArrayList<>();
        for (StandinEntity entity : entities) {
            Location at = entity.getLocation();
            if (Math.abs(at.getX() - location.getX()) <= x && Math.abs(at.getY() - location.getY()) <= y
                    && Math.abs(at.getZ() - location.getZ()) <= z) found.add(entity);
        }
        return found;
    }

    @Override public Collection<Player> getNearbyPlayers(Location location, double radius) {
        List<Player> found = new ArrayList<>();
        for (StandinEntity entity : entities) {
            if (entity instanceof Player player && player.isOnline()
                    && entity.getLocation().toVector().distanceSquared(location.toVector()) <= radius * radius) found.add(player);
        }
        return found;
    }

    @Override public <T extends Entity> T spawn(Location location, Class<T> type) {
        return spawn(location, type, null, CreatureSpawnEvent.SpawnReason.CUSTOM);
    }

    @Override public <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> function, CreatureSpawnEvent.SpawnReason reason) {
        Location at = location.clone();
        at.setWorld(this);
        T entity = StandinEntity.create(this, at, type);
        if (function != null) function.accept(entity);
        // The entity joins the list before CreatureSpawnEvent fires, and a cancelled one is
        // removed afterwards. Paper fires the event first and never adds a cancelled entity.
        addEntity((StandinEntity) entity);
        if (entity instanceof LivingEntity living) {
            CreatureSpawnEvent event = new CreatureSpawnEvent(living, reason);
            Bukkit.getPluginManager().callEvent(event);
            if (event.isCancelled()) entity.remove();
        }
        return entity;
    }

    @Override public Item dropItemNaturally(Location location, ItemStack item) {
        Location at = location.clone();
        at.setWorld(this);
        // The item lands exactly at the location, where Paper adds a small random offset.
        Item drop = StandinEntity.create(this, at, Item.class);
        drop.setItemStack(item.clone());
        addEntity((StandinEntity) drop);
        return drop;
    }

    /**
     * Sounds and particles do nothing here, where Paper sends them to nearby players.
     */
    @Override public void playSound(Location location, Sound sound, float volume, float pitch) {}
    @Override public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra) {}
    @Override public <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, T data) {}
    @Override public <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra, T data) {}

    /** The generator makes no structures. */
    @Override public Location locateNearestStructure(Location origin, StructureType type, int radius, boolean findUnexplored) { return null; }

    /** Walks the ray block by block and returns the first block it enters that stops it, with the face it entered by. */
    @Override public RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance, FluidCollisionMode fluidMode, boolean ignorePassable) {
        Vector d = direction.clone().normalize();
        if (d.isZero()) return null;
        double[] origin = {start.getX(), start.getY(), start.getZ()}, dir = {d.getX(), d.getY(), d.getZ()};
        int[] cell = new int[3], step = new int[3];
        double[] next = new double[3], delta = new double[3];
        for (int axis = 0; axis < 3; axis++) {
            cell[axis] = (int) Math.floor(origin[axis]);
            step[axis] = (int) Math.signum(dir[axis]);
            delta[axis] = dir[axis] == 0 ? Double.POSITIVE_INFINITY : 1 / Math.abs(dir[axis]);
            double toEdge = step[axis] > 0 ? cell[axis] + 1 - origin[axis] : origin[axis] - cell[axis];
            next[axis] = dir[axis] == 0 ? Double.POSITIVE_INFINITY : toEdge * delta[axis];
        }
        BlockFace[][] faces = {{BlockFace.WEST, BlockFace.EAST}, {BlockFace.DOWN, BlockFace.UP}, {BlockFace.NORTH, BlockFace.SOUTH}};
        BlockFace face = null;
        double t = 0;
        for (int guard = 0; t <= maxDistance && guard < 4096; guard++) {
            Material type = typeAt(cell[0], cell[1], cell[2]);
            boolean fluid = type == Material.WATER || type == Material.LAVA;
            // Each block that stops the ray counts as a full cube, and fluids are hit for both
            // ALWAYS and SOURCE_ONLY. Paper uses block shapes, and with SOURCE_ONLY it hits only
            // source blocks.
            boolean hit = fluid ? fluidMode != FluidCollisionMode.NEVER : ignorePassable ? type.isSolid() : !type.isAir();
            if (hit) {
                Vector position = new Vector(origin[0] + dir[0] * t, origin[1] + dir[1] * t, origin[2] + dir[2] * t);
                return new RayTraceResult(position, getBlockAt(cell[0], cell[1], cell[2]), face, null);
            }
            int axis = next[0] < next[1] ? (next[0] < next[2] ? 0 : 2) : (next[1] < next[2] ? 1 : 2);
            t = next[axis];
            next[axis] += delta[axis];
            cell[axis] += step[axis];
            face = faces[axis][step[axis] > 0 ? 0 : 1];
        }
        return null;
    }

    /** The nearest entity passing the filter whose box (grown by raySize) the ray meets within maxDistance. */
    @Override public RayTraceResult rayTraceEntities(Location start, Vector direction, double maxDistance, double raySize, Predicate<? super Entity> filter) {
        Vector d = direction.clone().normalize();
        if (d.isZero()) return null;
        Entity nearest = null;
        double nearestT = Double.POSITIVE_INFINITY;
        for (StandinEntity entity : entities) {
            if (filter != null && !filter.test(entity)) continue;
            // Box sizes come from the type alone (end crystal, item, else 0.6 wide by 1.8 high),
            // where Paper uses each entity's own bounding box.
            double half = entity.getType() == EntityType.END_CRYSTAL ? 1 : entity.getType() == EntityType.ITEM ? 0.125 : 0.3;
            double height = entity.getType() == EntityType.END_CRYSTAL ? 2 : entity.getType() == EntityType.ITEM ? 0.25 : 1.8;
            Location at = entity.getLocation();
            double[] low = {at.getX() - half - raySize, at.getY() - raySize, at.getZ() - half - raySize};
            double[] high = {at.getX() + half + raySize, at.getY() + height + raySize, at.getZ() + half + raySize};
            double[] origin = {start.getX(), start.getY(), start.getZ()}, dir = {d.getX(), d.getY(), d.getZ()};
            double enter = 0, exit = maxDistance;
            for (int axis = 0; axis < 3 && enter <= exit; axis++) {
                if (dir[axis] == 0) {
                    if (origin[axis] < low[axis] || origin[axis] > high[axis]) enter = Double.POSITIVE_INFINITY;
                    continue;
                }
                double a = (low[axis] - origin[axis]) / dir[axis], b = (high[axis] - origin[axis]) / dir[axis];
                enter = Math.max(enter, Math.min(a, b));
                exit = Math.min(exit, Math.max(a, b));
            }
            if (enter <= exit && enter < nearestT) { nearestT = enter; nearest = entity; }
        }
        if (nearest == null) return null;
        Vector position = start.toVector().add(d.clone().multiply(nearestT));
        return new RayTraceResult(position, null, null, nearest);
    }

    @Override public String toString() { return "StandinWorld{" + name + "}"; }
}
