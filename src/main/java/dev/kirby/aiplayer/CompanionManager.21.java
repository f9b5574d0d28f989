package dev.kirby.aiplayer;

import com.destroystokyo.paper.entity.Pathfinder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.Openable;
import org.bukkit.block.data.type.Door;
import org.bukkit.entity.Animals;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mannequin;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.util.Vector;

public final class CompanionManager implements Listener {
    private final AIPlayerPlugin plugin;
    private final List<ItemStack> inventory = new ArrayList<>();
    private Zombie bot;
    private Mannequin mannequin;
    private Mode mode = Mode.FOLLOW;
    private Material gatherTarget;
    private boolean gatherAnyWood;
    private Block gatherBlock;
    private Location exploreTarget;
    private final Deque<BuildStep> buildQueue = new ArrayDeque<>();
    private Material buildMaterial;
    private Location lastMovementCheck;
    private int stuckTicks;
    private long nextActionTick;
    private long nextScavengeScanTick;
    private long nextGatherScanTick;
    private Material heldMaterial = Material.AIR;
    private ItemStack heldItemSnapshot;
    private Location stripCursor;
    private int stripX;
    private int stripZ;
    private MinePhase minePhase = MinePhase.DESCEND;
    private Location mineBranchJunction;
    private int mineHazardTurns;
    private Block mineOreTarget;
    private int mineRecoveryAttempts;
    private Block craftingTable;
    private Block furnaceBlock;
    private Location lightingTarget;
    private Block farmTarget;
    private Location utilityAnchor;
    private Material breedingFood;
    private long hungerGamesCombatTick;
    private Location hungerGamesCenter;
    private Block hungerGamesResourceBlock;
    private final int behaviorIntervalTicks;
    private Location navigationTarget;
    private String navigationLabel = "";
    private int navigationRetries;
    private Location lastPathGoal;
    private long nextPathRefreshTick;
    private Location activeRouteWaypoint;
    private Location civilizationCenter;
    private final Deque<Block> roadQueue = new ArrayDeque<>();
    private long lastUsefulActivityTick = Bukkit.getCurrentTick();

    public enum Mode { FOLLOW, STAY, NAVIGATE, GUARD, EXPLORE, GATHER, SCAVENGE, CRAFT, SMELT, LIGHT_AREA, FARM, UTILITY, BUILD, ROAD, STRIP_MINE, SURVIVE, HUSBANDRY, HUNT, RAID, HUNGER_GAMES }

    private enum MinePhase { DESCEND, MAIN, BRANCH_OUT, BRANCH_RETURN }

    private void openNearbyDoors() {
        Block origin = bot.getLocation().getBlock();
        for (int x = -2; x <= 2; x++) for (int y = -1; y <= 2; y++) for (int z = -2; z <= 2; z++) {
            Block block = origin.getRelative(x, y, z);
            if (!(block.getBlockData() instanceof Openable openable) || openable.isOpen()) continue;
            String name = block.getType().name();
            if ((!name.endsWith("_DOOR") && !name.endsWith("_FENCE_GATE")) || block.getType() == Material.IRON_DOOR) continue;
            setOpenableState(block, true);
            bot.getWorld().playSound(block.getLocation(), name.endsWith("_FENCE_GATE") ? Sound.BLOCK_FENCE_GATE_OPEN : Sound.BLOCK_WOODEN_DOOR_OPEN, 0.45F, 1.0F);
            scheduleDoorClose(block);
        }
    }

    private void scheduleDoorClose(Block opened) {
        scheduleDoorClose(opened.getLocation(), 0);
    }

