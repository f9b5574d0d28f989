package dev.kirby.aiplayer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.TileState;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.inventory.ItemStack;

public final class CompanionManager implements Listener {
    private final AIPlayerPlugin plugin;
    private final List<ItemStack> inventory = new ArrayList<>();
    private final Deque<Location> mineReturnTrail = new ArrayDeque<>();
    private Zombie bot;
    private long nextActionTick;
    private Location stripCursor;
    private int stripX;
    private int stripZ;
    private MinePhase minePhase = MinePhase.DESCEND;
    private Location mineOrigin;
    private Location mineBranchJunction;
    private int mineMainProgress;
    private int mineBranchProgress;
    private boolean mineBranchLeft = true;
    private int mineHazardTurns;
    private Block mineOreTarget;
    private int mineStepsSinceTorch;
    private int mineRecoveryAttempts;
    private Block lastMineBlocked;
    private int mineBlockedAttempts;
    private Location lastPathGoal;
    private Location activeRouteWaypoint;
    private final Deque<Block> roadQueue = new ArrayDeque<>();
    private int roadChanged;
    private boolean civilizationRoadCompleted;
    private long lastUsefulActivityTick = Bukkit.getCurrentTick();
    private int blocksPlacedLifetime;

    public enum Mode {
        FOLLOW, STAY, NAVIGATE, GUARD, EXPLORE, GATHER, SCAVENGE, CRAFT, SMELT,
        LIGHT_AREA, FARM, UTILITY, BUILD, ROAD, STRIP_MINE, SURVIVE, HUSBANDRY, HUNT, RAID, HUNGER_GAMES
    }

    private enum MinePhase { DESCEND, MAIN, BRANCH_OUT, BRANCH_RETURN }

