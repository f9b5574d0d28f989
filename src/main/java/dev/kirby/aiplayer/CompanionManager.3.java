package dev.kirby.aiplayer;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Enemy;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mannequin;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.scheduler.BukkitTask;

public final class CompanionManager implements Listener {
    public enum Mode {
        FOLLOW, STAY, NAVIGATE, GUARD, EXPLORE, GATHER, SCAVENGE, CRAFT, SMELT, LIGHT_AREA, FARM,
        UTILITY, BUILD, ROAD, STRIP_MINE, SURVIVE, HUSBANDRY, HUNT, RAID, HUNGER_GAMES
    }

    private final AIPlayerPlugin plugin;
    private final File dataFile;
    private final String id;
    private String companionName; // Companion names may contain letters, digits, and underscores.
    private final Deque<Location> failedRouteWaypoints = new ArrayDeque<>();
    private final Deque<Location> mineReturnTrail = new ArrayDeque<>();
    private final Random random = new Random();
    private Zombie bot;
    private Mannequin mannequin;
    private Mode mode = Mode.FOLLOW;
    private Material gatherTarget;
    private boolean gatherAnyWood;
    private String gatherLabel = "";
    private Block gatherBlock;
    private int gatherRemaining;
    private Location exploreTarget;
    private final Deque<BuildStep> buildQueue = new ArrayDeque<>();
    private final Deque<SitePrepStep> sitePreparationQueue = new ArrayDeque<>();
    private final List<DoorPlan> plannedBuildDoors = new ArrayList<>();
    private final Set<Material> unavailableBuildMaterials =
            EnumSet.noneOf(Material.class);
    private Material buildMaterial;
    private String buildDesign = "";
    private int buildPlaced;
    private int buildBaseY;
    private int buildAccessSteps;
    private int buildResupplyEmptyScans;
    private Location activeBuildShelter;
    private Location activeBuildRoadAnchor;
    private UUID activeResidenceId;
    private final Map<String, Location> buildWorkPositions = new HashMap<>();
    private final List<Location> buildAccessLandings = new ArrayList<>();
    private long nextActionTick;
    private long nextGatherScanTick;
    private long nextFarmScanTick;
    private long nextLightingScanTick;
    private int farmEmptyScans;
    private int lightingEmptyScans;
    private boolean gatherContinuous;
    private boolean resumeBuildAfterGather;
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
    private int civilizationMineAttempt;
    private Material craftTarget;
    private Block craftingTable;
    private Material smeltInput;
    private Material smeltOutput;
    private Block furnaceBlock;
    private boolean resumeSurviveAfterSmelt;
    private Location lightingCenter;
    private Location lightingTarget;
    private int lightingRemaining;
    private int farmRemaining;
    private Block farmTarget;
    private Material utilityMaterial;
    private Location utilityAnchor;
    private String utilityLabel = "";
    private EntityType husbandryType;
    private Material breedingFood;
    private EntityType huntType;
    private UUID huntTargetId;
    private int huntRemaining;
    private int huntEmptyScans;
    private long nextHuntScanTick;
    private boolean resumeSurviveAfterGather;
    private boolean resumeSurviveAfterHunt;
    private UUID raidPlayerId;
    private String raidCompanionId = "";
    private String raidTargetName = "";
    private EntityType hostilePreference;
    private final BukkitTask behaviorTask;
    private final BukkitTask visualTask;
    private Location navigationTarget;
    private String navigationLabel = "";
    private int navigationRetries;
    private Location lastPathGoal;
    private long nextPathRefreshTick;
    private Location activeRouteDestination;
    private Location activeRouteWaypoint;
    private int routeFailures;
    private UUID rememberedHostileId;
    private Location civilizationCenter;
    private final Deque<Block> roadQueue = new ArrayDeque<>();
    private int roadChanged;
    private boolean civilizationRoadCompleted;
    private long lastUsefulActivityTick = Bukkit.getCurrentTick();
    private boolean nightResponseActive;
    private boolean nightDefending;
    private Location nightShelter;
    private GoalState goalState = GoalState.INACTIVE;

    private enum GoalState {
        INACTIVE,
        ACTIVE,
        PAUSED,
        BLOCKED,
        COMPLETE
    }

