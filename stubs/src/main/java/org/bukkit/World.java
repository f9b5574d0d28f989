// Part of the stand-in for the Paper server API (paper-api is not served here).
package org.bukkit;

import java.io.File;
import java.util.Collection;
import java.util.function.Consumer;
import java.util.function.Predicate;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public interface World {
    enum Environment { NORMAL, NETHER, THE_END }

    String getName();
    Environment getEnvironment();
    File getWorldFolder();
    Block getBlockAt(int x, int y, int z);
    Block getBlockAt(Location location);
    int getHighestBlockYAt(int x, int z);
    int getHighestBlockYAt(Location location);
    int getMaxHeight();
    int getMinHeight();
    boolean isChunkLoaded(int chunkX, int chunkZ);
    Location getSpawnLocation();
    boolean setSpawnLocation(Location location);
    WorldBorder getWorldBorder();
    long getTime();
    void setTime(long time);
    long getFullTime();
    boolean hasStorm();
    void setStorm(boolean storm);
    boolean isThundering();
    <T> boolean setGameRule(GameRule<T> rule, T value);
    <T> T getGameRuleValue(GameRule<T> rule);
    Collection<Entity> getEntities();
    <T extends Entity> Collection<T> getEntitiesByClass(Class<T> type);
    Collection<Entity> getNearbyEntities(Location location, double x, double y, double z);
    Collection<Player> getNearbyPlayers(Location location, double radius);
    <T extends Entity> T spawn(Location location, Class<T> type);
    <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> function, CreatureSpawnEvent.SpawnReason reason);
    Item dropItemNaturally(Location location, ItemStack item);
    void playSound(Location location, Sound sound, float volume, float pitch);
    void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra);
    <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, T data);
    <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra, T data);
    Location locateNearestStructure(Location origin, StructureType type, int radius, boolean findUnexplored);
    RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance, FluidCollisionMode fluidMode, boolean ignorePassable);
    RayTraceResult rayTraceEntities(Location start, Vector direction, double maxDistance, double raySize, Predicate<? super Entity> filter);
}