    private void stripMine(Player owner) {
        if (stripCursor == null) stripCursor = bot.getLocation().getBlock().getLocation();
        if (stripCursor.getWorld() != bot.getWorld()) {
            setMode(Mode.FOLLOW);
            return;
        }
        if (mineOrigin == null || mineOrigin.getWorld() != bot.getWorld()) mineOrigin = stripCursor.clone();
        Location cursorCenter = stripCursor.clone().add(0.5, 0, 0.5);
        if (bot.getLocation().distanceSquared(cursorCenter) > 6.25) {
            smartMoveTo(cursorCenter, 1.08);
            return;
        }
        if (stripX == 0 && stripZ == 0) {
            stripX = 1;
            minePhase = stripCursor.getBlockY() > miningTargetY() ? MinePhase.DESCEND : MinePhase.MAIN;
        }
        double maximum = Math.max(64, plugin.getConfig().getDouble("actions.strip-mine-maximum-distance", 160));
        double mineDx = stripCursor.getX() - mineOrigin.getX();
        double mineDz = stripCursor.getZ() - mineOrigin.getZ();
        if (mineDx * mineDx + mineDz * mineDz > maximum * maximum) {
            setMode(Mode.SURVIVE);
            speak("This tunnel is long enough for now. I'll operate independently nearby unless you send me back in.");
            return;
        }

        if (minePhase == MinePhase.BRANCH_RETURN) {
            if (mineBranchJunction == null) {
                minePhase = MinePhase.MAIN;
                return;
            }
            while (mineReturnTrail.size() > 1 && bot.getLocation().distanceSquared(mineReturnTrail.peekLast().clone().add(0.5, 0, 0.5)) <= 2.25) {
                mineReturnTrail.removeLast();
            }
            Location returnStep = (mineReturnTrail.isEmpty() ? mineBranchJunction : mineReturnTrail.peekLast()).clone().add(0.5, 0, 0.5);
            if (bot.getLocation().distanceSquared(returnStep) > 2.25) {
                smartMoveTo(returnStep, 1.10);
                return;
            }
            stripCursor = mineBranchJunction.clone();
            mineBranchJunction = null;
            mineReturnTrail.clear();
            minePhase = MinePhase.MAIN;
            mineBranchLeft = !mineBranchLeft;
            mineMainProgress++;
            speakAction("I'm back at the main gallery. I'll advance it before opening the next offshoot.");
            return;
        }

        if (minePhase == MinePhase.DESCEND && stripCursor.getBlockY() <= miningTargetY()) {
            minePhase = MinePhase.MAIN;
            mineMainProgress = 0;
            speakAction("I've reached a productive depth. I'm starting the main gallery and will branch off it periodically.");
        }

        if (mineOreTarget == null || !isMineOre(mineOreTarget.getType()) || !adjacentToMineAir(mineOreTarget)) {
            mineOreTarget = nearestVisibleMineOre();
        }
        if (mineOreTarget != null) {
            workMineOre();
            return;
        }

        int stepX = stripX;
        int stepZ = stripZ;
        int stepY = minePhase == MinePhase.DESCEND ? -1 : 0;
        if (minePhase == MinePhase.MAIN) {
            int interval = Math.max(6, plugin.getConfig().getInt("actions.branch-mine-spacing", 12));
            if (mineMainProgress > 0 && mineMainProgress % interval == 0) {
                minePhase = MinePhase.BRANCH_OUT;
                mineBranchJunction = stripCursor.clone();
                mineBranchProgress = 0;
                mineReturnTrail.clear();
                mineReturnTrail.addLast(stripCursor.clone());
            }
        }
        // Branches run perpendicular to the main gallery, alternating sides.
        if (minePhase == MinePhase.BRANCH_OUT) {
            stepX = mineBranchLeft ? -stripZ : stripZ;
            stepZ = mineBranchLeft ? stripX : -stripX;
        }

        Block feet = stripCursor.getBlock().getRelative(stepX, stepY, stepZ);
        int tunnelHeight = Math.max(3, Math.min(4, plugin.getConfig().getInt("actions.mine-tunnel-height", 3)));
        int galleryWidth = minePhase == MinePhase.MAIN
            ? Math.max(0, Math.min(2, plugin.getConfig().getInt("civilization.mine-gallery-half-width", 1))) : 0;
        int lateralX = -stepZ;
        int lateralZ = stepX;
        List<Block> slice = new ArrayList<>();
        for (int lane = -galleryWidth; lane <= galleryWidth; lane++) {
            Block laneFeet = feet.getRelative(lateralX * lane, 0, lateralZ * lane);
            for (int height = 0; height < tunnelHeight; height++) slice.add(laneFeet.getRelative(0, height, 0));
        }
        boolean liquidHazard = slice.stream().anyMatch(this::opensIntoMineHazard);
        if (liquidHazard) {
            if (minePhase == MinePhase.BRANCH_OUT) {
                minePhase = MinePhase.BRANCH_RETURN;
                speakAction("This offshoot opened onto a hazard, so I'm returning to the gallery.");
            } else rerouteMineAroundHazard();
            return;
        }

        for (int lane = -galleryWidth; lane <= galleryWidth; lane++) {
            Block laneFeet = feet.getRelative(lateralX * lane, 0, lateralZ * lane);
            Block floor = laneFeet.getRelative(0, -1, 0);
            if (!unsafeMineFloor(floor)) continue;
            if (placeMineSupport(floor)) return;
            if (minePhase == MinePhase.BRANCH_OUT) minePhase = MinePhase.BRANCH_RETURN;
            else rerouteMineAroundHazard();
            return;
        }
        Location stepCenter = feet.getLocation().add(0.5, 0, 0.5);
        if (bot.getLocation().distanceSquared(stepCenter) > 9.0) {
            smartMoveTo(stepCenter, 1.0);
            return;
        }

        List<Block> obstructions = slice.stream().filter(block -> !block.isPassable()).toList();
        if (!obstructions.isEmpty()) {
            Block protectedBlock = obstructions.stream()
                .filter(block -> block.getState() instanceof TileState || block.getType() == Material.BEDROCK)
                .findFirst().orElse(null);
            if (protectedBlock != null) {
                if (minePhase == MinePhase.BRANCH_OUT) minePhase = MinePhase.BRANCH_RETURN;
                else rerouteMineAroundHazard();
                return;
            }
            if (Bukkit.getCurrentTick() < nextActionTick) return;
            nextActionTick = Bukkit.getCurrentTick() + Math.max(4, plugin.getConfig().getLong("actions.mine-block-interval-ticks", 8));
            int limit = Math.max(1, Math.min(4, plugin.getConfig().getInt("actions.mine-blocks-per-work-cycle", 2)));
            for (Block obstruction : obstructions.stream().limit(limit).toList()) {
                breakWorkBlock(obstruction);
                if (!obstruction.isPassable()) {
                    handleMineBlockFailure(obstruction);
                    return;
                }
                lastMineBlocked = null;
                mineBlockedAttempts = 0;
            }
            return;
        }

        stripCursor = feet.getLocation();
        mineHazardTurns = 0;
        mineRecoveryAttempts = 0;
        mineStepsSinceTorch++;
        lastUsefulActivityTick = Bukkit.getCurrentTick();
        stepIntoExcavatedMine(stepCenter);
        if (minePhase == MinePhase.MAIN) mineMainProgress++;
        else if (minePhase == MinePhase.BRANCH_OUT) {
            mineReturnTrail.addLast(stripCursor.clone());
            mineBranchProgress++;
            int length = Math.max(4, plugin.getConfig().getInt("actions.branch-mine-length", 10));
            if (mineBranchProgress >= length) minePhase = MinePhase.BRANCH_RETURN;
        }
        if ((mineMainProgress + mineBranchProgress) % 8 == 0) save();
        int torchSpacing = Math.max(4, plugin.getConfig().getInt("actions.mine-torch-spacing", 8));
        if (mineStepsSinceTorch >= torchSpacing && bot.getLocation().getBlock().getLightLevel() < 8 && count(Material.TORCH) > 0) {
            int before = count(Material.TORCH);
            placeTorch();
            if (count(Material.TORCH) < before) mineStepsSinceTorch = 0;
        }
        acquireHostile();
    }