    private enum MinePhase {
        DESCEND, MAIN, BRANCH_OUT, BRANCH_RETURN
    }

    public boolean deletePermanently() {
        dismiss(false);
        behaviorTask.cancel();
        visualTask.cancel();
        HandlerList.unregisterAll(this);
        return !dataFile.exists() || dataFile.delete();
    }

    public void setMode(Mode newMode) {
        mode = newMode;
        lastUsefulActivityTick = Bukkit.getCurrentTick();
        nextActionTick = Math.min(nextActionTick, Bukkit.getCurrentTick() + 4);
        if (bot != null && bot.isValid() && !List.of(Mode.GUARD, Mode.RAID, Mode.HUNT, Mode.SURVIVE).contains(newMode)) {
            bot.setTarget(null);
            rememberedHostileId = null;
        }
        gatherTarget = null;
        gatherAnyWood = false;
        gatherLabel = "";
        gatherBlock = null;
        gatherRemaining = 0;
        nextGatherScanTick = 0L;
        gatherContinuous = false;
        resumeBuildAfterGather = false;
        stripCursor = null;
        minePhase = MinePhase.DESCEND;
        mineOrigin = null;
        mineBranchJunction = null;
        mineMainProgress = 0;
        mineBranchProgress = 0;
        mineBranchLeft = true;
        mineHazardTurns = 0;
        mineOreTarget = null;
        mineStepsSinceTorch = 0;
        mineRecoveryAttempts = 0;
        lastMineBlocked = null;
        mineBlockedAttempts = 0;
        mineReturnTrail.clear();
        craftTarget = null;
        craftingTable = null;
        smeltInput = null;
        smeltOutput = null;
        furnaceBlock = null;
        resumeSurviveAfterSmelt = false;
        lightingCenter = null;
        lightingTarget = null;
        lightingRemaining = 0;
        nextLightingScanTick = 0L;
        lightingEmptyScans = 0;
        farmRemaining = 0;
        farmTarget = null;
        nextFarmScanTick = 0L;
        farmEmptyScans = 0;
        utilityMaterial = null;
        utilityAnchor = null;
        utilityLabel = "";
        husbandryType = null;
        breedingFood = null;
        huntType = null;
        huntTargetId = null;
        huntRemaining = 0;
        huntEmptyScans = 0;
        nextHuntScanTick = 0L;
        resumeSurviveAfterGather = false;
        resumeSurviveAfterHunt = false;
        raidPlayerId = null;
        raidCompanionId = "";
        raidTargetName = "";
        hostilePreference = null;
        navigationTarget = null;
        navigationLabel = "";
        navigationRetries = 0;
        lastPathGoal = null;
        nextPathRefreshTick = 0L;
        activeRouteDestination = null;
        activeRouteWaypoint = null;
        routeFailures = 0;
        failedRouteWaypoints.clear();
        exploreTarget = null;
        if (newMode != Mode.ROAD) {
            roadQueue.clear();
            roadChanged = 0;
        }
        if (newMode != Mode.BUILD) {
            buildQueue.clear();
            sitePreparationQueue.clear();
            plannedBuildDoors.clear();
            unavailableBuildMaterials.clear();
            buildMaterial = null;
            buildDesign = "";
            buildPlaced = 0;
            buildBaseY = 0;
            buildAccessSteps = 0;
            buildResupplyEmptyScans = 0;
            buildWorkPositions.clear();
            buildAccessLandings.clear();
            activeBuildShelter = null;
            activeBuildRoadAnchor = null;
            activeResidenceId = null;
        }
        save();
    }

    public boolean rename(String newName) {
        if (!validName(newName)) return false;
        companionName = newName;
        if (bot != null && bot.isValid()) {
            if (mannequin != null && mannequin.isValid()) configureMannequin(mannequin);
            else mannequin = spawnMannequin(bot.getLocation());
        }
        remember("My name changed to " + newName + ".");
        save();
        return true;
    }

    private boolean validName(String value) {
        return value != null && value.matches("[A-Za-z0-9_]{2,16}");
    }