    private void scheduleDoorClose(Location location, int attempt) {
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (!location.isWorldLoaded() || !location.getWorld().isChunkLoaded(location.getBlockX() >> 4, location.getBlockZ() >> 4)) return;
            Block block = location.getBlock();
            if (!(block.getBlockData() instanceof Openable openable) || !openable.isOpen()) return;
            boolean occupied = !block.getWorld().getNearbyPlayers(location.clone().add(.5, .5, .5), 1.6).isEmpty()
                || (bot != null && bot.isValid() && bot.getWorld() == block.getWorld() && bot.getLocation().distanceSquared(location) < 3.0);
            if (occupied && attempt < 30) { scheduleDoorClose(location, attempt + 1); return; }
            setOpenableState(block, false);
            String name = block.getType().name();
            block.getWorld().playSound(block.getLocation(), name.endsWith("_FENCE_GATE") ? Sound.BLOCK_FENCE_GATE_CLOSE : Sound.BLOCK_WOODEN_DOOR_CLOSE, .4F, 1.0F);
        }, attempt == 0 ? Math.max(20,plugin.getConfig().getLong("companion.door-close-delay-ticks",50)) : 10L);
    }

    private void setOpenableState(Block block, boolean open) {
        if (!(block.getBlockData() instanceof Openable state)) return;
        state.setOpen(open);
        block.setBlockData(state, true);
        if (state instanceof Door door) {
            Block other = block.getRelative(door.getHalf() == Bisected.Half.BOTTOM ? BlockFace.UP : BlockFace.DOWN);
            if (other.getBlockData() instanceof Door otherDoor) { otherDoor.setOpen(open); other.setBlockData(otherDoor,true); }
        }
    }

    private void tryStepOverObstacle(Location goal) {
        Vector direction = goal.toVector().subtract(bot.getLocation().toVector()); direction.setY(0);
        if (direction.lengthSquared() < .2) return;
        direction.normalize();
        Block ahead = bot.getLocation().getBlock().getRelative((int)Math.round(direction.getX()),0,(int)Math.round(direction.getZ()));
        if (ahead.getType().isSolid() && ahead.getRelative(0,1,0).isPassable() && ahead.getRelative(0,2,0).isPassable() && bot.isOnGround())
            bot.setVelocity(bot.getVelocity().setY(0.42));
    }

    private Location movementGoal(Player owner) {
        return switch (mode) {
            case FOLLOW, GUARD -> workAnchor(owner);
            case STAY -> null;
            case NAVIGATE -> navigationTarget;
            case EXPLORE, SURVIVE -> exploreTarget;
            case GATHER, SCAVENGE -> gatherBlock == null ? null : gatherBlock.getLocation().add(.5,1,.5);
            case CRAFT -> craftingTable == null ? null : craftingTable.getLocation().add(.5,1,.5);
            case SMELT -> furnaceBlock == null ? null : furnaceBlock.getLocation().add(.5,1,.5);
            case LIGHT_AREA -> lightingTarget;
            case FARM -> farmTarget == null ? null : farmTarget.getLocation().add(.5,.5,.5);
            case UTILITY -> utilityAnchor;
            case BUILD -> buildQueue.isEmpty() ? null : buildQueue.peekFirst().block().getLocation().add(.5,1,.5);
            case ROAD -> roadQueue.isEmpty() ? null : roadQueue.peekFirst().getLocation().add(.5,1,.5);
            case STRIP_MINE -> minePhase == MinePhase.BRANCH_RETURN && mineBranchJunction != null
                ? mineBranchJunction.clone().add(.5,0,.5) : stripCursor == null ? null : stripCursor.clone().add(.5,0,.5);
            case HUSBANDRY -> null;
            case HUNT -> { Animals target = huntTarget(); yield target == null ? exploreTarget : target.getLocation(); }
            case RAID -> { LivingEntity target = raidTarget(); yield target == null ? null : target.getLocation(); }
            case HUNGER_GAMES -> bot.getTarget() != null ? bot.getTarget().getLocation()
                : hungerGamesResourceBlock != null ? hungerGamesResourceBlock.getLocation().add(.5,1,.5)
                : exploreTarget != null ? exploreTarget : hungerGamesCenter;
        };
    }

    private Location localDetour(Location goal) {
        if (goal == null || goal.getWorld() != bot.getWorld()) return null;
        Location best = null; double bestScore = Double.MAX_VALUE;
        for (int radius : List.of(3,5,7)) for (int sample = 0; sample < 12; sample++) {
            double angle = sample * Math.PI * 2 / 12;
            Location probe = bot.getLocation().clone().add(Math.cos(angle)*radius,0,Math.sin(angle)*radius);
            Location safe = findSafeDestination(probe,2);
            if (safe == null || safe.distanceSquared(bot.getLocation()) < 3) continue;
            Pathfinder.PathResult path = bot.getPathfinder().findPath(safe, Math.max(192, plugin.getConfig().getInt("companion.pathfinding-node-budget",1024)/2));
            if (!usablePath(path, safe, true)) continue;
            double verticalPenalty = Math.abs(safe.getY() - bot.getLocation().getY()) * 5.0;
            double score = safe.distanceSquared(goal) + verticalPenalty + routeHazardPenalty(safe) + pathHazardPenalty(path);
            if (score < bestScore) { bestScore = score; best = safe; }
        }
        return best;
    }

    private void recoverIfStuck(Player owner) {
        if (!plugin.getConfig().getBoolean("companion.stuck-recovery", true)) return;
        Location now = bot.getLocation();
        if (lastMovementCheck == null || lastMovementCheck.getWorld() != now.getWorld()) {
            lastMovementCheck = now.clone(); stuckTicks = 0; return;
        }
        boolean expectsMovement = switch (mode) {
            case FOLLOW -> bot.getPathfinder().hasPath() && now.distanceSquared(workAnchor(owner)) > 64;
            case STAY -> false;
            case NAVIGATE, EXPLORE, GATHER, SCAVENGE, CRAFT, SMELT, LIGHT_AREA, FARM, UTILITY, BUILD, ROAD, STRIP_MINE, SURVIVE, HUSBANDRY, HUNT, RAID -> {
                Location goal = movementGoal(owner);
                yield bot.getPathfinder().hasPath() && goal != null && goal.getWorld() == now.getWorld() && now.distanceSquared(goal) > 6.25;
            }
            case GUARD -> bot.getTarget() == null && bot.getPathfinder().hasPath() && now.distanceSquared(workAnchor(owner)) > 400;
            case HUNGER_GAMES -> bot.getPathfinder().hasPath();
        };
        double moved = now.distanceSquared(lastMovementCheck);
        if (expectsMovement && moved < 0.04) stuckTicks += behaviorIntervalTicks;
        else {
            stuckTicks = 0;
            if (civilizationCenter != null && moved >= 0.04) lastUsefulActivityTick = Bukkit.getCurrentTick();
            if (mode == Mode.NAVIGATE && moved > 1.0) navigationRetries = 0;
        }
        lastMovementCheck = now.clone();
        int softRecovery = Math.max(15, plugin.getConfig().getInt("companion.stuck-soft-recovery-ticks",30));
        int detourRecovery = Math.max(softRecovery + 10, plugin.getConfig().getInt("companion.stuck-detour-recovery-ticks",55));
        int hardRecovery = Math.max(detourRecovery + 10, plugin.getConfig().getInt("companion.stuck-hard-recovery-ticks",85));
        if ((stuckTicks >= softRecovery && stuckTicks < softRecovery + behaviorIntervalTicks) || (stuckTicks >= detourRecovery && stuckTicks < detourRecovery + behaviorIntervalTicks)) {
            Location goal = movementGoal(owner);
            rememberFailedWaypoint(lastPathGoal);
            tryStepOverObstacle(goal == null ? now.clone().add(bot.getLocation().getDirection().setY(0)) : goal);
            Location detour = localDetour(goal);
            if (detour != null) {
                bot.getPathfinder().stopPathfinding(); lastPathGoal = null; activeRouteWaypoint = null; nextPathRefreshTick = 0;
                smartMoveTo(detour, 1.08);
            }
            return;
        }
        if (stuckTicks < hardRecovery) return;
        stuckTicks = 0;
        if (mode == Mode.FOLLOW || mode == Mode.GUARD) {
            bot.teleport(safeNear(workAnchor(owner)));
            bot.getWorld().playSound(bot.getLocation(), Sound.ENTITY_ENDERMAN_TELEPORT, .45F, 1.5F);
        } else if (mode == Mode.NAVIGATE && navigationTarget != null) {
            navigationRetries++;
            if (navigationRetries >= 3) {
                String failed = navigationLabel;
                setMode(Mode.STAY);
                speakAction("I couldn't find a safe walkable route to " + failed + ", so I've stopped here.");
            } else {
                Location retry = findSafeDestination(navigationTarget, 6 + navigationRetries * 3);
                if (retry != null) navigationTarget = retry;
                bot.getPathfinder().stopPathfinding();
                smartMoveTo(navigationTarget, 1.05);
            }
        } else if (mode == Mode.STRIP_MINE) {
            mineRecoveryAttempts++;
            mineOreTarget = null; activeRouteWaypoint = null; lastPathGoal = null; nextPathRefreshTick = 0; nextActionTick = 0;
            if (mineRecoveryAttempts >= 2 && minePhase != MinePhase.BRANCH_RETURN) {
                stripCursor = bot.getLocation().getBlock().getLocation();
                int previousX = stripX; stripX = -stripZ; stripZ = previousX;
                mineHazardTurns = 0;
                speakAction("This section is obstructed. I've resurveyed from my current position and turned the tunnel onto a reachable line.");
            } else {
                Location retry = movementGoal(owner);
                if (retry != null) smartMoveTo(retry,1);
            }
        } else { gatherBlock = null; exploreTarget = null; nextActionTick = 0; activeRouteWaypoint = null; lastPathGoal = null; }
    }

    /**
     * Handles the "walking in place" failure mode without teleporting: if a work
     * mode has no live target and no path, and nothing useful has happened for
     * long enough, its target and route are reset so they get rebuilt.
     */
    private void recoverUnproductiveWork() {
        if (bot == null || bot.getTarget() != null || bot.getPathfinder().hasPath()
            || !List.of(Mode.GATHER, Mode.SCAVENGE, Mode.STRIP_MINE, Mode.BUILD, Mode.ROAD).contains(mode)) return;
        long threshold = Math.max(40, plugin.getConfig().getLong("ai.unproductive-work-recovery-ticks",80));
        if (Bukkit.getCurrentTick() - lastUsefulActivityTick < threshold) return;

        rememberFailedWaypoint(lastPathGoal);
        activeRouteWaypoint = null; lastPathGoal = null; nextPathRefreshTick = 0; nextActionTick = 0;
        if (mode == Mode.STRIP_MINE) {
            mineOreTarget = null;
            if (stripCursor == null || bot.getLocation().distanceSquared(stripCursor.clone().add(.5,0,.5)) > 16)
                stripCursor = bot.getLocation().getBlock().getLocation();
        } else if (mode == Mode.GATHER || mode == Mode.SCAVENGE) {
            gatherBlock = null; exploreTarget = null; nextGatherScanTick = 0; nextScavengeScanTick = 0;
        }
        lastUsefulActivityTick = Bukkit.getCurrentTick();
    }

    private boolean updateHeldItem() {
        ItemStack wanted = bestOwnedWeaponStack();
        if (bot.getTarget() == null && mode == Mode.SCAVENGE && gatherBlock != null)
            wanted = bestToolFor(gatherBlock.getType());
        else if (bot.getTarget() == null && mode == Mode.HUNGER_GAMES && Bukkit.getCurrentTick() < hungerGamesCombatTick && hungerGamesResourceBlock != null)
            wanted = bestToolFor(hungerGamesResourceBlock.getType());
        else if (bot.getTarget() == null && mode == Mode.GATHER && gatherTarget != null)
            wanted = gatherAnyWood ? bestOwnedToolStack("_AXE") : bestToolFor(gatherTarget);
        else if (bot.getTarget() == null && mode == Mode.STRIP_MINE) wanted = bestOwnedToolStack("_PICKAXE");
        else if (bot.getTarget() == null && mode == Mode.HUSBANDRY && breedingFood != null) wanted = bestOwnedStack(breedingFood);
        else if (bot.getTarget() == null && mode == Mode.BUILD && buildMaterial != null) wanted = bestOwnedStack(buildMaterial);
        else if (bot.getTarget() == null && mode == Mode.ROAD) wanted = bestOwnedToolStack("_SHOVEL");
        else if (bot.getTarget() == null && mode == Mode.FARM) wanted = bestOwnedToolStack("_HOE");
        if (wanted == null) wanted = new ItemStack(Material.AIR);

        ItemStack display = singleCopy(wanted);
        // The mannequin shows the companion's best owned shield in its offhand.
        if (mannequin != null && mannequin.isValid()) {
            ItemStack shield = bestOwnedStack(Material.SHIELD);
            mannequin.getEquipment().setItemInOffHand(shield == null ? null : singleCopy(shield));
        }
        if (heldItemSnapshot != null && heldItemSnapshot.isSimilar(display)) return false;

        heldItemSnapshot = display.clone();
        heldMaterial = display.getType();
        setAttribute(bot, Attribute.ATTACK_DAMAGE, weaponAttackDamage(bestOwnedWeapon()));
        if (mannequin != null && mannequin.isValid()) {
            mannequin.getEquipment().setItemInMainHand(display);
        }
        return true;
    }

    private double weaponAttackDamage(Material weapon) {
        if (weapon == null || weapon.isAir()) return 1;
        return switch (weapon) {
            case WOODEN_SWORD, GOLDEN_SWORD -> 4;
            case STONE_SWORD -> 5;
            case IRON_SWORD -> 6;
            case DIAMOND_SWORD -> 7;
            case NETHERITE_SWORD -> 8;
            default -> 1;
        };
    }

    private Material bestOwnedWeapon() {
        ItemStack best = bestOwnedWeaponStack();
        return best == null ? Material.AIR : best.getType();
    }
    private Material bestOwnedTool(String suffix) {
        ItemStack best = bestOwnedToolStack(suffix);
        return best == null ? Material.AIR : best.getType();
    }
    private ItemStack bestOwnedWeaponStack() {
        return inventory.stream()
            .filter(stack -> stack.getType().name().endsWith("_SWORD"))
            .max(Comparator.comparingInt(this::toolScore))
            .orElse(null);
    }
    private ItemStack bestOwnedToolStack(String suffix) {
        return inventory.stream()
            .filter(stack -> stack.getType().name().endsWith(suffix))
            .max(Comparator.comparingInt(this::toolScore))
            .orElse(null);
    }
    private ItemStack bestOwnedStack(Material material) {
        return inventory.stream().filter(stack -> stack.getType() == material).max(Comparator.comparingInt(this::toolScore)).orElse(null);
    }
    private ItemStack bestToolFor(Material block) {
        String type = block.name();
        if (type.endsWith("_LOG") || type.endsWith("_WOOD") || type.endsWith("_STEM") || type.endsWith("_HYPHAE")) return bestOwnedToolStack("_AXE");
        if (List.of(Material.DIRT, Material.SAND, Material.RED_SAND, Material.GRAVEL, Material.CLAY, Material.SNOW_BLOCK, Material.SOUL_SAND, Material.SOUL_SOIL).contains(block)) return bestOwnedToolStack("_SHOVEL");
        return bestOwnedToolStack("_PICKAXE");
    }

    /** Converts tool material, enchantments, and remaining durability into one comparable score. */
    private int toolScore(ItemStack stack) {
        if (stack == null || stack.getType().isAir()) return 0;
        int materialScore = toolTier(stack.getType()) * 100_000;
        int enchantmentScore = stack.getEnchantments().values().stream().mapToInt(Integer::intValue).sum() * 500;
        int durabilityScore = durabilityPercent(stack);
        return materialScore + enchantmentScore + durabilityScore;
    }

    private int durabilityPercent(ItemStack stack) {
        if (stack == null || stack.getType().getMaxDurability() <= 0) return 100;
        int damage = stack.getItemMeta() instanceof Damageable damageable ? damageable.getDamage() : 0;
        return Math.max(0, Math.min(100, (stack.getType().getMaxDurability() - damage) * 100 / stack.getType().getMaxDurability()));
    }
}