    private void rerouteMineAroundHazard() {
        mineHazardTurns++;
        mineOreTarget = null;
        if (mineHazardTurns > 4) {
            setMode(Mode.SURVIVE);
            speak("The mine is boxed in by hazards after several reroutes, so I'm switching to other settlement work.");
            return;
        }
        // Rotate the gallery direction by 90 degrees.
        int previousX = stripX;
        stripX = -stripZ;
        stripZ = previousX;
        speakAction("I found a hazard ahead. I'm turning the gallery and continuing around it instead of abandoning the mine.");
    }

    private void handleMineBlockFailure(Block blocked) {
        if (lastMineBlocked != null && lastMineBlocked.equals(blocked)) mineBlockedAttempts++;
        else {
            lastMineBlocked = blocked;
            mineBlockedAttempts = 1;
        }
        int retryLimit = Math.max(1, plugin.getConfig().getInt("actions.mine-block-failure-retries", 2));
        if (mineBlockedAttempts < retryLimit) return;
        lastMineBlocked = null;
        mineBlockedAttempts = 0;
        if (minePhase == MinePhase.BRANCH_OUT) {
            minePhase = MinePhase.BRANCH_RETURN;
            speakAction("This branch is protected or unbreakable, so I'm returning to the main gallery.");
        } else rerouteMineAroundHazard();
    }

    private void stepIntoExcavatedMine(Location destination) {
        boolean moving = bot.getPathfinder().moveTo(destination, 1.08);
        if (moving || !plugin.getConfig().getBoolean("actions.mine-close-step-assist", true)
            || bot.getLocation().distanceSquared(destination) > 12.25
            || !safeStandingBlock(destination.getWorld(), destination.getBlockX(), destination.getBlockY(), destination.getBlockZ())) return;
        bot.teleport(destination);
        activeRouteWaypoint = null;
        lastPathGoal = null;
    }

