package dev.kirby.aiplayer;

import com.destroystokyo.paper.entity.Pathfinder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.entity.Enemy;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mannequin;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

// This file is an excerpt of the CompanionManager class. It covers the companion's handling of
// nearby hostiles and their threat scoring, placing a torch, giving items, picking up dropped
// items, rescuing it from hazards, eating, and planning and following routes to a destination.
// Members used here but declared elsewhere in the class:
//   private void speakAction(String text)
//   private void swingMainHand()
//   private boolean isRaidTarget(Entity entity)
//   private void openNearbyDoors()
//   private void tryStepOverObstacle(Location goal)
//   private Location localDetour(Location goal)
//   private void addStack(ItemStack incoming)
//   private int count(Material material)
//   private void remove(Material material, int amount)
//   private ItemStack takeOne(Material material)
//   private String normalizeMaterial(String value)
//   private Player owner()
//   private Location safeNear(Location input)
//   private Location findSafeDestination(Location center, int radius)
public final class CompanionManager implements Listener {
    public enum Mode {
        FOLLOW, STAY, NAVIGATE, GUARD, EXPLORE, GATHER, SCAVENGE, CRAFT, SMELT,
        LIGHT_AREA, FARM, UTILITY, BUILD, ROAD, STRIP_MINE, SURVIVE, HUSBANDRY, HUNT, RAID, HUNGER_GAMES
    }

    private record RoutePlan(Location waypoint, Pathfinder.PathResult path) {}
    private record RememberedPlace(Location location, int confidence, long lastSeenTick, String note) {}

    private final AIPlayerPlugin plugin;
    private final int caution;
    private final List<ItemStack> inventory = new ArrayList<>();
    private final Deque<String> memory = new ArrayDeque<>();
    private final Deque<Location> failedRouteWaypoints = new ArrayDeque<>();
    private Zombie bot;
    private Mannequin mannequin;
    private Mode mode = Mode.FOLLOW;
    private long nextEatTick;
    private Material heldMaterial = Material.AIR;
    private ItemStack heldItemSnapshot;
    private EntityType hostilePreference;
    private Location lastPathGoal;
    private long nextPathRefreshTick;
    private Location activeRouteDestination;
    private Location activeRouteWaypoint;
    private int routeFailures;
    private UUID rememberedHostileId;
    private long hostileLastSeenTick;
    private boolean nightResponseActive;
    private boolean nightDefending;
    private long nextItemCollectionTick;
    private int blocksPlacedLifetime;
    private final Map<String, RememberedPlace> worldMemory = new LinkedHashMap<>();

    private double hostileThreatScore(LivingEntity hostile) {
        double score = hostile.getLocation().distanceSquared(bot.getLocation());
        LivingEntity victim = hostile instanceof Mob mob ? mob.getTarget() : null;
        if (victim == bot) score -= 240.0;
        Player owner = owner();
        if (owner != null && victim == owner) score -= 200.0;
        score -= switch (hostile.getType()) {
            case CREEPER -> 55.0;
            case SKELETON, STRAY, BOGGED, PILLAGER -> 35.0;
            case WITCH, BLAZE, BREEZE -> 28.0;
            default -> 0.0;
        };
        return score + Math.max(0.0, hostile.getHealth()) * 0.15;
    }

    private boolean canSeeHostile(LivingEntity hostile) {
        if (bot == null || hostile == null || !(hostile instanceof Enemy) || !hostile.isValid() || hostile.isDead() || hostile.getWorld() != bot.getWorld()) return false;
        int radius = hostilePreference == null
                ? Math.max(6, plugin.getConfig().getInt("actions.combat-radius", 18))
                : Math.max(18, plugin.getConfig().getInt("actions.explicit-hostile-search-radius", 48));
        if (nightResponseActive) radius = Math.max(radius, nightDefending
                ? Math.max(12, plugin.getConfig().getInt("civilization.night-hostile-radius", 24))
                : Math.max(4, plugin.getConfig().getInt("civilization.night-shelter-threat-radius", 7)));
        if (hostile.getLocation().distanceSquared(bot.getLocation()) > radius * radius * 1.25) return false;
        return bot.hasLineOfSight(hostile);
    }

