// Part of the stand-in for the Paper server API: the server behind it (not part of the API).
package dev.kirby.standin.entity;

import com.destroystokyo.paper.entity.Pathfinder;
import java.util.ArrayList;
import java.util.List;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Mob;

/**
 * A mob's pathfinder. A path is walked straight toward the destination one block a node, up or down at most one
 * block per step onto standable ground (feet and head passable, solid block below); it ends where it is blocked.
 * moveTo sets a destination the mob then walks each tick (speed x 0.2 blocks) until within one block.
 */
public class StandinPathfinder implements Pathfinder {
    private final StandinMob mob;
    private Location destination;
    private double speed = 1.0;
    private PathResult current;
    private boolean canOpenDoors, canPassDoors, canFloat;

    StandinPathfinder(StandinMob mob) { this.mob = mob; }

    /** A found path: its points, its final point, whether that final point is the destination asked. */
    record Path(List<Location> points, Location finalPoint, boolean reachable) implements PathResult {
        @Override public List<Location> getPoints() { return points.stream().map(Location::clone).toList(); }
        @Override public Location getFinalPoint() { return finalPoint.clone(); }
        @Override public boolean canReachFinalPoint() { return reachable; }
    }

    static boolean solid(World world, int x, int y, int z) { return world.getBlockAt(x, y, z).getType().isSolid(); }

    /** Feet and head passable, a solid block below. */
    static boolean standable(World world, int x, int y, int z) {
        return !solid(world, x, y, z) && !solid(world, x, y + 1, z) && solid(world, x, y - 1, z);
    }

    static double horizontal(Location a, Location b) { return Math.hypot(a.getX() - b.getX(), a.getZ() - b.getZ()); }

    /** One step of at most length blocks from toward to: the next position on standable ground, or null when blocked. */
    static Location step(World world, Location from, Location to, double length) {
        double dx = to.getX() - from.getX(), dz = to.getZ() - from.getZ(), distance = Math.hypot(dx, dz);
        if (distance < 1e-4) return null;
        double moved = Math.min(length, distance);
        double x = from.getX() + dx / distance * moved, z = from.getZ() + dz / distance * moved;
        int bx = (int) Math.floor(x), bz = (int) Math.floor(z), y = (int) Math.floor(from.getY() + 1e-6);
        Location next = from.clone();
        next.setX(x);
        next.setZ(z);
        if (bx == from.getBlockX() && bz == from.getBlockZ()) return next;
        for (int dy : new int[] {0, 1, -1}) {
            if (!standable(world, bx, y + dy, bz)) continue;
            next.setY(dy == 0 ? from.getY() : y + dy);
            return next;
        }
        return null;
    }

    @Override public Mob getEntity() { return mob; }
    @Override public PathResult findPath(Location target) { return findPath(target, 256); }

    @Override public PathResult findPath(Location target, int maxNodes) {
        if (target == null || target.getWorld() != mob.getWorld()) return null;
        World world = mob.getWorld();
        Location at = mob.getLocation();
        List<Location> points = new ArrayList<>(List.of(at.clone()));
        for (int node = 0; node < Math.min(maxNodes, 512) && horizontal(at, target) > 1.0; node++) {
            Location next = step(world, at, target, 1.0);
            if (next == null) break;
            points.add(next);
            at = next;
        }
        boolean reachable = horizontal(at, target) <= 1.0 && Math.abs(at.getY() - target.getY()) <= 1.0
                && standable(world, target.getBlockX(), (int) Math.floor(target.getY() + 1e-6), target.getBlockZ());
        if (reachable) points.add(target.clone());
        return new Path(points, reachable ? target.clone() : at.clone(), reachable);
    }

    @Override public boolean moveTo(Location target) { return moveTo(target, 1.0); }

    @Override public boolean moveTo(Location target, double speed) {
        PathResult path = findPath(target);
        if (path == null) return false;
        current = path;
        destination = target.clone();
        this.speed = speed;
        return path.canReachFinalPoint() || path.getPoints().size() > 1;
    }

    @Override public boolean moveTo(PathResult path) { return moveTo(path, 1.0); }

    @Override public boolean moveTo(PathResult path, double speed) {
        if (path == null || path.getFinalPoint() == null || path.getFinalPoint().getWorld() != mob.getWorld()) return false;
        current = path;
        destination = path.getFinalPoint();
        this.speed = speed;
        return true;
    }

    @Override public boolean hasPath() { return destination != null; }
    @Override public PathResult getCurrentPath() { return destination == null ? null : current; }
    @Override public void stopPathfinding() { destination = null; current = null; }
    @Override public void setCanOpenDoors(boolean value) { canOpenDoors = value; }
    @Override public void setCanPassDoors(boolean value) { canPassDoors = value; }
    @Override public void setCanFloat(boolean value) { canFloat = value; }

    /** The mob's move this tick toward the destination; stops within one block or when blocked. */
    void tick() {
        if (destination == null) return;
        if (destination.getWorld() != mob.getWorld() || horizontal(mob.getLocation(), destination) <= 1.0 || !mob.stepToward(destination, speed)) {
            stopPathfinding();
        }
    }
}
