package dev.kirby.aiplayer;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.type.Door;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Mannequin;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitTask;

public final class CompanionManager implements Listener {
    public enum Mode { FOLLOW, STAY, NAVIGATE, GUARD, EXPLORE, GATHER, SCAVENGE, CRAFT, SMELT, LIGHT_AREA, FARM, UTILITY, BUILD, ROAD, STRIP_MINE, SURVIVE, HUSBANDRY, HUNT, RAID, HUNGER_GAMES }
    private enum LongTermGoal { NONE, SURVIVE, PREPARE_GEAR, PREPARE_MINING, BEAT_GAME }
    private enum GoalState { INACTIVE, ACTIVE, PAUSED, BLOCKED, COMPLETE }
    private enum GoalStage { NONE, ASSESS, FOUNDATIONS, STONE_TOOLS, IRON_PICKAXE, DIAMONDS, DIAMOND_PICKAXE, OBSIDIAN, NETHER_PORTAL, BLAZE_RODS, ENDER_PEARLS, EYES_OF_ENDER, END_PREPARATION, STRONGHOLD, END_CRYSTALS, DRAGON, COMPLETE }
    private enum MinePhase { DESCEND, MAIN, BRANCH_OUT, BRANCH_RETURN }
    private enum ToolPlanStage { NONE, GATHER_WOOD, GATHER_STONE, GATHER_IRON, GATHER_FURNACE_STONE, GATHER_FUEL, SMELT_IRON, GATHER_DIAMOND }
    private enum SocialTopic { SAFETY, CONSTRUCTION, RESOURCES, EQUIPMENT, SETTLEMENT, WELLBEING, DISCOVERY, PLANS, HUMOR }
    private record BuildStep(Block block, int attempts) {}
    private record SitePrepStep(Block block, PrepAction action, int attempts) {}
    private record DoorPlan(Block lower, BlockFace facing, Door.Hinge hinge) {}
    private record PlannedTask(TaskKind kind, String target, int requiredAmount, String label, int attempts) {}
    private record RememberedPlace(Location location, int confidence, long lastSeenTick, String note) {}
    private static final List<String> BUILD_DESIGNS = List.of("shelter", "wall", "bridge", "tower", "platform", "foundation", "enclosure", "staircase", "castle", "cabin", "lodge", "tavern", "market_booth", "barn", "gatehouse", "lighthouse", "dock", "well", "chapel", "warehouse", "forge", "manor", "library", "town_hall", "barracks", "windmill", "fishing_hut", "gazebo", "monument", "arena");
    private final AIPlayerPlugin plugin;
    private final NamespacedKey botKey;
    private final NamespacedKey visualKey;
    private final File dataFile;
    private final String id;
    private String companionName;
    private final List<ItemStack> inventory = new ArrayList<>();
    private final Deque<String> memory = new ArrayDeque<>();
    private final Deque<Location> failedRouteWaypoints = new ArrayDeque<>();
    private final Deque<Location> mineReturnTrail = new ArrayDeque<>();
    private final Random random = new Random();
    private Zombie bot;
    private Mannequin mannequin;
    private UUID ownerId;
    private Mode mode = Mode.FOLLOW;
    private Material gatherTarget;
    private boolean gatherAnyWood;
    private String gatherLabel = "";
    private Block gatherBlock;
    private int gatherRemaining;
    private Location deferredResourceTarget;
    private Material deferredResourceMaterial;
    private int deferredRequiredPickaxeTier;
    private boolean deferredResourceFromMine;
    private ToolPlanStage toolPlanStage = ToolPlanStage.NONE;
    private long nextToolPlanTick;
    private Location exploreTarget;
    private final Deque<BuildStep> buildQueue = new ArrayDeque<>();
    private final Deque<SitePrepStep> sitePreparationQueue = new ArrayDeque<>();
    private final List<DoorPlan> plannedBuildDoors = new ArrayList<>();
    private final Set<Material> unavailableBuildMaterials = EnumSet.noneOf(Material.class);
    private Material buildMaterial;
    private String buildDesign = "";
    private int buildPlaced;
    private int buildWidth;
    private int buildLength;
    private int buildHeight;
    private int buildBaseY;
    private int buildAccessSteps;
    private int buildResupplyEmptyScans;
    private Location activeBuildShelter;
    private Location activeBuildRoadAnchor;
    private UUID activeResidenceId;
    private final Map<String, Location> buildWorkPositions = new HashMap<>();
    private final List<Location> buildAccessLandings = new ArrayList<>();
    private Location lastMovementCheck;
    private int stuckTicks;
    private long nextActionTick;
    private long nextScavengeScanTick;
    private long nextGatherScanTick;
    private long nextEatTick;
    private long nextRangedAttackTick;
    private long nextShieldBlockTick;
    private long nextFarmScanTick;
    private long nextLightingScanTick;
    private int farmEmptyScans;
    private int lightingEmptyScans;
    private Material heldMaterial = Material.AIR;
    private ItemStack heldItemSnapshot;
    private boolean equipmentDirty = true;
    private long nextIndependentActionTick;
    private long nextSocialTick;
    private String lastSocialPartnerId = "";
    private final Deque<SocialTopic> recentSocialTopics = new ArrayDeque<>();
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
    private ItemStack equippedHelmet;
    private ItemStack equippedChestplate;
    private ItemStack equippedLeggings;
    private ItemStack equippedBoots;
    private long nextArmorCheckTick;
    private EntityType husbandryType;
    private Material breedingFood;
    private EntityType huntType;
    private UUID huntTargetId;
    private int huntRemaining;
    private int huntEmptyScans;
    private long nextHuntScanTick;
    private boolean resumeSurviveAfterGather;
    private boolean resumeSurviveAfterHunt;
    private long nextSurvivalHuntTick;
    private UUID raidPlayerId;
    private String raidCompanionId = "";
    private String raidTargetName = "";
    private long hungerGamesCombatTick;
    private Location hungerGamesCenter;
    private Block hungerGamesResourceBlock;
    private long nextHungerGamesResourceScan;
    private int hungerGamesHarvested;
    private boolean hungerGamesSeekCornucopia;
    private final List<ItemStack> hungerGamesSavedInventory = new ArrayList<>();
    private ItemStack hungerGamesSavedHelmet;
    private ItemStack hungerGamesSavedChestplate;
    private ItemStack hungerGamesSavedLeggings;
    private ItemStack hungerGamesSavedBoots;
    private Location hungerGamesReturnLocation;
    private EntityType hostilePreference;
    private final BukkitTask behaviorTask;
    private final BukkitTask visualTask;
    private final int behaviorIntervalTicks;
    private Location navigationTarget;
    private String navigationLabel = "";
    private int navigationRetries;
    private Location lastPathGoal;
    private long nextPathRefreshTick;
    private Location activeRouteDestination;
    private Location activeRouteWaypoint;
    private int routeFailures;
    private UUID rememberedHostileId;
    private long hostileLastSeenTick;
    private Location civilizationCenter;
    private final Deque<Block> roadQueue = new ArrayDeque<>();
    private int roadChanged;
    private boolean civilizationRoadCompleted;
    private long lastUsefulActivityTick = Bukkit.getCurrentTick();
    private boolean nightResponseActive;
    private boolean nightDefending;
    private Location nightShelter;