    public boolean beginGather(String target) {
        String normalized = normalizeMaterial(target);
        boolean anyWood = List.of("WOOD", "LOG", "LOGS", "TREE", "TREES", "LUMBER", "ANY_WOOD").contains(normalized);
        Map<String, Material> resourceAliases = Map.ofEntries(
                Map.entry("OAK", Material.OAK_LOG),
                Map.entry("SPRUCE", Material.SPRUCE_LOG),
                Map.entry("BIRCH", Material.BIRCH_LOG),
                Map.entry("JUNGLE", Material.JUNGLE_LOG),
                Map.entry("ACACIA", Material.ACACIA_LOG),
                Map.entry("DARK_OAK", Material.DARK_OAK_LOG),
                Map.entry("MANGROVE", Material.MANGROVE_LOG),
                Map.entry("CHERRY", Material.CHERRY_LOG),
                Map.entry("PALE_OAK", Material.PALE_OAK_LOG),
                Map.entry("COAL", Material.COAL_ORE),
                Map.entry("IRON", Material.IRON_ORE),
                Map.entry("RAW_IRON", Material.IRON_ORE),
                Map.entry("GOLD", Material.GOLD_ORE),
                Map.entry("RAW_GOLD", Material.GOLD_ORE),
                Map.entry("COPPER", Material.COPPER_ORE),
                Map.entry("RAW_COPPER", Material.COPPER_ORE),
                Map.entry("DIAMOND", Material.DIAMOND_ORE),
                Map.entry("DIAMONDS", Material.DIAMOND_ORE),
                Map.entry("EMERALD", Material.EMERALD_ORE),
                Map.entry("EMERALDS", Material.EMERALD_ORE),
                Map.entry("LAPIS", Material.LAPIS_ORE),
                Map.entry("REDSTONE", Material.REDSTONE_ORE),
                Map.entry("QUARTZ", Material.NETHER_QUARTZ_ORE),
                Map.entry("COBBLE", Material.COBBLESTONE));
        Material material = anyWood
                ? Material.OAK_LOG
                : resourceAliases.getOrDefault(normalized, Material.matchMaterial(normalized));
        if (material == null || !safeGatherMaterial(material)) return false;
        setMode(Mode.GATHER);
        gatherAnyWood = anyWood;
        gatherTarget = material;
        gatherLabel = gatherAnyWood ? "wood from any nearby tree" : pretty(material);
        gatherBlock = null;
        nextGatherScanTick = 0L;
        gatherRemaining = Math.max(1, plugin.getConfig().getInt("actions.maximum-blocks-per-order", 24));
        gatherContinuous = gatherAnyWood;
        mode = Mode.GATHER;
        save();
        return true;
    }

    public void beginStripMine(Player requester) {
        if (bot == null || !bot.isValid()) return;
        setMode(Mode.STRIP_MINE);
        Location facing = requester != null && requester.getWorld() == bot.getWorld()
                ? requester.getLocation() : bot.getLocation();
        double dx = facing.getDirection().getX();
        double dz = facing.getDirection().getZ();
        if (Math.abs(dx) > Math.abs(dz)) {
            stripX = dx >= 0 ? 1 : -1;
            stripZ = 0;
        } else {
            stripX = 0;
            stripZ = dz >= 0 ? 1 : -1;
        }
        stripCursor = bot.getLocation().getBlock().getLocation();
        mineOrigin = stripCursor.clone();
        minePhase = stripCursor.getBlockY() > miningTargetY()
                ? MinePhase.DESCEND : MinePhase.MAIN;
        mineHazardTurns = 0;
        mineOreTarget = null;
        mineStepsSinceTorch = 0;
        mineRecoveryAttempts = 0;
        markCivilizationAssignment();
        speak("I'll staircase down to a productive depth, then cut a main gallery with side branches "
                + "and collect everything useful I expose.");
        save();
    }