    private void rememberHostile(LivingEntity hostile) {
        if (hostile == null) return;
        rememberedHostileId = hostile.getUniqueId();
        hostileLastSeenTick = Bukkit.getCurrentTick();
        bot.setTarget(hostile);
    }

    private boolean hasRememberedVisibleTarget() {
        if (!(bot.getTarget() instanceof LivingEntity hostile) || !(hostile instanceof Enemy)) return false;
        if (canSeeHostile(hostile)) {
            rememberedHostileId = hostile.getUniqueId();
            hostileLastSeenTick = Bukkit.getCurrentTick();
            return true;
        }
        return Bukkit.getCurrentTick() - hostileLastSeenTick <= Math.max(0L,
                plugin.getConfig().getLong("actions.hostile-line-of-sight-memory-ticks", 30L));
    }

    private void validateHostileTarget() {
        if (bot == null || bot.getTarget() == null) return;
        if (bot.getTarget() instanceof Player player && isRaidTarget(player)) return;
        if (!(bot.getTarget() instanceof LivingEntity hostile) || !(hostile instanceof Enemy)) return;
        if (canSeeHostile(hostile)) {
            rememberedHostileId = hostile.getUniqueId();
            hostileLastSeenTick = Bukkit.getCurrentTick();
            return;
        }
        long memory = Math.max(0L, plugin.getConfig().getLong("actions.hostile-line-of-sight-memory-ticks", 30L));
        boolean sameTarget = hostile.getUniqueId().equals(rememberedHostileId);
        if (!sameTarget || Bukkit.getCurrentTick() - hostileLastSeenTick > memory) {
            bot.setTarget(null);
            rememberedHostileId = null;
            lastPathGoal = null;
            activeRouteWaypoint = null;
        }
    }