    private boolean placeMineSupport(Block floor) {
        if (!floor.isPassable() || floor.getState() instanceof TileState) return false;
        Material support = List.of(Material.COBBLESTONE, Material.COBBLED_DEEPSLATE, Material.STONE, Material.OAK_PLANKS)
            .stream().filter(material -> count(material) > 0).findFirst().orElse(null);
        if (support == null || !plugin.getConfig().getBoolean("actions.allow-block-placing", true)) return false;
        EntityChangeBlockEvent event = new EntityChangeBlockEvent(bot, floor, support.createBlockData());
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) return false;
        floor.setType(support, true);
        remove(support, 1);
        blocksPlacedLifetime++;
        swingMainHand();
        lastUsefulActivityTick = Bukkit.getCurrentTick();
        bot.getWorld().playSound(floor.getLocation(), floor.getBlockData().getSoundGroup().getPlaceSound(), 0.5F, 0.9F);
        return true;
    }

    private void buildRoad(Player owner) {
        if (!roadQueue.isEmpty() && roadQueue.peekFirst().getWorld() != bot.getWorld()) {
            setMode(Mode.SURVIVE);
            speakAction("I stopped the saved road job because its route is in another dimension.");
            return;
        }
        if (!hasShovel() && !performCraft(Material.STONE_SHOVEL, false) && !performCraft(Material.WOODEN_SHOVEL, false)) {
            setMode(Mode.SURVIVE);
            speakAction("My shovel broke and I lack materials for a replacement, so I've paused the road.");
            return;
        }
        while (!roadQueue.isEmpty() && !roadSurface(roadQueue.peekFirst())) roadQueue.removeFirst();
        if (roadQueue.isEmpty()) {
            int changed = roadChanged;
            civilizationRoadCompleted = true;
            setMode(Mode.SURVIVE);
            speak("The road is complete. I shaped " + changed + " path blocks and I'm taking another useful job.");
            return;
        }

        Block surface = roadQueue.peekFirst();
        Location work = surface.getLocation().add(0.5, 1.0, 0.5);
        double reach = Math.max(4.0, plugin.getConfig().getDouble("civilization.road-work-reach", 6.0));
        if (bot.getLocation().distanceSquared(work) > reach * reach) {
            smartMoveTo(work, 1.08);
            return;
        }
        if (Bukkit.getCurrentTick() < nextActionTick) return;
        nextActionTick = Bukkit.getCurrentTick() + Math.max(2, plugin.getConfig().getLong("civilization.road-block-interval-ticks", 5));
        int cycle = Math.max(1, Math.min(5, plugin.getConfig().getInt("civilization.road-blocks-per-work-cycle", 3)));
        for (int changed = 0; changed < cycle && !roadQueue.isEmpty(); changed++) {
            surface = roadQueue.peekFirst();
            work = surface.getLocation().add(0.5, 1.0, 0.5);
            if (bot.getLocation().distanceSquared(work) > reach * reach) break;
            roadQueue.removeFirst();
            if (!surface.getRelative(0, 1, 0).isPassable()) continue;
            EntityChangeBlockEvent event = new EntityChangeBlockEvent(bot, surface, Material.DIRT_PATH.createBlockData());
            Bukkit.getPluginManager().callEvent(event);
            if (event.isCancelled()) continue;
            surface.setType(Material.DIRT_PATH, true);
            damageOwnedItem(bestAvailableShovel(), 1);
            roadChanged++;
            lastUsefulActivityTick = Bukkit.getCurrentTick();
            swingMainHand();
            bot.getWorld().spawnParticle(Particle.BLOCK, work, 7, 0.25, 0.10, 0.25, Material.DIRT_PATH.createBlockData());
            bot.getWorld().playSound(work, Sound.ITEM_SHOVEL_FLATTEN, 0.7F, 1.0F);
        }
    }

    private boolean roadSurface(Block block) {
        return block != null && block.getType() != Material.DIRT_PATH && List.of(
            Material.GRASS_BLOCK, Material.DIRT, Material.COARSE_DIRT, Material.ROOTED_DIRT, Material.PODZOL,
            Material.MYCELIUM).contains(block.getType());
    }

    private Block civilizationRoadSurface(int x, int z) {
        int top = bot.getWorld().getHighestBlockYAt(x, z);
        int bottom = Math.max(bot.getWorld().getMinHeight(), top - 18);
        for (int y = top; y >= bottom; y--) {
            Block candidate = bot.getWorld().getBlockAt(x, y, z);
            if (!roadSurface(candidate)) continue;
            Block feet = candidate.getRelative(0, 1, 0);
            Block head = candidate.getRelative(0, 2, 0);
            if (feet.isPassable() && head.isPassable() && !feet.isLiquid() && !head.isLiquid()) return candidate;
        }
        return null;
    }

    private boolean hasShovel() {
        return inventory.stream().anyMatch(stack -> stack.getType().name().endsWith("_SHOVEL"));
    }

    private Material bestAvailableShovel() {
        for (Material material : List.of(Material.NETHERITE_SHOVEL, Material.DIAMOND_SHOVEL, Material.IRON_SHOVEL,
            Material.GOLDEN_SHOVEL, Material.STONE_SHOVEL, Material.WOODEN_SHOVEL)) {
            if (count(material) > 0) return material;
        }
        return Material.WOODEN_SHOVEL;
    }

    private int miningTargetY() {
        World world = bot.getWorld();
        int configured = plugin.getConfig().getInt("actions.branch-mine-target-y", -54);
        if (world.getEnvironment() == World.Environment.NETHER) {
            configured = plugin.getConfig().getInt("actions.nether-mine-target-y", 14);
        } else if (world.getEnvironment() == World.Environment.THE_END) {
            configured = bot.getLocation().getBlockY();
        }
        return Math.max(world.getMinHeight() + 5, Math.min(world.getMaxHeight() - 5, configured));
    }

    private Block mineObstruction(Block head, Block feet) {
        if (!head.isPassable()) return head;
        if (!feet.isPassable()) return feet;
        return null;
    }

    private boolean unsafeMineOpening(Block block) {
        return block.isLiquid() || List.of(Material.LAVA, Material.WATER, Material.POWDER_SNOW,
            Material.FIRE, Material.SOUL_FIRE).contains(block.getType());
    }

    private boolean opensIntoMineHazard(Block block) {
        if (unsafeMineOpening(block)) return true;
        return unsafeMineOpening(block.getRelative(1, 0, 0))
            || unsafeMineOpening(block.getRelative(-1, 0, 0))
            || unsafeMineOpening(block.getRelative(0, 1, 0))
            || unsafeMineOpening(block.getRelative(0, -1, 0))
            || unsafeMineOpening(block.getRelative(0, 0, 1))
            || unsafeMineOpening(block.getRelative(0, 0, -1));
    }

    private boolean unsafeMineFloor(Block floor) {
        return floor.isPassable() || floor.isLiquid()
            || List.of(Material.LAVA, Material.MAGMA_BLOCK, Material.BEDROCK).contains(floor.getType());
    }

    private Block nearestVisibleMineOre() {
        Block origin = bot.getLocation().getBlock();
        Block best = null;
        double bestDistance = Double.MAX_VALUE;
        int radius = Math.max(3, Math.min(8, plugin.getConfig().getInt("actions.mine-ore-search-radius", 6)));
        for (int x = -radius; x <= radius; x++) {
            for (int y = -3; y <= 4; y++) {
                for (int z = -radius; z <= radius; z++) {
                    Block candidate = origin.getRelative(x, y, z);
                    if (!isMineOre(candidate.getType()) || (mineBlockedAttempts >= 2 && lastMineBlocked != null && lastMineBlocked.equals(candidate))
                        || candidate.getState() instanceof TileState || !adjacentToMineAir(candidate)) continue;
                    Location center = candidate.getLocation().add(0.5, 0.5, 0.5);
                    double distance = center.distanceSquared(bot.getEyeLocation());
                    if (distance <= radius * radius && distance < bestDistance && canSeeWorkBlock(candidate)) {
                        bestDistance = distance;
                        best = candidate;
                    }
                }
            }
        }
        return best;
    }

    private boolean isMineOre(Material material) {
        return material.name().endsWith("_ORE") || material == Material.ANCIENT_DEBRIS;
    }

    private void workMineOre() {
        if (mineOreTarget == null || !isMineOre(mineOreTarget.getType())) {
            mineOreTarget = null;
            return;
        }
        Location center = mineOreTarget.getLocation().add(0.5, 0.5, 0.5);
        double reach = Math.max(3.5, plugin.getConfig().getDouble("actions.mine-work-reach", 4.6));
        if (bot.getEyeLocation().distanceSquared(center) > reach * reach || !canSeeWorkBlock(mineOreTarget)) {
            Location workSpot = blockWorkSpot(mineOreTarget);
            if (workSpot == null) mineOreTarget = null;
            else smartMoveTo(workSpot, 1.03);
            return;
        }
        if (Bukkit.getCurrentTick() < nextActionTick) return;
        nextActionTick = Bukkit.getCurrentTick() + Math.max(4, plugin.getConfig().getLong("actions.mine-block-interval-ticks", 8));
        bot.lookAt(center);
        Block mined = mineOreTarget;
        breakWorkBlock(mined);
        mineOreTarget = null;
        if (mined.isPassable()) {
            lastMineBlocked = null;
            mineBlockedAttempts = 0;
            mineOreTarget = nearestVisibleMineOre();
            lastUsefulActivityTick = Bukkit.getCurrentTick();
        } else handleMineBlockFailure(mined);
    }
}