    public boolean beginCivilizationMine(Location center) {
        if (bot == null || center == null || center.getWorld() != bot.getWorld()) return false;
        int attempt = civilizationMineAttempt++;
        // The cardinal direction rotates with each attempt.
        int direction = Math.floorMod(id.hashCode() + attempt, 4);
        stripX = direction == 0 ? 1 : direction == 2 ? -1 : 0;
        stripZ = direction == 1 ? 1 : direction == 3 ? -1 : 0;
        int distance = Math.max(16, plugin.getConfig().getInt("civilization.mine-distance", 22)) + (attempt / 4) * 6;
        int x = center.getBlockX() + stripX * distance;
        int z = center.getBlockZ() + stripZ * distance;
        int y = center.getWorld().getHighestBlockYAt(x, z) + 1;
        Location entrance = findSafeDestination(new Location(center.getWorld(), x + 0.5, y, z + 0.5), 8);
        if (entrance == null) return false;
        setMode(Mode.STRIP_MINE);
        stripX = direction == 0 ? 1 : direction == 2 ? -1 : 0;
        stripZ = direction == 1 ? 1 : direction == 3 ? -1 : 0;
        stripCursor = entrance.getBlock().getLocation();
        mineOrigin = stripCursor.clone();
        minePhase = stripCursor.getBlockY() > miningTargetY()
                ? MinePhase.DESCEND : MinePhase.MAIN;
        mineHazardTurns = 0;
        mineOreTarget = null;
        mineStepsSinceTorch = 0;
        mineRecoveryAttempts = 0;
        markCivilizationAssignment();
        smartMoveTo(entrance, 1.08);
        save();
        return true;
    }

    public boolean beginCivilizationRoad(Location from, Location to) {
        if (bot == null || from == null || to == null
                || from.getWorld() != bot.getWorld() || to.getWorld() != bot.getWorld()) return false;
        setMode(Mode.ROAD);
        civilizationRoadCompleted = false;
        roadQueue.clear();
        roadChanged = 0;
        int dx = to.getBlockX() - from.getBlockX();
        int dz = to.getBlockZ() - from.getBlockZ();
        int steps = Math.max(Math.abs(dx), Math.abs(dz));
        if (steps < 2) {
            setMode(Mode.SURVIVE);
            return false;
        }
        int sideX = Math.abs(dx) >= Math.abs(dz) ? 0 : 1;
        int sideZ = sideX == 0 ? 1 : 0;
        Map<String, Block> unique = new LinkedHashMap<>();
        int roadHalfWidth = Math.max(0, Math.min(2,
                plugin.getConfig().getInt("civilization.road-half-width", 1)));
        for (int step = 0; step <= steps; step++) {
            double fraction = step / (double) steps;
            int centerX = from.getBlockX() + (int) Math.round(dx * fraction);
            int centerZ = from.getBlockZ() + (int) Math.round(dz * fraction);
            for (int lane = -roadHalfWidth; lane <= roadHalfWidth; lane++) {
                Block surface = civilizationRoadSurface(
                        centerX + sideX * lane, centerZ + sideZ * lane);
                if (surface != null) unique.putIfAbsent(buildBlockKey(surface), surface);
            }
        }
        roadQueue.addAll(unique.values());
        if (roadQueue.isEmpty()) {
            setMode(Mode.SURVIVE);
            return false;
        }
        if (!hasShovel() && !performCraft(Material.STONE_SHOVEL, false))
            performCraft(Material.WOODEN_SHOVEL, false);
        markCivilizationAssignment();
        save();
        return true;
    }

    public boolean civilizationIdleFor(long ticks) {
        return summoned() && bot.getTarget() == null
                && Bukkit.getCurrentTick() - lastUsefulActivityTick >= Math.max(100, ticks);
    }

    public boolean consumeCivilizationRoadCompletion() {
        boolean completed = civilizationRoadCompleted;
        civilizationRoadCompleted = false;
        return completed;
    }

    public void markCivilizationAssignment() {
        lastUsefulActivityTick = Bukkit.getCurrentTick();
    }

    public boolean acceptsAutonomousDecision() {
        if (plugin.getConfig().getBoolean("ai.prevent-unsolicited-wandering", true)) return false;
        return mode == Mode.FOLLOW && goalState != GoalState.ACTIVE && !nightResponseActive;
    }