    private long nextNaturalLookTick;
    private long nextItemCollectionTick;
    private long nextIdleVisualTick;
    private long nextReturnGreetingTick;
    private long nextAmbientGestureTick;
    private long ambientSneakUntilTick;

    private String lastIndependentChoice = "";
    private int consecutiveBehaviorErrors;
    private long nextBehaviorErrorLogTick;
    private long nextVisualErrorLogTick;
    private long nextToolWarningTick;
    private long combatRetreatUntilTick;
    private int hostileKills;
    private int animalKills;
    private int blocksHarvested;
    private int blocksPlacedLifetime;
    private int deaths;
    private boolean ownerOfflineSuspended;
    private boolean respawnPending;
    private long respawnEligibleTick;
    private LongTermGoal longTermGoal = LongTermGoal.NONE;
    private GoalStage goalStage = GoalStage.NONE;
    private GoalState goalState = GoalState.INACTIVE;
    private String goalDetail = "";
    private String lastPlanReason = "No long-term plan is active.";
    private final Deque<PlannedTask> taskStack = new ArrayDeque<>();
    private final Map<String, RememberedPlace> worldMemory = new LinkedHashMap<>();
    private long nextPlannerTick;
    private long nextPerceptionTick;
    private long nextCooperationTick;
    private int failedPlanChecks;
    private final int curiosity;
    private final int caution;
    private final int sociability;
    private int fatigue;
    private boolean mindDirty;
    private long nextMindSaveTick;
    private UUID inventoryViewerId;

    public CompanionManager(AIPlayerPlugin plugin) { this(plugin, "nova", plugin.getConfig().getString("companion.name", "Nova")); }