    private void placeTorch() {
        if (bot == null || !plugin.getConfig().getBoolean("actions.allow-block-placing", true) || count(Material.TORCH) <= 0) {
            speakAction("I don't have a torch I can place safely.");
            return;
        }
        Block center = bot.getLocation().getBlock();
        for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) {
            Block place = center.getRelative(x, 0, z);
            if (!place.isPassable() || !place.getRelative(0, -1, 0).getType().isSolid()) continue;
            EntityChangeBlockEvent event = new EntityChangeBlockEvent(bot, place, Material.TORCH.createBlockData());
            Bukkit.getPluginManager().callEvent(event);
            if (event.isCancelled()) continue;
            if (mannequin != null && mannequin.isValid()) mannequin.getEquipment().setItemInMainHand(new ItemStack(Material.TORCH));
            heldMaterial = Material.TORCH;
            heldItemSnapshot = null;
            swingMainHand();
            place.setType(Material.TORCH, true);
            remove(Material.TORCH, 1);
            blocksPlacedLifetime++;
            bot.getWorld().playSound(place.getLocation(), Sound.BLOCK_LANTERN_PLACE, 0.7f, 1.2f);
            return;
        }
        speakAction("I couldn't find a safe spot for a torch.");
    }

    private void giveItem(String target, Player player) {
        if (player == null) return;
        Material material = Material.matchMaterial(normalizeMaterial(target));
        if (material == null || count(material) <= 0) { speakAction("I don't have that item."); return; }
        ItemStack given = takeOne(material);
        if (given != null) player.getWorld().dropItemNaturally(player.getLocation(), given);
    }

    private void collectItems() {
        if (!List.of(Mode.GATHER, Mode.SCAVENGE, Mode.STRIP_MINE, Mode.BUILD, Mode.ROAD, Mode.SURVIVE, Mode.HUNT).contains(mode)) return;
        long now = Bukkit.getCurrentTick();
        if (now < nextItemCollectionTick) return;
        nextItemCollectionTick = now + Math.max(4L,
                plugin.getConfig().getLong("performance.item-pickup-interval-ticks", 12L));
        for (Entity entity : bot.getNearbyEntities(2.2, 1.5, 2.2)) if (entity instanceof Item item && item.isValid() && item.getOwner() == null && item.getThrower() == null) {
            ItemStack stack = item.getItemStack();
            addStack(stack);
            item.remove();
            bot.getWorld().playSound(bot.getLocation(), Sound.ENTITY_ITEM_PICKUP, 0.25f, 1.5f);
        }
    }

    private void rescueFromHazard(Player owner) {
        if (!plugin.getConfig().getBoolean("companion.hazard-rescue", true)) return;
        Location location = bot.getLocation();
        boolean voidFall = location.getY() < location.getWorld().getMinHeight() + 3;
        boolean dangerousBlock = bot.isInLava() || location.getBlock().getType() == Material.FIRE
                || location.getBlock().getType() == Material.SOUL_FIRE;
        if (!voidFall && !dangerousBlock) return;
        bot.teleport(hazardRescueDestination(owner));
        bot.setFireTicks(0);
        bot.getWorld().spawnParticle(Particle.PORTAL, bot.getLocation().add(0, 1, 0), 28, 0.45, 0.8, 0.45, 0.2);
        bot.getWorld().playSound(bot.getLocation(), Sound.ENTITY_ENDERMAN_TELEPORT, 0.65f, 1.35f);
    }

    private Location hazardRescueDestination(Player owner) {
        if (owner != null && owner.getWorld() == bot.getWorld()) return safeNear(owner.getLocation());
        RememberedPlace safe = worldMemory.get("safe_area");
        if (safe != null && safe.location().getWorld() == bot.getWorld()) {
            Location destination = findSafeDestination(safe.location(), 6);
            if (destination != null) return destination;
        }
        Location local = findSafeDestination(bot.getLocation(), 14);
        return local != null ? local : safeNear(bot.getWorld().getSpawnLocation());
    }

    private void autoEat() {
        if (!plugin.getConfig().getBoolean("companion.auto-eat", true)) return;
        double ratio = Math.max(0.25, Math.min(0.95, plugin.getConfig().getDouble("companion.auto-eat-health-ratio", 0.78)));
        double threshold = bot.getMaxHealth() * ratio;
        if (bot.getHealth() >= threshold || Bukkit.getCurrentTick() < nextEatTick) return;
        Material food = bestFood();
        if (food == null) return;
        if (bot.getHealth() <= bot.getMaxHealth() * 0.25 && mode != Mode.RAID) bot.setTarget(null);
        heldMaterial = food;
        if (mannequin != null && mannequin.isValid()) mannequin.getEquipment().setItemInMainHand(new ItemStack(food));
        heldItemSnapshot = null;
        remove(food, 1);
        bot.setHealth(Math.min(bot.getMaxHealth(), bot.getHealth() + foodHealing(food)));
        nextEatTick = Bukkit.getCurrentTick() + 80;
        swingMainHand();
        bot.getWorld().spawnParticle(Particle.ITEM, bot.getLocation().add(0, 1.4, 0), 12, 0.25, 0.25, 0.25, 0.05, new ItemStack(food));
        bot.getWorld().playSound(bot.getLocation(), Sound.ENTITY_GENERIC_EAT, 0.7f, 1.05f);
    }

    private Material bestFood() {
        boolean critical = bot.getHealth() <= bot.getMaxHealth() * 0.25;
        Material ordinary = inventory.stream()
                .map(ItemStack::getType)
                .filter(type -> foodHealing(type) > 0)
                .filter(type -> type != Material.GOLDEN_APPLE && type != Material.ENCHANTED_GOLDEN_APPLE)
                .max(Comparator.comparingDouble(this::foodHealing))
                .orElse(null);
        if (!critical && ordinary != null) return ordinary;
        return inventory.stream().map(ItemStack::getType).filter(type -> foodHealing(type) > 0)
                .max(Comparator.comparingDouble(this::foodHealing)).orElse(null);
    }

    private double foodHealing(Material food) {
        return switch (food) {
            case COOKED_BEEF, COOKED_PORKCHOP, RABBIT_STEW, MUSHROOM_STEW -> 8;
            case COOKED_CHICKEN, COOKED_MUTTON, COOKED_SALMON, GOLDEN_CARROT -> 7;
            case BREAD, COOKED_COD, BAKED_POTATO, BEETROOT_SOUP -> 6;
            case BEEF, PORKCHOP, MUTTON, RABBIT, SALMON -> 4;
            case APPLE, CARROT, MELON_SLICE, SWEET_BERRIES, GLOW_BERRIES -> 4;
            case CHICKEN, COD -> 3;
            case GOLDEN_APPLE, ENCHANTED_GOLDEN_APPLE -> 12;
            default -> 0;
        };
    }

    private void smartMoveTo(Location destination, double speed) {
        if (destination == null || destination.getWorld() != bot.getWorld()) return;
        openNearbyDoors();

        long tick = Bukkit.getCurrentTick();
        boolean destinationChanged = activeRouteDestination == null
                || activeRouteDestination.getWorld() != destination.getWorld()
                || activeRouteDestination.distanceSquared(destination) > 9.0;
        if (destinationChanged) {
            activeRouteDestination = destination.clone();
            activeRouteWaypoint = null;
            lastPathGoal = null;
            nextPathRefreshTick = 0;
            routeFailures = 0;
            failedRouteWaypoints.clear();
        }
        if (activeRouteWaypoint != null && activeRouteWaypoint.getWorld() == bot.getWorld()
                && bot.getLocation().distanceSquared(activeRouteWaypoint) <= 4.0) {
            activeRouteWaypoint = null;
            lastPathGoal = null;
            nextPathRefreshTick = 0L;
        }
        if (tick < nextPathRefreshTick) return;

        RoutePlan plan = planRoute(destination);
        Location hazardDetour = plan == null && routeHazardPenalty(destination) >= 45.0 ? localDetour(destination) : null;
        Location goal = plan == null ? (hazardDetour == null ? destination : hazardDetour) : plan.waypoint();
        boolean changed = lastPathGoal == null || lastPathGoal.getWorld() != goal.getWorld()
                || lastPathGoal.distanceSquared(goal) > 4.0;
        if (!changed && tick < nextPathRefreshTick && bot.getPathfinder().hasPath()) return;

        lastPathGoal = goal.clone();
        nextPathRefreshTick = tick + Math.max(10L,
                plugin.getConfig().getLong("companion.pathfinding-refresh-ticks", 30L));
        boolean moving = plan != null && plan.path() != null
                ? bot.getPathfinder().moveTo(plan.path(), speed)
                : bot.getPathfinder().moveTo(goal, speed);
        if (moving) {
            activeRouteWaypoint = goal.equals(destination) ? null : goal.clone();
            routeFailures = 0;
        } else {
            routeFailures++;
            rememberFailedWaypoint(goal);
            Location detour = localDetour(destination);
            if (detour != null && routeFailures >= 2) {
                activeRouteWaypoint = detour;
                lastPathGoal = detour.clone();
                bot.getPathfinder().moveTo(detour, speed);
            }
        }
        tryStepOverObstacle(goal);
    }

    private RoutePlan planRoute(Location destination) {
        plugin.performanceStats.route();
        Pathfinder pathfinder = bot.getPathfinder();
        Location start = bot.getLocation();
        double distance = start.distance(destination);
        double waypointDistance = Math.max(10.0,
                plugin.getConfig().getDouble("companion.pathfinding-waypoint-distance", 18.0));
        int nodeBudget = Math.max(256,
                plugin.getConfig().getInt("companion.pathfinding-node-budget", 1024));

        if (activeRouteWaypoint != null && activeRouteWaypoint.getWorld() == bot.getWorld()) {
            Pathfinder.PathResult continuing = pathfinder.findPath(activeRouteWaypoint, nodeBudget);
            if (usablePath(continuing, activeRouteWaypoint, true)) return new RoutePlan(activeRouteWaypoint, continuing);
            activeRouteWaypoint = null;
        }

        if (distance <= waypointDistance + 8.0) {
            Pathfinder.PathResult direct = pathfinder.findPath(destination, nodeBudget);
            if (usablePath(direct, destination, true) && pathHazardPenalty(direct) < 240.0) {
                return new RoutePlan(destination, direct);
            }
        }

        Vector direction = destination.toVector().subtract(start.toVector()).setY(0);
        if (direction.lengthSquared() < 0.25) return null;
        direction.normalize();
        RoutePlan best = null;
        double bestScore = Double.MAX_VALUE;
        double routeDistance = Math.min(waypointDistance, Math.max(5.0, distance));
        double[] angles = {0, 38, -38, 76, -76, 105, -105};
        int candidateCount = Math.max(3, Math.min(angles.length,
                plugin.getConfig().getInt("companion.pathfinding-candidate-count", 5)));
        for (int candidateIndex = 0; candidateIndex < candidateCount; candidateIndex++) {
            double degrees = angles[candidateIndex];
            double radians = Math.toRadians(degrees);
            double x = direction.getX() * Math.cos(radians) - direction.getZ() * Math.sin(radians);
            double z = direction.getX() * Math.sin(radians) + direction.getZ() * Math.cos(radians);
            Location projected = start.clone().add(x * routeDistance, 0, z * routeDistance);
            double verticalProgress = Math.min(1.0, routeDistance / Math.max(1.0, distance));
            projected.setY(start.getY() + (destination.getY() - start.getY()) * verticalProgress);
            Location candidate = findSafeDestination(projected, 6);
            if (candidate == null || candidate.distanceSquared(start) < 9.0) continue;
            Pathfinder.PathResult path = pathfinder.findPath(candidate, nodeBudget);
            if (!usablePath(path, destination, false)) continue;
            Location endpoint = path.getFinalPoint() == null ? candidate : path.getFinalPoint();
            double progress = distance - endpoint.distance(destination);
            if (progress < 1.5 && !path.canReachFinalPoint()) continue;
            double score = endpoint.distanceSquared(destination)
                    + path.getPoints().size() * 0.18
                    + Math.abs(degrees) * 0.035
                    + Math.abs(endpoint.getY() - start.getY()) * 3.0
                    + failedWaypointPenalty(candidate)
                    + pathHazardPenalty(path)
                    - (path.canReachFinalPoint() ? 35.0 : 0.0);
            if (score < bestScore) {
                bestScore = score;
                best = new RoutePlan(candidate, path);
            }
        }
        return best;
    }

    private void rememberFailedWaypoint(Location failed) {
        if (failed == null) return;
        failedRouteWaypoints.addLast(failed.clone());
        while (failedRouteWaypoints.size() > 8) failedRouteWaypoints.removeFirst();
    }

    private double failedWaypointPenalty(Location candidate) {
        return failedRouteWaypoints.stream()
                .filter(failed -> failed.getWorld() == candidate.getWorld())
                .mapToDouble(failed -> failed.distanceSquared(candidate) < 16.0 ? 180.0 : 0.0)
                .sum();
    }

    private double pathHazardPenalty(Pathfinder.PathResult path) {
        if (path == null || path.getPoints() == null) return 1_000.0;
        double penalty = 0.0;
        int step = Math.max(1, path.getPoints().size() / 24);
        for (int index = 0; index < path.getPoints().size(); index += step) {
            penalty += routeHazardPenalty(path.getPoints().get(index));
        }
        return penalty;
    }

    private double routeHazardPenalty(Location at) {
        if (at == null || at.getWorld() == null) return 1_000.0;
        Block origin = at.getBlock();
        double penalty = 0.0;
        for (int x = -2; x <= 2; x++) for (int y = -2; y <= 1; y++) for (int z = -2; z <= 2; z++) {
            Material type = origin.getRelative(x, y, z).getType();
            int distance = Math.abs(x) + Math.abs(y) + Math.abs(z);
            if (type == Material.LAVA || type == Material.FIRE || type == Material.SOUL_FIRE) {
                penalty += 70.0 / (distance + 1);
            } else if (type == Material.CACTUS || type == Material.MAGMA_BLOCK
                    || type == Material.CAMPFIRE || type == Material.SOUL_CAMPFIRE
                    || type == Material.POWDER_SNOW) {
                penalty += 28.0 / (distance + 1);
            }
        }
        Block floor = origin.getRelative(0, -1, 0);
        if (!floor.getType().isSolid() || floor.isLiquid()) penalty += 180.0;
        RememberedPlace rememberedDanger = worldMemory.get("danger");
        if (rememberedDanger != null && rememberedDanger.location().getWorld() == at.getWorld()) {
            double distance = rememberedDanger.location().distanceSquared(at);
            if (distance < 144.0) penalty += (144.0 - distance) / 12.0 * (0.6 + caution / 100.0);
        }
        return penalty;
    }

    private boolean usablePath(Pathfinder.PathResult path, Location destination, boolean requireArrival) {
        if (path == null || path.getPoints() == null || path.getPoints().isEmpty() || path.getFinalPoint() == null) return false;
        return requireArrival
                ? path.canReachFinalPoint() || path.getFinalPoint().distanceSquared(destination) <= 4.0
                : path.canReachFinalPoint() || path.getFinalPoint().distanceSquared(bot.getLocation()) >= 9.0;
    }
}