    private boolean focusedWorkMode() {
        return List.of(Mode.NAVIGATE, Mode.GATHER, Mode.SCAVENGE, Mode.CRAFT, Mode.SMELT,
                Mode.LIGHT_AREA, Mode.FARM, Mode.UTILITY, Mode.BUILD, Mode.ROAD,
                Mode.STRIP_MINE, Mode.HUSBANDRY, Mode.HUNT, Mode.RAID).contains(mode);
    }

    public void beginNightResponse(Location shelter, boolean defend) {
        if (bot == null || !bot.isValid()) return;
        nightResponseActive = true;
        nightDefending = defend;
        nightShelter = shelter == null ? null : findSafeDestination(shelter, 3);
        if (nightShelter == null && !underCover()) nightDefending = true;
    }

    public void endNightResponse() {
        nightResponseActive = false;
        nightDefending = false;
        nightShelter = null;
        if (bot != null && bot.isValid() && bot.getTarget() == null) {
            bot.getPathfinder().stopPathfinding();
            lastPathGoal = null;
        }
    }

    private boolean handleNightResponse() {
        if (!nightResponseActive || bot == null || !bot.isValid()) return false;
        if (mode == Mode.HUNT && bot.getTarget() instanceof Animals) bot.setTarget(null);
        if (focusedWorkMode() && plugin.getConfig().getBoolean("ai.focused-tasks-ignore-night-patrols", true)) {
            acquireImmediateThreat();
            if (bot.getTarget() == null) return false;
            if (bot.getLocation().distanceSquared(bot.getTarget().getLocation()) > 5) {
                smartMoveTo(bot.getTarget().getLocation(), 1.2);
            }
            return true;
        }
        acquireNightHostile();
        if (bot.getTarget() != null) {
            if (bot.getLocation().distanceSquared(bot.getTarget().getLocation()) > 5) {
                smartMoveTo(bot.getTarget().getLocation(), 1.2);
            }
            return true;
        }
        if (nightDefending) {
            Location anchor = civilizationCenter != null && civilizationCenter.getWorld() == bot.getWorld()
                    ? civilizationCenter : bot.getLocation();
            double radius = Math.max(10.0,
                    plugin.getConfig().getDouble("civilization.night-defense-radius", 28.0));
            if (bot.getLocation().distanceSquared(anchor) > radius * radius) {
                smartMoveTo(anchor, 1.1);
            } else if (exploreTarget == null || bot.getLocation().distanceSquared(exploreTarget) < 4
                    || Bukkit.getCurrentTick() >= nextActionTick) {
                double angle = random.nextDouble() * Math.PI * 2.0;
                Location patrol = anchor.clone().add(Math.cos(angle) * radius * 0.7, 0,
                        Math.sin(angle) * radius * 0.7);
                exploreTarget = findSafeDestination(patrol, 5);
                nextActionTick = Bukkit.getCurrentTick() + 120;
                if (exploreTarget != null) smartMoveTo(exploreTarget, 1.08);
            } else {
                smartMoveTo(exploreTarget, 1.08);
            }
            return true;
        }
        if (underCover()) {
            bot.getPathfinder().stopPathfinding();
            return true;
        }
        if (nightShelter != null) {
            if (bot.getLocation().distanceSquared(nightShelter) > 3) {
                smartMoveTo(nightShelter, 1.12);
            } else {
                bot.getPathfinder().stopPathfinding();
            }
            return true;
        }
        nightDefending = true;
        return true;
    }

    private void acquireNightHostile() {
        if (hasRememberedVisibleTarget()) return;
        int radius = nightDefending
                ? Math.max(12, plugin.getConfig().getInt("civilization.night-hostile-radius", 24))
                : Math.max(4, plugin.getConfig().getInt("civilization.night-shelter-threat-radius", 7));
        LivingEntity target = bot.getNearbyEntities(radius, radius / 2.0, radius).stream()
                .filter(entity -> entity instanceof LivingEntity && entity instanceof Enemy)
                .map(entity -> (LivingEntity) entity)
                .filter(entity -> entity != bot && entity.isValid())
                .filter(entity -> plugin.companions() == null || !plugin.companions().isCompanion(entity))
                .filter(this::canSeeHostile)
                .min(Comparator.comparingDouble(this::hostileThreatScore))
                .orElse(null);
        rememberHostile(target);
    }
}