    public CompanionManager(AIPlayerPlugin plugin, String id, String initialName) {
        this.plugin = plugin;
        this.id = id.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]", "_");
        this.companionName = validName(initialName) ? initialName : "Nova";
        this.botKey = new NamespacedKey(plugin, "companion_" + this.id);
        this.visualKey = new NamespacedKey(plugin, "visual_" + this.id);
        File directory = new File(plugin.getDataFolder(), "companions");
        if (!directory.exists()) directory.mkdirs();
        File modern = new File(directory, this.id + ".yml");
        File legacy = new File(plugin.getDataFolder(), "bot-data.yml");
        this.dataFile = this.id.equals("nova") && !modern.exists() && legacy.exists() ? legacy : modern;
        int personalitySeed = Math.floorMod(this.id.hashCode(), Integer.MAX_VALUE);
        this.curiosity = 35 + personalitySeed % 51;
        this.caution = 35 + (personalitySeed / 53) % 51;
        this.sociability = 35 + (personalitySeed / 2809) % 51;
        load();
        this.behaviorIntervalTicks = Math.max(2, Math.min(10, plugin.getConfig().getInt("ai.behavior-tick-interval", 4)));
        long phase = Math.floorMod(this.id.hashCode(), this.behaviorIntervalTicks);
        this.nextPerceptionTick = Bukkit.getCurrentTick() + 20 + Math.floorMod(this.id.hashCode(), 100);
        this.behaviorTask = Bukkit.getScheduler().runTaskTimer(plugin, this::safeTick, 10L + phase, behaviorIntervalTicks);
        this.visualTask = Bukkit.getScheduler().runTaskTimer(plugin, this::safeSyncVisual, 1L, 1L);
    }

    private void safeTick() {
        long started = System.nanoTime();
        try {
            tick();
            consecutiveBehaviorErrors = 0;
        } catch (RuntimeException exception) {
            consecutiveBehaviorErrors++;
            long now = Bukkit.getCurrentTick();
            if (now >= nextBehaviorErrorLogTick) {
                nextBehaviorErrorLogTick = now + 1200L;
                plugin.getLogger().log(Level.SEVERE, "Recovered " + name() + "'s behavior loop after an unexpected error (attempt " + consecutiveBehaviorErrors + ").", exception);
            }
            if (bot != null && bot.isValid()) {
                bot.setTarget(null);
                bot.getPathfinder().stopPathfinding();
            }
            if (consecutiveBehaviorErrors >= 3) setMode(Mode.FOLLOW);
        } finally {
            plugin.performanceStats.behavior(System.nanoTime() - started);
        }
    }

    private void safeSyncVisual() {
        try { syncVisual(); } catch (RuntimeException exception) {
            long now = Bukkit.getCurrentTick();
            if (now >= nextVisualErrorLogTick) {
                nextVisualErrorLogTick = now + 1200L;
                plugin.getLogger().log(Level.WARNING, "Recovered " + name() + "'s mannequin synchronization after an unexpected error.", exception);
            }
        }
    }

    public Zombie summon(Player owner) {
        dismiss(false);
        respawnPending = false;
        ownerId = owner.getUniqueId();
        Location at = safeNear(owner.getLocation().clone().add(owner.getLocation().getDirection().multiply(2.5)));
        bot = owner.getWorld().spawn(at, Zombie.class, zombie -> this.configure(zombie), CreatureSpawnEvent.SpawnReason.CUSTOM);
        mannequin = spawnMannequin(at);
        syncEquippedArmor();
        mode = Mode.FOLLOW;
        starterInventory();
        remember(name() + " joined " + owner.getName() + " as their companion.");
        save();
        speak("I'm here. What are we doing first?");
        return bot;
    }

    public void restore() {
        if (ownerId == null) return;
        YamlConfiguration stored = YamlConfiguration.loadConfiguration(dataFile);
        String entityId = stored.getString("entity-uuid");
        if (entityId != null) {
            try {
                Entity entity = Bukkit.getEntity(UUID.fromString(entityId));
                if (entity instanceof Zombie zombie && entity.getPersistentDataContainer().has(botKey)) bot = zombie;
            } catch (IllegalArgumentException ignored) {}
        }
        String visualId = stored.getString("visual-uuid");
        if (visualId != null) {
            try {
                Entity entity = Bukkit.getEntity(UUID.fromString(visualId));
                if (entity instanceof Mannequin found && entity.getPersistentDataContainer().has(visualKey)) mannequin = found;
            } catch (IllegalArgumentException ignored) {}
        }
        if (bot == null) {
            Player owner = owner();
            if (respawnPending) attemptPendingRespawn();
            else if (owner != null) restoreMissingBody(owner);
        } else {
            respawnPending = false;
            configure(bot);
            if (mannequin != null && mannequin.isValid()) configureMannequin(mannequin);
            else mannequin = spawnMannequin(bot.getLocation());
            syncEquippedArmor();
        }
    }

    private void restoreMissingBody(Player owner) {
        Location restoredAt = owner.getLocation();
        if ((mode == Mode.BUILD || (mode == Mode.GATHER && resumeBuildAfterGather)) && !buildQueue.isEmpty()) {
            restoredAt = buildQueue.peekFirst().block().getLocation().add(0.5, 1, 0.5);
        } else if (mode == Mode.ROAD && !roadQueue.isEmpty()) restoredAt = roadQueue.peekFirst().getLocation().add(0.5, 1, 0.5);
        else if (mode == Mode.STRIP_MINE && stripCursor != null && stripCursor.getWorld() != null) restoredAt = stripCursor.clone().add(0.5, 0, 0.5);
        else if (mode == Mode.NAVIGATE && navigationTarget != null && navigationTarget.getWorld() != null) restoredAt = navigationTarget.clone();
        Location safe = findSafeDestination(restoredAt, 8);
        if (safe == null) safe = safeNear(owner.getLocation());
        bot = safe.getWorld().spawn(safe, Zombie.class, this::configure, CreatureSpawnEvent.SpawnReason.CUSTOM);
        mannequin = spawnMannequin(safe);
        syncEquippedArmor();
        save();
    }

}
