// Part of the stand-in for the Paper server API: the server behind it (not part of the API).
package dev.kirby.standin.entity;

import com.destroystokyo.paper.entity.Pathfinder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Mob;

/**
 * A mob's pathfinder. findPath searches standable blocks (feet and head passable, solid block below), up or down at
 * most one block a step; moveTo has the mob walk the path's points each tick (speed x 0.2 blocks) until within 0.45
 * blocks of its end, in its block as a Paper mob reaches its last node, or until it is blocked.
 */
public class StandinPathfinder implements Pathfinder {
    private final StandinMob mob;
    private Location destination;
    private double speed = 1.0;
    private PathResult current;
    private int node;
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

    /** A block the search reached, the one it came from, and the steps taken to it. */
    private record Node(int x, int y, int z, Node from, int steps) {
        Location center(World world) { return new Location(world, x + 0.5, y, z + 0.5); }
    }

    /**
     * A* over standable blocks, four sides a step, up or down at most one block, within maxNodes expanded blocks.
     * The path runs from the mob through the block centres to the destination, or, when that is out of reach, to the
     * block nearest to it.
     */
    @Override public PathResult findPath(Location target, int maxNodes) {
        if (target == null || target.getWorld() != mob.getWorld()) return null;
        World world = mob.getWorld();
        Location at = mob.getLocation();
        int goalY = (int) Math.floor(target.getY() + 1e-6);
        Comparator<Node> order = Comparator.comparingDouble(node -> node.steps() + distance(node, target));
        PriorityQueue<Node> open = new PriorityQueue<>(order);
        Map<List<Integer>, Node> seen = new HashMap<>();
        Node start = new Node(at.getBlockX(), (int) Math.floor(at.getY() + 1e-6), at.getBlockZ(), null, 0), best = start;
        open.add(start);
        seen.put(List.of(start.x(), start.y(), start.z()), start);
        boolean reachable = false;
        for (int expanded = 0; !open.isEmpty() && expanded < Math.min(maxNodes, 4096); expanded++) {
            Node node = open.poll();
            if (distance(node, target) < distance(best, target)) best = node;
            if (node.x() == target.getBlockX() && node.z() == target.getBlockZ() && node.y() == goalY) { best = node; reachable = true; break; }
            for (int[] side : new int[][] {{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                for (int dy : new int[] {0, 1, -1}) {
                    int x = node.x() + side[0], y = node.y() + dy, z = node.z() + side[1];
                    if (!standable(world, x, y, z)) continue;
                    if (seen.containsKey(List.of(x, y, z))) break;
                    Node next = new Node(x, y, z, node, node.steps() + 1);
                    seen.put(List.of(x, y, z), next);
                    open.add(next);
                    break;
                }
            }
        }
        List<Location> points = new ArrayList<>();
        for (Node node = best; node != null; node = node.from()) points.addFirst(node.center(world));
        points.set(0, at.clone());
        if (reachable) points.add(target.clone());
        return new Path(points, points.getLast().clone(), reachable);
    }

    private static double distance(Node node, Location target) {
        return Math.hypot(node.x() + 0.5 - target.getX(), node.z() + 0.5 - target.getZ()) + Math.abs(node.y() - target.getY());
    }

    @Override public boolean moveTo(Location target) { return moveTo(target, 1.0); }

    @Override public boolean moveTo(Location target, double speed) {
        PathResult path = findPath(target);
        if (path == null) return false;
        current = path;
        destination = path.getFinalPoint();
        node = 0;
        this.speed = speed;
        return path.canReachFinalPoint() || path.getPoints().size() > 1;
    }

    @Override public boolean moveTo(PathResult path) { return moveTo(path, 1.0); }

    @Override public boolean moveTo(PathResult path, double speed) {
        if (path == null || path.getFinalPoint() == null || path.getFinalPoint().getWorld() != mob.getWorld()) return false;
        current = path;
        destination = path.getFinalPoint();
        node = 0;
        this.speed = speed;
        return true;
    }

    @Override public boolean hasPath() { return destination != null; }
    @Override public PathResult getCurrentPath() { return destination == null ? null : current; }
    @Override public void stopPathfinding() { destination = null; current = null; }
    @Override public void setCanOpenDoors(boolean value) { canOpenDoors = value; }
    @Override public void setCanPassDoors(boolean value) { canPassDoors = value; }
    @Override public void setCanFloat(boolean value) { canFloat = value; }

    /** The mob's move this tick along the path's points; stops within 0.45 blocks of its end or when blocked. */
    void tick() {
        if (destination == null) return;
        List<Location> points = current == null ? List.of(destination) : current.getPoints();
        while (node < points.size() - 1 && horizontal(mob.getLocation(), points.get(node)) < 0.01) node++;
        if (destination.getWorld() != mob.getWorld() || horizontal(mob.getLocation(), destination) <= 0.45 || !mob.stepToward(points.get(node), speed)) {
            stopPathfinding();
        }
    }
}
