package dev.kirby.aiplayer;

import com.destroystokyo.paper.SkinParts;
import com.destroystokyo.paper.entity.Pathfinder;
import io.papermc.paper.datacomponent.item.ResolvableProfile;
import io.papermc.paper.entity.LookAnchor;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Deque;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import org.bukkit.Axis;
import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.FluidCollisionMode;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.StructureType;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Chest;
import org.bukkit.block.TileState;
import org.bukkit.block.data.Ageable;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Openable;
import org.bukkit.block.data.Orientable;
import org.bukkit.block.data.type.Door;
import org.bukkit.block.data.type.EndPortalFrame;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.EnderCrystal;
import org.bukkit.entity.EnderSignal;
import org.bukkit.entity.Enemy;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mannequin;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.entity.Pose;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Tameable;
import org.bukkit.entity.Zombie;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityCombustEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityTargetLivingEntityEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public final class CompanionManager implements Listener {
    /** Current work assignment. */
    public enum Mode { FOLLOW, STAY, NAVIGATE, GUARD, EXPLORE, GATHER, SCAVENGE, CRAFT, SMELT, LIGHT_AREA, FARM, UTILITY, BUILD, ROAD, STRIP_MINE, SURVIVE, HUSBANDRY, HUNT, RAID, HUNGER_GAMES }

    /** High-level survival objective chosen by a player. */
    private enum LongTermGoal { NONE, SURVIVE, PREPARE_GEAR, PREPARE_MINING, BEAT_GAME }

    /** Player-visible state of an active survival plan. */
    private enum GoalState { INACTIVE, ACTIVE, PAUSED, BLOCKED, COMPLETE }

    /** Executable survival milestones. */
    private enum GoalStage { NONE, ASSESS, FOUNDATIONS, STONE_TOOLS, IRON_PICKAXE, DIAMONDS, DIAMOND_PICKAXE, OBSIDIAN, NETHER_PORTAL, BLAZE_RODS, ENDER_PEARLS, EYES_OF_ENDER, END_PREPARATION, STRONGHOLD, END_CRYSTALS, DRAGON, COMPLETE }

    private enum MinePhase { DESCEND, MAIN, BRANCH_OUT, BRANCH_RETURN }
    private enum ToolPlanStage { NONE, GATHER_WOOD, GATHER_STONE, GATHER_IRON, GATHER_FURNACE_STONE, GATHER_FUEL, SMELT_IRON, GATHER_DIAMOND }
    private enum SocialTopic { SAFETY, CONSTRUCTION, RESOURCES, EQUIPMENT, SETTLEMENT, WELLBEING, DISCOVERY, PLANS, HUMOR }
    private record BuildStep(Block block, int attempts) {}

    /** Terrain change requested to turn a placement surface into a foundation. */
    private record SitePrepStep(Block block, PrepAction action, int attempts) {}

    private record DoorPlan(Block lower, BlockFace facing, Door.Hinge hinge) {}

    /** Dependency-stack entry. */
    private record PlannedTask(TaskKind kind, String target, int requiredAmount, String label, int attempts) {}

    private record RememberedPlace(Location location, int confidence, long lastSeenTick, String note) {}
    private static final List<String> BUILD_DESIGNS = List.of("shelter", "wall", "bridge", "tower", "platform", "foundation", "enclosure", "staircase", "castle", "cabin", "lodge", "tavern", "market_booth", "barn", "gatehouse", "lighthouse", "dock", "well", "chapel", "warehouse", "forge", "manor", "library", "town_hall", "barracks", "windmill", "fishing_hut", "gazebo", "monument", "arena");
    private final AIPlayerPlugin plugin;
    private final NamespacedKey botKey, visualKey;
    private final File dataFile;
    private final String id;
    private String companionName;
    private final List<ItemStack> inventory = new ArrayList<>();
    private final Deque<String> memory = new ArrayDeque<>();
    private final Deque<Location> failedRouteWaypoints = new ArrayDeque<>();
    private final Deque<Location> mineReturnTrail = new ArrayDeque<>();
    private final Random random = new Random();
    private Zombie bot; private Mannequin mannequin; private Mode mode = Mode.FOLLOW;
    private UUID ownerId;
    private Material gatherTarget, buildMaterial;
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
    private final Deque<BuildStep> buildQueue = new ArrayDeque<>(); private final Deque<SitePrepStep> sitePreparationQueue = new ArrayDeque<>(); private final List<DoorPlan> plannedBuildDoors = new ArrayList<>(); private final Set<Material> unavailableBuildMaterials = EnumSet.noneOf(Material.class);
    private String buildDesign = "";
    private int buildPlaced, buildWidth, buildLength, buildHeight, buildBaseY;
    private int buildAccessSteps;
    private int buildResupplyEmptyScans;
    private Location activeBuildShelter; private UUID activeResidenceId;
    private Location activeBuildRoadAnchor;
    private final Map<String, Location> buildWorkPositions = new HashMap<>(); private final List<Location> buildAccessLandings = new ArrayList<>();
    private Location lastMovementCheck;
    private int stuckTicks;
    private long nextActionTick, nextScavengeScanTick, nextGatherScanTick;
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
    private boolean gatherContinuous, resumeBuildAfterGather;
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
    private Material utilityMaterial; private Location utilityAnchor; private String utilityLabel = "";
    private ItemStack equippedHelmet, equippedChestplate, equippedLeggings, equippedBoots;
    private long nextArmorCheckTick;
    private EntityType husbandryType;
    private Material breedingFood;
    private EntityType huntType;
    private UUID huntTargetId; private int huntRemaining; private long nextHuntScanTick;
    private int huntEmptyScans;
    private boolean resumeSurviveAfterGather;
    private boolean resumeSurviveAfterHunt;
    private long nextSurvivalHuntTick;
    private UUID raidPlayerId;
    private String raidCompanionId = "", raidTargetName = "";
    private long hungerGamesCombatTick;
    private Location hungerGamesCenter;
    private Block hungerGamesResourceBlock;
    private long nextHungerGamesResourceScan;
    private int hungerGamesHarvested;
    private boolean hungerGamesSeekCornucopia;
    private final List<ItemStack> hungerGamesSavedInventory = new ArrayList<>();
    private ItemStack hungerGamesSavedHelmet, hungerGamesSavedChestplate, hungerGamesSavedLeggings,
            hungerGamesSavedBoots;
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
    private final Deque<Block> roadQueue = new ArrayDeque<>(); private int roadChanged;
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
    private int hostileKills, animalKills, deaths;
    private int blocksHarvested;
    private int blocksPlacedLifetime;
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

    /** Focused action at the top of a dependency stack. */
    private enum TaskKind { RESOURCE, MINE, HOSTILE, ANIMAL_HUNT }

    private enum PrepAction { CLEAR, FILL }
    private record CraftPlan(Material output, int amount, List<CraftIngredient> ingredients) {}
    private record SmeltPlan(Material input, Material output) {}

    private enum ArmorSlot {
        HELMET, CHESTPLATE, LEGGINGS, BOOTS
    }

    /**
     * Holder for the companion's viewable inventory, tied to this companion and the viewing player.
     */
    private final class CompanionInventoryHolder implements InventoryHolder {
        private final List<ItemStack> overflow = new ArrayList<>();
        private final String companionId = CompanionManager.this.id;
        private final UUID viewerId;
        private Inventory view;

        private CompanionInventoryHolder(UUID viewerId) {
            this.viewerId = viewerId;
        }

        @Override
        public Inventory getInventory() {
            return view;
        }
    }

    private record CraftIngredient(String key, int amount) {}
    private record RoutePlan(Location waypoint, Pathfinder.PathResult path) {}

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
            plugin.performanceStats.recordBehavior(System.nanoTime() - started);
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

    public boolean runtimeSelfTest(World world) {
        Zombie previousBot = bot;
        Mannequin previousMannequin = mannequin;
        ItemStack previousHelmet = equippedHelmet, previousChestplate = equippedChestplate;
        ItemStack previousLeggings = equippedLeggings, previousBoots = equippedBoots;
        Material previousHeldMaterial = heldMaterial;
        ItemStack previousHeldItemSnapshot = copyOrNull(heldItemSnapshot);
        boolean previousEquipmentDirty = equipmentDirty;
        List<ItemStack> previousInventory = inventory.stream().map(ItemStack::clone).toList();
        Deque<BuildStep> previousBuildQueue = new ArrayDeque<>(buildQueue);
        Deque<SitePrepStep> previousSitePreparation = new ArrayDeque<>(sitePreparationQueue);
        Set<Material> previousUnavailableMaterials = EnumSet.noneOf(Material.class);
        previousUnavailableMaterials.addAll(unavailableBuildMaterials);
        int previousBuildResupplyEmptyScans = buildResupplyEmptyScans;
        List<DoorPlan> previousDoorPlans = new ArrayList<>(plannedBuildDoors);
        Deque<Block> previousRoadQueue = new ArrayDeque<>(roadQueue);
        int previousRoadChanged = roadChanged;
        Map<String, Location> previousWorkPositions = new HashMap<>(buildWorkPositions);
        List<Location> previousAccessLandings = new ArrayList<>(buildAccessLandings);
        int previousAccessSteps = buildAccessSteps;
        Material previousBuildMaterial = buildMaterial;
        String previousBuildDesign = buildDesign;
        int previousBuildPlaced = buildPlaced, previousBuildWidth = buildWidth;
        int previousBuildLength = buildLength, previousBuildHeight = buildHeight;
        int previousBuildBaseY = buildBaseY;
        Location previousBuildShelter = activeBuildShelter == null ? null
                : activeBuildShelter.clone();
        UUID previousResidenceId = activeResidenceId;
        boolean previousNightActive = nightResponseActive, previousNightDefending = nightDefending;
        Location previousNightShelter = nightShelter == null ? null : nightShelter.clone();
        Zombie probe = null;
        Mannequin visualProbe = null;
        try {
            probe = world.spawn(safeNear(world.getSpawnLocation()), Zombie.class,
                    this::configure, CreatureSpawnEvent.SpawnReason.CUSTOM);
            visualProbe = world.spawn(safeNear(world.getSpawnLocation()), Mannequin.class,
                    this::configureMannequin, CreatureSpawnEvent.SpawnReason.CUSTOM);
            probe.setFireTicks(80);
            probe.setVisualFire(true);
            configure(probe);
            bot = probe;
            mannequin = visualProbe;
            equippedHelmet = null;
            equippedChestplate = null;
            equippedLeggings = null;
            equippedBoots = null;
            syncEquippedArmor();
            buildQueue.clear();
            buildWorkPositions.clear();
            buildAccessLandings.clear();
            buildAccessSteps = 0;
            Location accessProbe = safeNear(world.getSpawnLocation());
            queueBuildAccessStairs(accessProbe.getBlockX(), accessProbe.getBlockY(),
                    accessProbe.getBlockZ(), 1, 0, 0, 1, 3, 9, 5);
            boolean accessPlannerValid = buildQueue.size() == 40
                    && buildWorkPositions.size() == 40 && buildAccessLandings.size() == 8
                    && buildAccessSteps == 40;
            plannedBuildDoors.clear();
            planBlueprintDoors("cabin", accessProbe.getBlockX(), accessProbe.getBlockY(),
                    accessProbe.getBlockZ(), 1, 0, 0, 1);
            boolean doorPlannerValid = plannedBuildDoors.size() == 1;
            plannedBuildDoors.clear();
            planBlueprintDoors("barn", accessProbe.getBlockX(), accessProbe.getBlockY(),
                    accessProbe.getBlockZ(), 1, 0, 0, 1);
            doorPlannerValid &= plannedBuildDoors.size() == 2
                    && plannedBuildDoors.get(0).hinge() != plannedBuildDoors.get(1).hinge();
            buildMaterial = Material.OAK_PLANKS;
            buildDesign = "staircase";
            buildWidth = 3;
            buildLength = 9;
            buildHeight = 5;
            buildBaseY = accessProbe.getBlockY();
            sitePreparationQueue.clear();
            sitePreparationQueue.add(new SitePrepStep(accessProbe.getBlock().getRelative(0, -1, 0),
                    PrepAction.FILL, 2));
            unavailableBuildMaterials.clear();
            unavailableBuildMaterials.add(Material.SPRUCE_PLANKS);
            buildResupplyEmptyScans = 3;
            YamlConfiguration persistenceProbe = new YamlConfiguration();
            saveBuildState(persistenceProbe);
            int persistedSteps = buildQueue.size();
            int persistedPreparation = sitePreparationQueue.size();
            buildQueue.clear();
            sitePreparationQueue.clear();
            unavailableBuildMaterials.clear();
            buildWorkPositions.clear();
            buildAccessLandings.clear();
            buildResupplyEmptyScans = 0;
            boolean buildPersistenceValid = loadBuildState(persistenceProbe)
                    && buildQueue.size() == persistedSteps
                    && sitePreparationQueue.size() == persistedPreparation
                    && unavailableBuildMaterials.contains(Material.SPRUCE_PLANKS)
                    && buildResupplyEmptyScans == 3;
            roadQueue.clear();
            roadQueue.add(accessProbe.getBlock().getRelative(1, -1, 0));
            roadChanged = 3;
            YamlConfiguration roadProbe = new YamlConfiguration();
            saveRoadState(roadProbe);
            roadQueue.clear();
            roadChanged = 0;
            boolean roadPersistenceValid = loadRoadState(roadProbe)
                    && roadQueue.size() == 1 && roadChanged == 3;
            beginNightResponse(null, true);
            boolean nightResponseValid = nightResponseActive && nightDefending
                    && nightShelter == null;
            boolean residenceDesignValid = normalizeDesign("lodge").equals("lodge")
                    && defaultBuildWidth("lodge") == 9 && defaultBuildLength("lodge") == 11
                    && defaultBuildHeight("lodge") == 5
                    && normalizeDesign("blacksmith shop").equals("forge")
                    && normalizeDesign("town hall").equals("town_hall")
                    && normalizeDesign("fishing hut").equals("fishing_hut")
                    && BUILD_DESIGNS.containsAll(List.of("manor", "library", "barracks",
                            "windmill", "gazebo", "monument", "arena"));
            boolean toolReasoningValid = requiredPickaxeTier(Material.STONE) == 1
                    && requiredPickaxeTier(Material.IRON_ORE) == 2
                    && requiredPickaxeTier(Material.DIAMOND_ORE) == 3
                    && requiredPickaxeTier(Material.OBSIDIAN) == 4
                    && requiredPickaxeTier(Material.NETHER_GOLD_ORE) == 1
                    && toolTier(Material.NETHERITE_PICKAXE) > toolTier(Material.DIAMOND_PICKAXE);
            ItemStack freshIronPickaxe = new ItemStack(Material.IRON_PICKAXE);
            ItemStack wornIronPickaxe = freshIronPickaxe.clone();
            var wornPickaxeMeta = (Damageable) wornIronPickaxe.getItemMeta();
            wornPickaxeMeta.setDamage(Material.IRON_PICKAXE.getMaxDurability() / 2);
            wornIronPickaxe.setItemMeta(wornPickaxeMeta);
            toolReasoningValid &= toolScore(new ItemStack(Material.DIAMOND_PICKAXE))
                    > toolScore(freshIronPickaxe)
                    && toolScore(freshIronPickaxe) > toolScore(wornIronPickaxe)
                    && armorScore(new ItemStack(Material.DIAMOND_CHESTPLATE))
                    > armorScore(new ItemStack(Material.IRON_CHESTPLATE));
            inventory.clear();
            add(Material.RAW_IRON, 3);
            add(Material.COAL, 1);
            SmeltPlan smeltProbe = resolveSmeltPlan("smelt iron");
            boolean furnaceReasoningValid = smeltProbe != null
                    && smeltProbe.input() == Material.RAW_IRON
                    && smeltProbe.output() == Material.IRON_INGOT
                    && fuelCapacity() == 8;
            inventory.clear();
            add(Material.OAK_LOG, 1);
            furnaceReasoningValid &= fuelCapacityAfterReserving(Material.OAK_LOG, 1) == 0;
            inventory.clear();
            add(Material.BLAZE_ROD, 1);
            furnaceReasoningValid &= fuelCapacity() == 0;
            boolean combatEquipmentValid = weaponAttackDamage(Material.AIR) == 1.0
                    && weaponAttackDamage(Material.IRON_SWORD) == 6.0
                    && weaponAttackDamage(Material.NETHERITE_SWORD) == 8.0;
            inventory.clear();
            add(Material.IRON_PICKAXE, 1);
            boolean leanProgressionValid = progressionIronIngotsNeeded() == 0
                    && equippedHelmet == null && equippedChestplate == null
                    && equippedLeggings == null && equippedBoots == null;
            inventory.clear();
            leanProgressionValid &= progressionIronIngotsNeeded() == 3;
            CraftPlan powderPlan = craftPlan(Material.BLAZE_POWDER);
            CraftPlan eyePlan = craftPlan(Material.ENDER_EYE);
            boolean cognitivePlannerValid = curiosity >= 35 && curiosity <= 85
                    && caution >= 35 && caution <= 85 && sociability >= 35 && sociability <= 85
                    && powderPlan != null && powderPlan.amount() == 2
                    && eyePlan != null && eyePlan.ingredients().stream()
                    .anyMatch(i -> i.key().equals("ENDER_PEARL"))
                    && craftPlan(Material.FLINT_AND_STEEL) != null
                    && safeGatherMaterial(Material.OBSIDIAN)
                    && GoalStage.valueOf("END_CRYSTALS") == GoalStage.END_CRYSTALS
                    && new PlannedTask(TaskKind.RESOURCE, "WOOD", 32, "self test", 0)
                    .requiredAmount() == 32;
            return probe.getPersistentDataContainer().has(botKey)
                    && probe.isInvisible()
                    && probe.getFireTicks() <= 0
                    && !probe.isVisualFire()
                    && visualProbe.getPersistentDataContainer().has(visualKey)
                    && visualProbe.getDescription() == null
                    && visualProbe.getEquipment() != null
                    && !visualProbe.isImmovable()
                    && probe.getAttribute(Attribute.MAX_HEALTH) != null
                    && probe.getPathfinder() != null
                    && accessPlannerValid
                    && doorPlannerValid
                    && buildPersistenceValid
                    && roadPersistenceValid
                    && nightResponseValid
                    && residenceDesignValid
                    && toolReasoningValid
                    && furnaceReasoningValid
                    && combatEquipmentValid
                    && leanProgressionValid
                    && cognitivePlannerValid;
        } finally {
            bot = previousBot;
            mannequin = previousMannequin;
            equippedHelmet = previousHelmet;
            equippedChestplate = previousChestplate;
            equippedLeggings = previousLeggings;
            equippedBoots = previousBoots;
            heldMaterial = previousHeldMaterial;
            heldItemSnapshot = previousHeldItemSnapshot;
            inventory.clear();
            previousInventory.forEach(this::addStack);
            equipmentDirty = previousEquipmentDirty;
            buildQueue.clear();
            buildQueue.addAll(previousBuildQueue);
            sitePreparationQueue.clear();
            sitePreparationQueue.addAll(previousSitePreparation);
            unavailableBuildMaterials.clear();
            unavailableBuildMaterials.addAll(previousUnavailableMaterials);
            buildResupplyEmptyScans = previousBuildResupplyEmptyScans;
            plannedBuildDoors.clear();
            plannedBuildDoors.addAll(previousDoorPlans);
            roadQueue.clear();
            roadQueue.addAll(previousRoadQueue);
            roadChanged = previousRoadChanged;
            buildWorkPositions.clear();
            buildWorkPositions.putAll(previousWorkPositions);
            buildAccessLandings.clear();
            buildAccessLandings.addAll(previousAccessLandings);
            buildAccessSteps = previousAccessSteps;
            buildMaterial = previousBuildMaterial;
            buildDesign = previousBuildDesign;
            buildPlaced = previousBuildPlaced;
            buildWidth = previousBuildWidth;
            buildLength = previousBuildLength;
            buildHeight = previousBuildHeight;
            buildBaseY = previousBuildBaseY;
            activeBuildShelter = previousBuildShelter;
            activeResidenceId = previousResidenceId;
            nightResponseActive = previousNightActive;
            nightDefending = previousNightDefending;
            nightShelter = previousNightShelter;
            if (probe != null) probe.remove();
            if (visualProbe != null) visualProbe.remove();
        }
    }

    private void configure(Zombie zombie) {
        zombie.getPersistentDataContainer().set(botKey, PersistentDataType.BYTE, (byte) 1);
        zombie.customName(null);
        zombie.setCustomNameVisible(false);
        zombie.setAdult();
        zombie.setShouldBurnInDay(false);
        zombie.setFireTicks(0);
        zombie.setVisualFire(false);
        zombie.setSilent(true);
        zombie.setInvisible(true);
        zombie.setAI(true);
        zombie.setInvulnerable(false);
        zombie.setPersistent(true);
        zombie.setRemoveWhenFarAway(false);
        zombie.setCanPickupItems(false);
        zombie.setLootTable(null);
        zombie.getPathfinder().setCanOpenDoors(true);
        zombie.getPathfinder().setCanPassDoors(true);
        zombie.getPathfinder().setCanFloat(true);
        setAttribute(zombie, Attribute.MAX_HEALTH, plugin.getConfig().getDouble("companion.max-health", 20.0));
        setAttribute(zombie, Attribute.MOVEMENT_SPEED, plugin.getConfig().getDouble("companion.movement-speed", 0.31));
        setAttribute(zombie, Attribute.ATTACK_DAMAGE, weaponAttackDamage(bestOwnedWeapon()));
        setAttribute(zombie, Attribute.FOLLOW_RANGE,
                Math.max(48.0, plugin.getConfig().getDouble("companion.pathfinding-range", 96.0)));
        zombie.setHealth(Math.min(zombie.getMaxHealth(), Math.max(1.0, zombie.getHealth())));
        clearEquipment(zombie.getEquipment());
    }

    private Mannequin spawnMannequin(Location at) {
        return at.getWorld().spawn(at, Mannequin.class, this::configureMannequin,
                CreatureSpawnEvent.SpawnReason.CUSTOM);
    }

    private void configureMannequin(Mannequin visual) {
        visual.getPersistentDataContainer().set(visualKey, PersistentDataType.BYTE, (byte) 1);
        visual.customName(Component.text(name(), NamedTextColor.AQUA));
        visual.setCustomNameVisible(true);
        visual.setDescription(null);
        visual.setImmovable(false);
        visual.setInvulnerable(false);
        visual.setSilent(true);
        visual.setPersistent(true);
        visual.setRemoveWhenFarAway(false);
        visual.setGravity(false);
        visual.setCollidable(false);
        visual.setCanPickupItems(false);
        String profileName = plugin.getConfig()
                .getString("companions.skins." + name(), "").trim();
        ResolvableProfile profile = ResolvableProfile.resolvableProfile()
                .uuid(UUID.nameUUIDFromBytes(("NovaAI:" + id)
                        .getBytes(StandardCharsets.UTF_8)))
                .name(profileName.matches("[A-Za-z0-9_]{2,16}") ? profileName : name())
                .build();
        visual.setProfile(profile);
        visual.setSkinParts(SkinParts.allParts());
        equip(visual.getEquipment());
    }

    private void clearEquipment(EntityEquipment equipment) {
        equipment.clear();
        equipment.setHelmetDropChance(0.0f);
        equipment.setChestplateDropChance(0.0f);
        equipment.setLeggingsDropChance(0.0f);
        equipment.setBootsDropChance(0.0f);
        equipment.setItemInMainHandDropChance(0.0f);
        equipment.setItemInOffHandDropChance(0.0f);
    }

    private void equip(EntityEquipment equipment) {
        equipment.setHelmet(copyOrNull(equippedHelmet));
        equipment.setChestplate(equippedChestplate == null
                ? dyed(Material.LEATHER_CHESTPLATE, Color.fromRGB(29, 110, 151))
                : equippedChestplate.clone());
        equipment.setLeggings(equippedLeggings == null
                ? dyed(Material.LEATHER_LEGGINGS, Color.fromRGB(24, 42, 67))
                : equippedLeggings.clone());
        equipment.setBoots(equippedBoots == null
                ? dyed(Material.LEATHER_BOOTS, Color.fromRGB(33, 36, 43))
                : equippedBoots.clone());
        ItemStack weapon = heldItemSnapshot != null ? heldItemSnapshot : bestOwnedWeaponStack();
        // Equip a single copy of the selected item; the stored stack stays intact.
        equipment.setItemInMainHand(weapon == null ? null : singleCopy(weapon));
        ItemStack shield = bestOwnedStack(Material.SHIELD);
        equipment.setItemInOffHand(shield == null ? null : singleCopy(shield));
    }

    private ItemStack copyOrNull(ItemStack stack) {
        return stack == null ? null : stack.clone();
    }

    private ItemStack dyed(Material material, Color color) {
        ItemStack stack = new ItemStack(material);
        var meta = (LeatherArmorMeta) stack.getItemMeta();
        meta.setColor(color);
        meta.setUnbreakable(true);
        stack.setItemMeta(meta);
        return stack;
    }

    public void dismiss(boolean announce) {
        if (inventoryViewerId != null) {
            Player viewer = Bukkit.getPlayer(inventoryViewerId);
            if (viewer != null && viewer.isOnline()) viewer.closeInventory();
            inventoryViewerId = null;
        }
        respawnPending = false;
        if (bot != null && bot.isValid()) bot.remove();
        if (mannequin != null && mannequin.isValid()) mannequin.remove();
        bot = null;
        mannequin = null;
        if (announce) {
            ownerId = null;
            broadcast(Component.text(name() + " left the world.", NamedTextColor.GRAY));
        }
        save();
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

    // Sheltered means well below the surface, or a roof overhead plus walls on at least three sides.
    private boolean underCover() {
        if (bot == null || !bot.isValid()) {
            return false;
        }
        Block feet = bot.getLocation().getBlock();
        if (bot.getLocation().getY() < bot.getWorld().getHighestBlockYAt(bot.getLocation()) - 2) {
            return true;
        }
        boolean roof = false;
        for (int up = 2; up <= 8; up++) {
            if (!feet.getRelative(0, up, 0).isPassable()) {
                roof = true;
                break;
            }
        }
        if (!roof) {
            return false;
        }
        int walls = 0;
        for (int[] direction : List.of(new int[]{1, 0}, new int[]{-1, 0}, new int[]{0, 1}, new int[]{0, -1})) {
            boolean wall = false;
            for (int distance = 1; distance <= 8; distance++) {
                Block probe = feet.getRelative(direction[0] * distance, 0, direction[1] * distance);
                if (!probe.isPassable() || !probe.getRelative(0, 1, 0).isPassable()) {
                    wall = true;
                    break;
                }
            }
            if (wall) {
                walls++;
            }
        }
        return walls >= 3;
    }

    public boolean beginHusbandry(String request) {
        String value = request == null ? "animals" : request.toLowerCase(Locale.ROOT);
        if (value.contains("cow")) {
            husbandryType = EntityType.COW;
            breedingFood = Material.WHEAT;
        } else if (value.contains("sheep")) {
            husbandryType = EntityType.SHEEP;
            breedingFood = Material.WHEAT;
        } else if (value.contains("pig")) {
            husbandryType = EntityType.PIG;
            breedingFood = Material.CARROT;
        } else if (value.contains("chicken")) {
            husbandryType = EntityType.CHICKEN;
            breedingFood = Material.WHEAT_SEEDS;
        } else if (value.contains("rabbit")) {
            husbandryType = EntityType.RABBIT;
            breedingFood = Material.CARROT;
        } else {
            husbandryType = null;
            breedingFood = Material.WHEAT;
        }
        setModePreservingTask(Mode.HUSBANDRY);
        speak("I'll find feed, then feed and breed the nearby "
                + (husbandryType == null ? "animals" : husbandryType.key().value()) + ".");
        return true;
    }

    public boolean beginAnimalHunt(String request) {
        if (bot == null || !bot.isValid()) {
            return false;
        }
        EntityType requested = huntAnimalType(request);
        String normalized = request == null ? "animals" : request.toLowerCase(Locale.ROOT);
        if (requested == null && !List.of("animal", "animals", "livestock", "food", "meat").stream().anyMatch(normalized::contains)) {
            return false;
        }
        setMode(Mode.HUNT);
        huntType = requested;
        huntRemaining = Math.max(1, plugin.getConfig().getInt("actions.hunt-kill-goal", 6));
        huntEmptyScans = 0;
        nextHuntScanTick = 0L;
        speak("I'll hunt " + (huntType == null ? "suitable animals" : huntType.key().value())
                + ", leave breeding stock behind, and avoid babies, pets, named animals, and leashed livestock.");
        save();
        return true;
    }

    private EntityType huntAnimalType(String request) {
        String value = request == null ? "" : request.toLowerCase(Locale.ROOT);
        if (value.contains("cow") || value.contains("cattle")) {
            return EntityType.COW;
        }
        if (value.contains("pig")) {
            return EntityType.PIG;
        }
        if (value.contains("sheep") || value.contains("mutton")) {
            return EntityType.SHEEP;
        }
        if (value.contains("chicken")) {
            return EntityType.CHICKEN;
        }
        if (value.contains("rabbit")) {
            return EntityType.RABBIT;
        }
        if (value.contains("goat")) {
            return EntityType.GOAT;
        }
        return null;
    }

    public boolean beginCraft(String request) {
        if (!plugin.getConfig().getBoolean("actions.allow-crafting", true)) {
            return false;
        }
        Material resolved = resolveCraftTarget(request);
        if (resolved == null || craftPlan(resolved) == null) {
            return false;
        }
        setMode(Mode.CRAFT);
        craftTarget = resolved;
        craftingTable = null;
        speakAction("I'll use a crafting table to make " + pretty(resolved) + ".");
        return true;
    }

    public boolean beginSmelt(String request) {
        if (!plugin.getConfig().getBoolean("actions.allow-crafting", true) || bot == null || !bot.isValid()) {
            return false;
        }
        SmeltPlan plan = resolveSmeltPlan(request);
        if (plan == null || count(plan.input()) <= 0) {
            return false;
        }
        boolean resumeSurvival = mode == Mode.SURVIVE;
        setMode(Mode.SMELT);
        resumeSurviveAfterSmelt = resumeSurvival;
        smeltInput = plan.input();
        smeltOutput = plan.output();
        furnaceBlock = null;
        speakAction("I'll use a furnace to turn " + pretty(smeltInput) + " into " + pretty(smeltOutput) + ".");
        return true;
    }

    private SmeltPlan resolveSmeltPlan(String request) {
        String value = request == null ? "" : request.toLowerCase(Locale.ROOT).replace('_', ' ');
        if (value.contains("iron")) {
            return availableSmelt(Material.IRON_INGOT, Material.RAW_IRON, Material.IRON_ORE, Material.DEEPSLATE_IRON_ORE);
        }
        if (value.contains("gold")) {
            return availableSmelt(Material.GOLD_INGOT, Material.RAW_GOLD, Material.GOLD_ORE, Material.DEEPSLATE_GOLD_ORE, Material.NETHER_GOLD_ORE);
        }
        if (value.contains("copper")) {
            return availableSmelt(Material.COPPER_INGOT, Material.RAW_COPPER, Material.COPPER_ORE, Material.DEEPSLATE_COPPER_ORE);
        }
        if (value.contains("sand") || value.contains("glass")) {
            return count(Material.SAND) > 0 ? new SmeltPlan(Material.SAND, Material.GLASS)
                    : count(Material.RED_SAND) > 0 ? new SmeltPlan(Material.RED_SAND, Material.GLASS) : null;
        }
        if (value.contains("cobble") || value.matches(".*\\bstone\\b.*")) {
            return count(Material.COBBLESTONE) > 0 ? new SmeltPlan(Material.COBBLESTONE, Material.STONE) : null;
        }
        if (value.contains("charcoal") || value.contains("log") || value.contains("wood")) {
            ItemStack log = inventory.stream().filter(stack -> isWoodSource(stack.getType())).findFirst().orElse(null);
            return log == null ? null : new SmeltPlan(log.getType(), Material.CHARCOAL);
        }
        if (value.contains("potato")) {
            return count(Material.POTATO) > 0 ? new SmeltPlan(Material.POTATO, Material.BAKED_POTATO) : null;
        }
        if (containsAny(value, "food", "meat", "cook", "beef", "pork", "chicken", "mutton", "rabbit", "cod", "salmon")) {
            for (SmeltPlan plan : List.of(
                    new SmeltPlan(Material.BEEF, Material.COOKED_BEEF),
                    new SmeltPlan(Material.PORKCHOP, Material.COOKED_PORKCHOP),
                    new SmeltPlan(Material.CHICKEN, Material.COOKED_CHICKEN),
                    new SmeltPlan(Material.MUTTON, Material.COOKED_MUTTON),
                    new SmeltPlan(Material.RABBIT, Material.COOKED_RABBIT),
                    new SmeltPlan(Material.COD, Material.COOKED_COD),
                    new SmeltPlan(Material.SALMON, Material.COOKED_SALMON))) {
                if ((value.contains(plan.input().name().toLowerCase(Locale.ROOT)) || value.contains("food")
                        || value.contains("meat") || value.equals("cook")) && count(plan.input()) > 0) {
                    return plan;
                }
            }
        }
        return null;
    }

    private boolean containsAny(String text, String... words) {
        for (String word : words) {
            if (text.contains(word)) {
                return true;
            }
        }
        return false;
    }

    private SmeltPlan availableSmelt(Material output, Material... inputs) {
        for (Material input : inputs) {
            if (count(input) > 0) {
                return new SmeltPlan(input, output);
            }
        }
        return null;
    }

    private Block nearestFurnace(int radius) {
        Block origin = bot.getLocation().getBlock();
        Block best = null;
        double bestDistance = Double.MAX_VALUE;
        for (int x = -radius; x <= radius; x++) {
            for (int y = -4; y <= 4; y++) {
                for (int z = -radius; z <= radius; z++) {
                    Block candidate = origin.getRelative(x, y, z);
                    if (candidate.getType() != Material.FURNACE
                            && candidate.getType() != Material.BLAST_FURNACE
                            && candidate.getType() != Material.SMOKER) {
                        continue;
                    }
                    double distance = candidate.getLocation().distanceSquared(bot.getLocation());
                    if (distance < bestDistance) {
                        bestDistance = distance;
                        best = candidate;
                    }
                }
            }
        }
        return best;
    }

    private int fuelCapacity() {
        return (count(Material.COAL) + count(Material.CHARCOAL)) * 8 + woodCount() + totalPlanks();
    }

    private int fuelCapacityAfterReserving(Material input, int reserved) {
        int capacity = (count(Material.COAL) + count(Material.CHARCOAL)) * 8;
        int reserveRemaining = reserved;
        for (ItemStack stack : inventory) {
            if (!isWoodSource(stack.getType()) && !stack.getType().name().endsWith("_PLANKS")) {
                continue;
            }
            int available = stack.getAmount();
            if (stack.getType() == input && reserveRemaining > 0) {
                int heldBack = Math.min(available, reserveRemaining);
                available -= heldBack;
                reserveRemaining -= heldBack;
            }
            capacity += available;
        }
        return capacity;
    }

    private boolean consumeSmeltingFuel(int items) {
        return consumeSmeltingFuel(items, Material.AIR, 0);
    }

    private boolean consumeSmeltingFuel(int items, Material input, int reserved) {
        int remaining = items;
        for (Material fuel : List.of(Material.COAL, Material.CHARCOAL)) {
            int used = Math.min(count(fuel), (remaining + 7) / 8);
            if (used > 0) {
                remove(fuel, used);
                remaining -= used * 8;
            }
            if (remaining <= 0) {
                return true;
            }
        }

        int reserveRemaining = reserved;
        for (ItemStack stack : new ArrayList<>(inventory)) {
            if (!isWoodSource(stack.getType()) && !stack.getType().name().endsWith("_PLANKS")) {
                continue;
            }
            int available = stack.getAmount();
            if (stack.getType() == input && reserveRemaining > 0) {
                int heldBack = Math.min(available, reserveRemaining);
                available -= heldBack;
                reserveRemaining -= heldBack;
            }
            int used = Math.min(available, remaining);
            remove(stack.getType(), used);
            remaining -= used;
            if (remaining <= 0) {
                return true;
            }
        }
        return false;
    }

    private void smelt(Player owner) {
        if (smeltInput == null || smeltOutput == null || count(smeltInput) <= 0) {
            setMode(resumeSurviveAfterSmelt ? Mode.SURVIVE : Mode.FOLLOW);
            speakAction("The smelting input is no longer in my pack.");
            return;
        }
        if (furnaceBlock == null || !List.of(Material.FURNACE, Material.BLAST_FURNACE, Material.SMOKER)
                .contains(furnaceBlock.getType())) {
            furnaceBlock = nearestFurnace(24);
        }
        if (furnaceBlock == null) {
            if (count(Material.FURNACE) <= 0 && !performCraft(Material.FURNACE, false)) {
                setMode(resumeSurviveAfterSmelt ? Mode.SURVIVE : Mode.FOLLOW);
                speakAction("I need eight cobblestone to make a furnace first.");
                return;
            }
            placeUtilityBlock(Material.FURNACE);
            furnaceBlock = nearestFurnace(8);
            if (furnaceBlock == null) {
                return;
            }
        }

        Location work = blockWorkSpot(furnaceBlock);
        if (work == null) {
            work = furnaceBlock.getLocation().add(0.5, 1, 0.5);
        }
        if (bot.getLocation().distanceSquared(work) > 10) {
            smartMoveTo(work, 1.05);
            return;
        }
        if (Bukkit.getCurrentTick() < nextActionTick) {
            return;
        }
        // Shrink the batch until the remaining fuel can cover it without burning the input itself.
        int amount = Math.min(16, count(smeltInput));
        while (amount > 0 && fuelCapacityAfterReserving(smeltInput, amount) < amount) {
            amount--;
        }
        if (amount <= 0 || !consumeSmeltingFuel(amount, smeltInput, amount)) {
            setMode(resumeSurviveAfterSmelt ? Mode.SURVIVE : Mode.FOLLOW);
            speakAction("I reached the furnace, but I don't have enough coal, charcoal, or spare wood for fuel. "
                    + "I will not burn progression items such as blaze rods.");
            return;
        }
        Material input = smeltInput;
        Material output = smeltOutput;
        remove(input, amount);
        add(output, amount);
        swingMainHand();
        Location effects = furnaceBlock.getLocation().add(0.5, 1, 0.5);
        bot.getWorld().spawnParticle(Particle.SMOKE, effects, 18, 0.25, 0.25, 0.25, 0.03);
        bot.getWorld().playSound(effects, Sound.BLOCK_FURNACE_FIRE_CRACKLE, 0.75F, 1.0F);
        if (count(input) > 0 && fuelCapacityAfterReserving(input, Math.min(16, count(input))) > 0) {
            nextActionTick = Bukkit.getCurrentTick() + 60;
            speakAction("I smelted " + amount + " " + pretty(input)
                    + " and am continuing with the remaining batch.");
            save();
            return;
        }
        setMode(resumeSurviveAfterSmelt ? Mode.SURVIVE : Mode.FOLLOW);
        speakAction("Furnace work complete: I smelted " + amount + " " + pretty(input)
                + " into " + pretty(output) + ".");
    }

    public boolean equipBestArmor(boolean announce) {
        boolean changed = false;
        changed |= equipBestArmorSlot(ArmorSlot.HELMET);
        changed |= equipBestArmorSlot(ArmorSlot.CHESTPLATE);
        changed |= equipBestArmorSlot(ArmorSlot.LEGGINGS);
        changed |= equipBestArmorSlot(ArmorSlot.BOOTS);
        if (changed) {
            syncEquippedArmor();
            save();
            if (announce) {
                speakAction("I've equipped the strongest armor upgrades in my pack.");
            }
        } else if (announce) {
            speakAction("I'm already wearing the best armor currently in my pack.");
        }
        return changed;
    }

    public boolean repairEquipment() {
        for (int first = 0; first < inventory.size(); first++) {
            ItemStack left = inventory.get(first);
            if (left.getType().getMaxDurability() <= 0
                    || !(left.getItemMeta() instanceof Damageable leftDamage)
                    || leftDamage.getDamage() <= 0) {
                continue;
            }
            for (int second = first + 1; second < inventory.size(); second++) {
                ItemStack right = inventory.get(second);
                if (right.getType() != left.getType()
                        || !(right.getItemMeta() instanceof Damageable rightDamage)
                        || rightDamage.getDamage() <= 0) {
                    continue;
                }
                int maximum = left.getType().getMaxDurability();
                int remaining = (maximum - leftDamage.getDamage())
                        + (maximum - rightDamage.getDamage())
                        + Math.max(1, maximum / 20);
                ItemStack repaired = left.clone();
                repaired.setAmount(1);
                Damageable repairedMeta = (Damageable) repaired.getItemMeta();
                repairedMeta.setDamage(Math.max(0, maximum - Math.min(maximum, remaining)));
                repaired.setItemMeta(repairedMeta);
                inventory.remove(second);
                inventory.remove(first);
                addStack(repaired);
                swingMainHand();
                bot.getWorld().playSound(bot.getLocation(), Sound.BLOCK_ANVIL_USE, 0.55F, 1.25F);
                speakAction("I combined two worn " + pretty(left.getType()) + " items into one repaired tool.");
                save();
                return true;
            }
        }
        speakAction("I need two damaged items of the same type before I can combine their remaining durability.");
        return false;
    }

    public void organizeInventory() {
        inventory.sort(Comparator.<ItemStack>comparingInt(stack -> inventoryCategory(stack.getType()))
                .thenComparing(stack -> -toolTier(stack.getType()))
                .thenComparing(stack -> stack.getType().name()));
        speakAction("I organized my pack by equipment, food, resources, building blocks, and miscellaneous supplies.");
        save();
    }

    private int inventoryCategory(Material material) {
        String name = material.name();
        if (material.getMaxDurability() > 0 || armorSlot(material) != null) {
            return 0;
        }
        if (foodHealing(material) > 0) {
            return 1;
        }
        if (name.endsWith("_INGOT") || name.endsWith("_ORE") || name.startsWith("RAW_")
                || List.of(Material.COAL, Material.CHARCOAL, Material.DIAMOND, Material.EMERALD,
                Material.REDSTONE, Material.LAPIS_LAZULI).contains(material)) {
            return 2;
        }
        if (safeBuildingMaterial(material)) {
            return 3;
        }
        return 4;
    }

    public boolean beginRoadTo(Player requester) {
        if (bot == null || requester == null || requester.getWorld() != bot.getWorld()) {
            return false;
        }
        if (bot.getLocation().distanceSquared(requester.getLocation()) < 9) {
            speakAction("We're already too close together for a meaningful road segment.");
            return false;
        }
        double maximum = Math.max(24, plugin.getConfig().getDouble("actions.maximum-navigation-distance", 192));
        if (bot.getLocation().distanceSquared(requester.getLocation()) > maximum * maximum) {
            speakAction("You're too far away for one safe road job. Come within " + Math.round(maximum) + " blocks.");
            return false;
        }
        boolean started = beginCivilizationRoad(bot.getLocation(), requester.getLocation());
        if (started) {
            speakAction("I'll use my shovel to shape a walkable road from here to you.");
        } else {
            setMode(Mode.FOLLOW);
            speakAction("I couldn't find a suitable continuous dirt-like surface for a road between us.");
        }
        return started;
    }

    public boolean beginLighting(Player requester) {
        if (bot == null || requester == null || requester.getWorld() != bot.getWorld() || count(Material.TORCH) <= 0) {
            return false;
        }
        setMode(Mode.LIGHT_AREA);
        lightingCenter = requester.getLocation().clone();
        lightingRemaining = Math.min(count(Material.TORCH), 12);
        lightingTarget = null;
        speakAction("I'll survey the nearby dark ground and place up to " + lightingRemaining
                + " torches where they improve coverage.");
        return true;
    }

    private void lightArea(Player owner) {
        if (lightingRemaining <= 0 || count(Material.TORCH) <= 0) {
            setMode(Mode.FOLLOW);
            speakAction("The lighting pass is complete.");
            return;
        }
        if (lightingTarget == null || lightingTarget.getBlock().getLightLevel() > 7) {
            lightingTarget = nearestDarkStandingSpot(lightingCenter, 18);
        }
        if (lightingTarget == null) {
            setMode(Mode.FOLLOW);
            speakAction("I couldn't find more safely reachable dark ground in this area.");
            return;
        }
        if (bot.getLocation().distanceSquared(lightingTarget) > 7) {
            smartMoveTo(lightingTarget, 1.08);
            return;
        }
        if (Bukkit.getCurrentTick() < nextActionTick) {
            return;
        }
        int before = count(Material.TORCH);
        placeTorch();
        if (count(Material.TORCH) < before) {
            lightingRemaining--;
        }
        lightingTarget = null;
        nextActionTick = Bukkit.getCurrentTick() + 24;
    }

    /**
     * Finds the closest safe, dark standing spot around the center, weighted by route hazard.
     */
    private Location nearestDarkStandingSpot(Location center, int radius) {
        // The scan stops once the configured budget of checked positions is used up.
        Location best = null;
        double bestScore = Double.MAX_VALUE;
        int centerY = center.getBlockY();
        int checked = 0;
        int budget = Math.max(1000, plugin.getConfig().getInt("actions.environment-scan-budget", 14000));
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                if (x * x + z * z > radius * radius) {
                    continue;
                }
                int worldX = center.getBlockX() + x;
                int worldZ = center.getBlockZ() + z;
                if (!center.getWorld().isChunkLoaded(worldX >> 4, worldZ >> 4)) {
                    continue;
                }
                for (int y = centerY - 8; y <= centerY + 8; y++) {
                    if (++checked > budget) {
                        return best;
                    }
                    if (safeStandingBlock(center.getWorld(), worldX, y, worldZ)) {
                        Block feet = center.getWorld().getBlockAt(worldX, y, worldZ);
                        if (feet.getLightLevel() <= 6) {
                            Location candidate = new Location(center.getWorld(), worldX + 0.5, y, worldZ + 0.5);
                            double score = candidate.distanceSquared(bot.getLocation())
                                    + routeHazardPenalty(candidate) * 4.0;
                            if (score < bestScore) {
                                bestScore = score;
                                best = candidate;
                            }
                        }
                    }
                }
            }
        }
        return best;
    }

    public boolean beginFarming() {
        if (bot == null || !bot.isValid()) {
            return false;
        }
        // Make a hoe first if none is owned.
        if (!hasTool("_HOE") && !performCraft(Material.STONE_HOE, false)
                && !performCraft(Material.WOODEN_HOE, false)) {
            speakAction("I need enough cobblestone or planks to make a hoe before working the farm.");
            return false;
        }
        setMode(Mode.FARM);
        farmRemaining = Math.max(8, plugin.getConfig().getInt("actions.maximum-blocks-per-order", 24));
        farmTarget = null;
        speakAction(
                "I'll harvest mature nearby crops, reserve one seed or crop for each plant, and replant as I go.");
        return true;
    }

    private void farm(Player owner) {
        if (farmRemaining <= 0) {
            setMode(Mode.FOLLOW);
            speakAction("The crop harvest is complete, and every harvested plant was replanted.");
            return;
        }
        if (farmTarget == null || !matureCrop(farmTarget)) {
            farmTarget = nearestMatureCrop(32);
        }
        if (farmTarget == null) {
            setMode(Mode.FOLLOW);
            speakAction("I couldn't find any mature wheat, carrots, potatoes, or beetroot nearby.");
            return;
        }
        Location work = blockWorkSpot(farmTarget);
        if (work == null) {
            farmTarget = null;
            return;
        }
        if (bot.getLocation().distanceSquared(work) > 8) {
            smartMoveTo(work, 1.05);
            return;
        }
        if (Bukkit.getCurrentTick() < nextActionTick) {
            return;
        }
        harvestAndReplant(farmTarget);
        farmRemaining--;
        farmTarget = null;
        nextActionTick = Bukkit.getCurrentTick() + 14;
    }

    private boolean matureCrop(Block block) {
        if (!(block.getBlockData() instanceof Ageable ageable) || ageable.getAge() < ageable.getMaximumAge()) {
            return false;
        }
        return List.of(Material.WHEAT, Material.CARROTS, Material.POTATOES, Material.BEETROOTS)
                .contains(block.getType());
    }

    private Block nearestMatureCrop(int radius) {
        Block origin = bot.getLocation().getBlock();
        Block best = null;
        double bestDistance = Double.MAX_VALUE;
        int checked = 0;
        int budget = Math.max(1000, plugin.getConfig().getInt("actions.environment-scan-budget", 14000));
        for (int ring = 0; ring <= radius; ring++) {
            for (int x = -ring; x <= ring; x++) {
                for (int z = -ring; z <= ring; z++) {
                    for (int y = -5; y <= 5; y++) {
                        if (Math.max(Math.abs(x), Math.abs(z)) != ring) {
                            continue;
                        }
                        if (++checked > budget) {
                            return best;
                        }
                        Block candidate = origin.getRelative(x, y, z);
                        if (matureCrop(candidate)) {
                            double distance = candidate.getLocation().distanceSquared(bot.getLocation());
                            if (distance < bestDistance) {
                                bestDistance = distance;
                                best = candidate;
                            }
                        }
                    }
                }
            }
        }
        return best;
    }

    private void harvestAndReplant(Block crop) {
        Material type = crop.getType();
        Material hoe = bestOwnedTool("_HOE");
        ItemStack actualHoe = ownedStack(hoe);
        for (ItemStack drop : crop.getDrops(
                actualHoe == null ? new ItemStack(Material.WOODEN_HOE) : actualHoe.clone(), bot)) {
            addStack(drop);
        }
        Material replantItem = switch (type) {
            case WHEAT -> Material.WHEAT_SEEDS;
            case CARROTS -> Material.CARROT;
            case POTATOES -> Material.POTATO;
            case BEETROOTS -> Material.BEETROOT_SEEDS;
            default -> Material.AIR;
        };
        if (!replantItem.isAir()) {
            remove(replantItem, 1);
        }
        Ageable replanted = (Ageable) crop.getBlockData();
        replanted.setAge(0);
        crop.setBlockData(replanted, true);
        damageOwnedItem(hoe, 1);
        swingMainHand();
        bot.getWorld().playSound(crop.getLocation(), Sound.BLOCK_CROP_BREAK, 0.55f, 1.15f);
    }

    /**
     * Starts survival mode without a specific objective.
     */
    public void beginSurvive() {
        beginSurvive("");
    }

    public void beginSurvive(String objective) {
        if (civilizationCenter != null) {
            goalState = longTermGoal == LongTermGoal.NONE ? GoalState.INACTIVE : GoalState.PAUSED;
            setMode(Mode.SURVIVE);
            speak("I'll handle practical settlement work while the civilization coordinator assigns projects.");
            return;
        }
        if (objective != null && !objective.isBlank()) {
            String target = objective.toLowerCase(Locale.ROOT);
            if (target.equals("resume_goal") && longTermGoal != LongTermGoal.NONE) {
                goalState = GoalState.ACTIVE;
                nextPlannerTick = 0;
                setMode(Mode.SURVIVE);
                speak("I'll resume the saved plan from the last verified milestone.");
                return;
            }
            longTermGoal = target.contains("beat") || target.contains("dragon") ? LongTermGoal.BEAT_GAME
                    : target.contains("gear") ? LongTermGoal.PREPARE_GEAR
                            : target.contains("mining") ? LongTermGoal.PREPARE_MINING : LongTermGoal.SURVIVE;
            goalDetail = target;
        } else if (longTermGoal == LongTermGoal.NONE) {
            longTermGoal = LongTermGoal.SURVIVE;
            goalDetail = "independent survival";
        }
        if (goalStage == GoalStage.NONE || goalState == GoalState.COMPLETE) {
            goalStage = GoalStage.ASSESS;
        }
        goalState = GoalState.ACTIVE;
        nextPlannerTick = 0;
        setMode(Mode.SURVIVE);
        speak(longTermGoal == LongTermGoal.BEAT_GAME
                ? "I'll work through Minecraft as a real progression plan, checking each milestone before I move on."
                : "I'll manage my own survival: explore, fight when sensible, light dark ground, gather supplies, and make useful decisions.");
    }

    /**
     * Interprets an explicit combat order against a named online player or summoned AI.
     * Orders against this AI or against the requester are refused.
     */
    public boolean beginRaid(String requestedTarget, Player requester) {
        if (bot == null || requestedTarget == null) {
            return false;
        }
        String wanted = requestedTarget.trim().replaceAll("^[\"']|[\"']$", "");
        CompanionManager other = plugin.companions().find(wanted);
        Player playerTarget = other == null ? Bukkit.getPlayerExact(wanted) : null;
        if (playerTarget == null && other == null) {
            playerTarget = Bukkit.getOnlinePlayers().stream().filter(player -> player.getName().equalsIgnoreCase(wanted))
                    .findFirst().orElse(null);
        }
        if (other == this || (playerTarget != null && requester != null && playerTarget.getUniqueId().equals(requester.getUniqueId()))) {
            speak("I won't accept a raid order against myself or the person issuing it.");
            return false;
        }
        if (other != null) {
            if (!other.summoned()) {
                speak("That AI exists, but isn't currently summoned.");
                return false;
            }
            raidCompanionId = other.id();
            raidPlayerId = null;
            raidTargetName = other.name();
        } else {
            if (playerTarget == null) {
                speak("I can't find an online player or summoned AI named " + wanted + ".");
                return false;
            }
            if (!plugin.getConfig().getBoolean("actions.allow-player-raids", true)) {
                speak("Player-targeted raids are disabled in config.yml.");
                return false;
            }
            raidPlayerId = playerTarget.getUniqueId();
            raidCompanionId = "";
            raidTargetName = playerTarget.getName();
        }
        setModePreservingTask(Mode.RAID);
        LivingEntity target = raidTarget();
        if (target != null && target.getWorld() == bot.getWorld()) {
            bot.setTarget(target);
        }
        remember("Active combat order: raid " + raidTargetName + ".");
        speak("Raid order accepted. I'll pursue and attack " + raidTargetName
                + " until stopped or the target is defeated. I won't damage terrain or containers.");
        return true;
    }

    public void beginHungerGames(Player organizer, Location requestedStart, Location arenaCenter, Location returnFallback,
            long combatTick, boolean seekCornucopia) {
        if (ownerId == null) {
            ownerId = organizer.getUniqueId();
        }
        hungerGamesSavedInventory.clear();
        inventory.stream().map(ItemStack::clone).forEach(hungerGamesSavedInventory::add);
        hungerGamesSavedHelmet = copyOrNull(equippedHelmet);
        hungerGamesSavedChestplate = copyOrNull(equippedChestplate);
        hungerGamesSavedLeggings = copyOrNull(equippedLeggings);
        hungerGamesSavedBoots = copyOrNull(equippedBoots);
        hungerGamesReturnLocation = bot != null && bot.isValid() ? bot.getLocation().clone() : returnFallback.clone();

        Location safe = findSafeDestination(requestedStart, 10);
        if (safe == null) {
            safe = safeNear(arenaCenter);
        }
        if (bot == null || !bot.isValid() || bot.isDead()) {
            respawnPending = false;
            bot = safe.getWorld().spawn(safe, Zombie.class, this::configure, CreatureSpawnEvent.SpawnReason.CUSTOM);
            mannequin = spawnMannequin(safe);
        } else {
            bot.teleport(safe);
            if (mannequin == null || !mannequin.isValid()) {
                mannequin = spawnMannequin(safe);
            }
        }
        inventory.clear();
        equippedHelmet = null;
        equippedChestplate = null;
        equippedLeggings = null;
        equippedBoots = null;
        add(Material.WOODEN_SWORD, 1);
        add(Material.WOODEN_AXE, 1);
        add(Material.WOODEN_PICKAXE, 1);
        add(Material.BREAD, 10);
        equipmentDirty = true;
        syncEquippedArmor();
        setMode(Mode.HUNGER_GAMES);
        hungerGamesCombatTick = combatTick;
        hungerGamesCenter = arenaCenter.clone();
        hungerGamesResourceBlock = null;
        nextHungerGamesResourceScan = 0;
        hungerGamesHarvested = 0;
        hungerGamesSeekCornucopia = seekCornucopia;
        bot.setTarget(null);
        remember("Entered AI Hunger Games; combat deaths are permanent until the event ends.");
        save();
    }

    public boolean inHungerGames() {
        return mode == Mode.HUNGER_GAMES;
    }

    public void stopHungerGames() {
        if (!inHungerGames()) {
            return;
        }
        hungerGamesCombatTick = 0;
        hungerGamesCenter = null;
        hungerGamesResourceBlock = null;
        if (bot != null && bot.isValid()) {
            bot.setTarget(null);
        }
        setMode(Mode.FOLLOW);
        inventory.clear();
        hungerGamesSavedInventory.stream().map(ItemStack::clone).forEach(this::addStack);
        equippedHelmet = copyOrNull(hungerGamesSavedHelmet);
        equippedChestplate = copyOrNull(hungerGamesSavedChestplate);
        equippedLeggings = copyOrNull(hungerGamesSavedLeggings);
        equippedBoots = copyOrNull(hungerGamesSavedBoots);
        hungerGamesSavedInventory.clear();
        hungerGamesSavedHelmet = hungerGamesSavedChestplate = hungerGamesSavedLeggings = hungerGamesSavedBoots = null;
        if (bot != null && bot.isValid() && hungerGamesReturnLocation != null && hungerGamesReturnLocation.getWorld() != null) {
            bot.teleport(safeNear(hungerGamesReturnLocation));
        }
        hungerGamesReturnLocation = null;
        equipmentDirty = true;
        syncEquippedArmor();
        save();
    }

    public void winHungerGames() {
        stopHungerGames();
        speakAction("I'm the last AI standing. Hunger Games complete.");
    }

    private void setModePreservingTask(Mode newMode) {
        mode = newMode;
        gatherBlock = null;
        exploreTarget = null;
        save();
    }

    /**
     * Starts a build request using the requester's position as the settlement center.
     */
    public boolean beginBuild(String request, Player requester) {
        return beginBuildAt(request, requester, requester == null ? null : requester.getLocation());
    }

    public boolean markCurrentBuildResidence(UUID playerId) {
        if (mode != Mode.BUILD || playerId == null || activeBuildShelter == null) {
            return false;
        }
        activeResidenceId = playerId;
        save();
        return true;
    }

    public boolean hasActiveResidenceBuild(UUID playerId) {
        return playerId != null && playerId.equals(activeResidenceId) && !buildQueue.isEmpty()
                && (mode == Mode.BUILD || (mode == Mode.GATHER && resumeBuildAfterGather));
    }

    public Location civilizationBuildAnchor() {
        if (civilizationCenter == null || mode != Mode.BUILD) {
            return null;
        }
        // Prefer the road anchor, then the shelter interior, then the next queued block.
        if (activeBuildRoadAnchor != null) {
            return activeBuildRoadAnchor.clone();
        }
        if (activeBuildShelter != null) {
            return activeBuildShelter.clone();
        }
        return buildQueue.isEmpty() ? null
                : buildQueue.peekFirst().block().getLocation().add(0.5, 0.5, 0.5);
    }

    /**
     * Plans and starts one structure at a site found near the settlement center.
     * No residence claim is attached when the build starts.
     */
    public boolean beginBuildAt(String request, Player requester, Location settlementCenter) {
        if (bot == null || requester == null || requester.getWorld() != bot.getWorld() || settlementCenter == null
                || settlementCenter.getWorld() != bot.getWorld()
                || !plugin.getConfig().getBoolean("actions.allow-building", true)) {
            return false;
        }
        String[] parts = (request == null ? "shelter" : request).split("\\|", -1);
        String design = normalizeDesign(parts[0]);
        if (!BUILD_DESIGNS.contains(design)) {
            return false;
        }
        Material material = parts.length > 1 ? requestedBuildingMaterial(parts[1]) : null;
        if (material == null) {
            material = preferredBuildingMaterial();
        }
        if (!safeBuildingMaterial(material) || count(material) <= 0 && buildingSource(material) == null) {
            return false;
        }
        buildWidth = clampBuildSize(parts, 2, defaultBuildWidth(design), 3, 17);
        buildLength = clampBuildSize(parts, 3, defaultBuildLength(design), 3, 24);
        buildHeight = clampBuildSize(parts, 4, defaultBuildHeight(design), 2, 12);
        if (design.equals("castle")) {
            buildWidth = Math.max(9, buildWidth);
            buildLength = Math.max(11, buildLength);
            buildHeight = Math.max(6, buildHeight);
        }
        if ((buildWidth & 1) == 0) {
            buildWidth++;
        }
        Location buildSite = findNearestBuildSite(requester, settlementCenter, design);
        if (buildSite == null || buildSite.getWorld() != requester.getWorld()) {
            speakAction(
                    "I couldn't find a safe, reasonably level building site nearby. Move closer to a clearer area or ask for a smaller design.");
            return false;
        }
        double siteLimit = Math.max(12.0, plugin.getConfig().getDouble("actions.maximum-build-site-distance", 28.0));
        if (buildSite.distanceSquared(settlementCenter) > siteLimit * siteLimit) {
            return false;
        }
        setMode(Mode.BUILD);
        buildQueue.clear();
        sitePreparationQueue.clear();
        plannedBuildDoors.clear();
        unavailableBuildMaterials.clear();
        buildResupplyEmptyScans = 0;
        buildWorkPositions.clear();
        buildAccessLandings.clear();
        buildAccessSteps = 0;
        buildMaterial = material;
        buildDesign = design;
        buildPlaced = 0;
        buildBaseY = buildSite.getBlockY();
        activeResidenceId = null;
        activeBuildShelter = shelterDesign(design) ? buildInterior(buildSite, requester, design) : null;
        int[] roadForward = buildForward(requester);
        Location roadApproach = buildSite.clone().add(-roadForward[0] * 2.0, 0.0, -roadForward[1] * 2.0);
        activeBuildRoadAnchor = findSafeDestination(roadApproach, 2);
        if (activeBuildRoadAnchor == null) {
            activeBuildRoadAnchor = roadApproach;
        }
        queueBuildSitePreparation(design, buildSite, requester);
        createBlueprint(design, requester, buildSite);
        if (buildQueue.isEmpty()) {
            return false;
        }
        gatherTarget = null;
        gatherBlock = null;
        gatherRemaining = 0;
        exploreTarget = null;
        mode = Mode.BUILD;
        lastUsefulActivityTick = Bukkit.getCurrentTick();
        speakAction("I found a suitable site about " + Math.round(buildSite.distance(settlementCenter))
                + " blocks from the settlement center. I'll level and clear the footprint before construction.");
        save();
        return true;
    }

    private int clampBuildSize(String[] parts, int index, int fallback, int minimum, int maximum) {
        if (parts.length <= index || parts[index].isBlank()) {
            return fallback;
        }
        try {
            int parsed = Integer.parseInt(parts[index]);
            if (parsed <= 0) {
                return fallback;
            }
            return Math.max(minimum, Math.min(maximum, parsed));
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    private int defaultBuildWidth(String design) {
        return switch (design) {
            case "wall" -> 11;
            case "bridge", "dock", "staircase" -> 3;
            case "castle", "arena" -> 13;
            case
                    "lodge", "tavern", "barn", "chapel", "warehouse", "manor", "library", "town_hall",
                    "barracks" ->
                9;
            case "cabin", "gatehouse", "forge", "fishing_hut", "gazebo" -> 7;
            case "market_booth", "lighthouse", "well", "windmill", "monument" -> 5;
            default -> 5;
        };
    }

    private int defaultBuildLength(String design) {
        return switch (design) {
            case "bridge" -> 12;
            case "dock" -> 14;
            case "staircase" -> 8;
            case "castle", "arena" -> 15;
            case "tavern", "barn", "chapel", "warehouse", "manor", "town_hall", "barracks" -> 13;
            case "lodge", "library" -> 11;
            case "cabin", "forge", "fishing_hut" -> 9;
            case "gatehouse", "market_booth", "lighthouse", "well", "windmill", "gazebo", "monument" -> 5;
            default -> 7;
        };
    }

    private int defaultBuildHeight(String design) {
        return switch (design) {
            case "castle" -> 8;
            case "lighthouse", "windmill", "monument" -> 10;
            case "tower", "gatehouse", "town_hall" -> 7;
            case "lodge", "tavern", "barn", "chapel", "warehouse", "forge", "manor", "library", "barracks", "fishing_hut" ->
                5;
            case "market_booth", "well", "gazebo", "arena" -> 4;
            case "wall", "enclosure", "bridge", "dock" -> 3;
            default -> 4;
        };
    }

    private Material requestedBuildingMaterial(String requested) {
        String normalized = normalizeMaterial(requested);
        if (normalized.isBlank()) {
            return null;
        }
        if (List.of("ANY_PLANKS", "WOOD", "WOODEN", "PLANKS").contains(normalized)) {
            return inventory.stream()
                    .map(ItemStack::getType)
                    .filter(type -> type.name().endsWith("_PLANKS"))
                    .max(Comparator.comparingInt(this::count))
                    .orElseGet(() -> inventory.stream()
                            .map(ItemStack::getType)
                            .filter(this::isWoodSource)
                            .findFirst()
                            .map(this::planksForLog)
                            .orElse(Material.OAK_PLANKS));
        }
        Map<String, Material> aliases = Map.of(
                "COBBLE", Material.COBBLESTONE,
                "STONE_BRICK", Material.STONE_BRICKS,
                "STONE_BRICKS", Material.STONE_BRICKS,
                "BRICK", Material.BRICKS,
                "DEEPSLATE", Material.COBBLED_DEEPSLATE
        );
        return aliases.getOrDefault(normalized, Material.matchMaterial(normalized));
    }

    private Material planksForLog(Material log) {
        String name = log.name().replace("_LOG", "_PLANKS").replace("_WOOD", "_PLANKS");
        Material result = Material.matchMaterial(name);
        return result == null ? Material.OAK_PLANKS : result;
    }

    public void apply(AIDecision decision, Player requester) {
        nextIndependentActionTick = Math.max(
                nextIndependentActionTick,
                Bukkit.getCurrentTick() + Math.max(80, plugin.getConfig().getLong("ai.direct-order-grace-ticks", 200))
        );
        if (decision.action() != AIDecision.Action.IDLE && deferredResourceTarget != null) {
            clearDeferredResourcePlan();
        }
        acceptDirective(decision);
        boolean suppliedSpeech = !decision.speech().isBlank();
        if (suppliedSpeech) {
            speak(decision.speech());
        }
        if (!decision.memory().isBlank()) {
            remember("Memory: " + decision.memory());
        }
        switch (decision.action()) {
            case FOLLOW -> {
                setMode(Mode.FOLLOW);
                if (!suppliedSpeech) {
                    speakAction("I'll follow you.");
                }
            }
            case STAY -> {
                setMode(Mode.STAY);
                if (bot != null) {
                    bot.getPathfinder().stopPathfinding();
                }
                if (!suppliedSpeech) {
                    speakAction("Staying here.");
                }
            }
            case COME -> {
                setMode(Mode.FOLLOW);
                if (bot != null && requester != null) {
                    bot.teleport(safeNear(requester.getLocation()));
                }
            }
            case NAVIGATE -> beginNavigation(decision.target(), requester == null ? owner() : requester);
            case REMEMBER_PLACE -> {
                Player source = requester == null ? owner() : requester;
                if (source == null || !rememberWaypoint(decision.target(), source.getLocation())) {
                    speakAction("Use a short place name made of letters, numbers, spaces, dashes, or underscores.");
                }
            }
            case FORGET_PLACE -> {
                if (!forgetWaypoint(decision.target())) {
                    speakAction("I don't have a saved place by that name.");
                }
            }
            case EXPLORE -> {
                setMode(Mode.EXPLORE);
                if (!suppliedSpeech) {
                    speakAction("I'll scout around nearby.");
                }
            }
            case GUARD -> {
                setMode(Mode.GUARD);
                if (!suppliedSpeech) {
                    speakAction("I'll guard this area.");
                }
            }
            case GATHER -> {
                if (!beginGather(decision.target())) {
                    speakAction("I can't safely gather that block type.");
                } else if (!suppliedSpeech) {
                    speakAction("I'll look for " + gatherLabel + ".");
                }
            }
            case SCAVENGE -> beginScavenge();
            case CRAFT -> {
                if (!beginCraft(decision.target())) {
                    speakAction("I don't know a supported crafting-table recipe for that item yet.");
                }
            }
            case SMELT -> {
                if (!beginSmelt(decision.target())) {
                    speakAction("I couldn't match that to a smelting recipe with available input. Try iron, gold, " +
                            "copper, food, potatoes, sand, cobblestone, or logs.");
                }
            }
            case REPAIR -> repairEquipment();
            case ORGANIZE -> organizeInventory();
            case EQUIP -> equipBestArmor(true);
            case SOCIALIZE -> {
                if (!startAIDialogue()) {
                    speakAction("No other AI companion is close enough for a conversation right now.");
                }
            }
            case BUILD -> {
                if (!beginBuild(decision.target(), requester == null ? owner() : requester)) {
                    speakAction("I need a supported design and a safe material I can use or gather. " +
                            "Try a house, castle, manor, forge, library, town hall, barracks, " +
                            "windmill, fishing hut, gazebo, monument, arena, tavern, barn, tower, or bridge.");
                } else if (!suppliedSpeech) {
                    speakAction("I'll build a " + buildDesign + " from " + pretty(buildMaterial) + ".");
                }
            }
            case BUILD_ROAD -> beginRoadTo(requester == null ? owner() : requester);
            case LIGHT_AREA -> {
                if (!beginLighting(requester == null ? owner() : requester)) {
                    speakAction("I need torches and a nearby requester before I can light the area.");
                }
            }
            case FARM -> beginFarming();
            case STRIP_MINE -> beginStripMine(requester == null ? owner() : requester);
            case SURVIVE -> beginSurvive(decision.target());
            case HUSBANDRY -> beginHusbandry(decision.target());
            case HUNT_ANIMALS -> {
                if (!beginAnimalHunt(decision.target())) {
                    speakAction("Tell me to hunt animals, cows, pigs, sheep, chickens, rabbits, or goats.");
                }
            }
            case ATTACK -> beginHostileHunt(decision.target());
            case RAID -> beginRaid(decision.target(), requester == null ? owner() : requester);
            case PLACE_TORCH -> placeTorch();
            case PLACE_UTILITY -> {
                if (!beginUtilityPlacement(decision.target(), requester == null ? owner() : requester)) {
                    speakAction("I couldn't prepare a safe place for that utility block.");
                }
            }
            case GIVE_ITEM -> giveItem(decision.target(), requester == null ? owner() : requester);
            default -> {
            }
        }
        save();
    }

    private void acceptDirective(AIDecision decision) {
        if (decision == null) {
            return;
        }
        if (decision.action() == AIDecision.Action.SURVIVE) {
            String target = decision.target().toLowerCase(Locale.ROOT);
            if (target.equals("resume_goal") && longTermGoal != LongTermGoal.NONE) {
                goalState = GoalState.ACTIVE;
                nextPlannerTick = 0;
                lastPlanReason = "The player explicitly resumed the saved objective.";
                return;
            }
            longTermGoal = target.contains("beat") || target.contains("dragon")
                    ? LongTermGoal.BEAT_GAME
                    : target.contains("gear") ? LongTermGoal.PREPARE_GEAR
                    : target.contains("mining") ? LongTermGoal.PREPARE_MINING : LongTermGoal.SURVIVE;
            goalStage = GoalStage.ASSESS;
            goalState = GoalState.ACTIVE;
            goalDetail = target.isBlank() ? "independent survival" : target;
            taskStack.clear();
            failedPlanChecks = 0;
            nextPlannerTick = 0;
            lastPlanReason = "The player assigned a long-term objective.";
            return;
        }
        if (decision.action() == AIDecision.Action.STAY
                || decision.action() == AIDecision.Action.FOLLOW
                || decision.action() == AIDecision.Action.COME
                || decision.action() == AIDecision.Action.GUARD
                || decision.action() == AIDecision.Action.EXPLORE
                || decision.action() == AIDecision.Action.ATTACK
                || decision.action() == AIDecision.Action.RAID) {
            if (goalState == GoalState.ACTIVE) {
                goalState = GoalState.PAUSED;
                lastPlanReason = "The long-term objective is paused by a direct open-ended order.";
            }
        } else if (decision.action() != AIDecision.Action.IDLE && goalState == GoalState.ACTIVE) {
            lastPlanReason = "A direct order temporarily has priority over the saved long-term objective.";
            nextPlannerTick = Bukkit.getCurrentTick() + Math.max(80,
                    plugin.getConfig().getLong("ai.direct-order-grace-ticks", 200));
        }
    }

    private void speakAction(String text) {
        if (plugin.recentSpeechMatches(text)) {
            return;
        }
        speak(text);
    }

    public void speak(String message) {
        if (message == null || message.isBlank()) {
            return;
        }
        String cleaned = message.replace('\n', ' ').replace('\r', ' ').trim();
        if (cleaned.length() > 320) {
            cleaned = cleaned.substring(0, 320);
        }
        plugin.recordSpeech(cleaned);
        broadcast(Component.text("<" + name() + "> ", NamedTextColor.AQUA)
                .append(Component.text(cleaned, NamedTextColor.WHITE)));
        Entity presence = mannequin != null && mannequin.isValid() ? mannequin : bot;
        if (presence != null && presence.isValid()) {
            if (plugin.getConfig().getBoolean("presence.chat-effects", false)) {
                presence.getWorld().spawnParticle(
                        Particle.ENCHANT,
                        presence.getLocation().add(0.0, 2.1, 0.0),
                        4,
                        0.25,
                        0.2,
                        0.25,
                        0.05
                );
                presence.getWorld().playSound(
                        presence.getLocation(),
                        Sound.ENTITY_ALLAY_AMBIENT_WITH_ITEM,
                        0.25f,
                        1.25f
                );
            }
            Player listener = owner();
            if (bot != null && bot.isValid() && bot.getTarget() == null
                    && !focusedWorkMode() && listener != null
                    && listener.getWorld() == bot.getWorld()
                    && listener.getLocation().distanceSquared(bot.getLocation()) < 64.0) {
                bot.lookAt(listener.getEyeLocation());
                nextNaturalLookTick = Bukkit.getCurrentTick() + 40L;
            }
        }
    }

    private void broadcast(Component component) {
        double radius = Math.max(0.0, plugin.getConfig().getDouble("ai.local-chat-radius", 64.0));
        Location source = bot != null && bot.isValid()
                ? bot.getLocation()
                : mannequin != null && mannequin.isValid() ? mannequin.getLocation() : null;
        for (Player player : Bukkit.getOnlinePlayers()) {
            boolean owner = ownerId != null && ownerId.equals(player.getUniqueId());
            boolean local = radius <= 0.0
                    || source == null
                    || player.getWorld() == source.getWorld()
                    && player.getLocation().distanceSquared(source) <= radius * radius;
            if (owner || local) {
                player.sendMessage(component);
            }
        }
        Bukkit.getConsoleSender().sendMessage(component);
    }

    private void tick() {
        if (bot == null || !bot.isValid() || bot.isDead()) {
            if (respawnPending) {
                attemptPendingRespawn();
            } else {
                Player returningOwner = owner();
                if (returningOwner != null) {
                    restoreMissingBody(returningOwner);
                }
            }
            return;
        }
        if (inventoryViewerId != null) {
            Player viewer = Bukkit.getPlayer(inventoryViewerId);
            if (viewer == null
                    || !(viewer.getOpenInventory().getTopInventory().getHolder()
                    instanceof CompanionInventoryHolder holder)
                    || !id.equals(holder.companionId)
                    || !inventoryViewerId.equals(holder.viewerId)) {
                inventoryViewerId = null;
            } else {
                // Hold still while a player has this companion's inventory open.
                bot.getPathfinder().stopPathfinding();
                bot.setTarget(null);
                return;
            }
        }
        collectItems();
        if (equipmentDirty) {
            equipBestArmor(false);
            updateHeldItem();
            equipmentDirty = false;
        }
        if (Bukkit.getCurrentTick() >= nextArmorCheckTick) {
            nextArmorCheckTick = Bukkit.getCurrentTick() + 40L;
            equipBestArmor(false);
        }
        if (mode == Mode.HUNGER_GAMES) {
            hungerGamesTick();
            updateHeldItem();
            return;
        }
        Player owner = owner();
        if (owner == null) {
            suspendWhileOwnerOffline();
            return;
        }
        resumeAfterOwnerReturns();
        validateHostileTarget();
        applyCombatTactics(owner);
        rescueFromHazard(owner);
        autoEat();
        updateMind(owner);
        boolean autonomousAcrossDimensions = goalState == GoalState.ACTIVE
                && longTermGoal != LongTermGoal.NONE;
        if (bot.getWorld() != owner.getWorld() && mode != Mode.RAID && !autonomousAcrossDimensions
                && !List.of(Mode.STAY, Mode.CRAFT, Mode.SMELT, Mode.LIGHT_AREA, Mode.FARM,
                Mode.UTILITY, Mode.BUILD, Mode.ROAD, Mode.STRIP_MINE).contains(mode)) {
            if (mode == Mode.FOLLOW) {
                bot.teleport(safeNear(owner.getLocation()));
            }
            return;
        }
        if (bot.getTarget() instanceof Player playerTarget
                && !isRaidTarget(playerTarget)
                && !isHungerGamesTarget(playerTarget)) {
            bot.setTarget(null);
        }
        updatePersonalNightResponse();
        if (handleNightResponse()) {
            socialize();
            updateHeldItem();
            recoverIfStuck(owner);
            return;
        }
        if (advanceDeferredResourcePlan(owner)) {
            updateHeldItem();
            updateNaturalLook(owner);
            recoverIfStuck(owner);
            return;
        }
        switch (mode) {
            case FOLLOW -> follow(owner);
            case STAY -> bot.getPathfinder().stopPathfinding();
            case NAVIGATE -> navigate();
            case GUARD -> guard(owner);
            case EXPLORE -> explore(owner);
            case GATHER -> gather(owner);
            case SCAVENGE -> scavenge(owner);
            case CRAFT -> craft(owner);
            case SMELT -> smelt(owner);
            case LIGHT_AREA -> lightArea(owner);
            case FARM -> farm(owner);
            case UTILITY -> placeRequestedUtility(owner);
            case BUILD -> build(owner);
            case ROAD -> buildRoad(owner);
            case STRIP_MINE -> stripMine(owner);
            case SURVIVE -> survive(owner);
            case HUSBANDRY -> husbandry(owner);
            case HUNT -> huntAnimals(owner);
            case RAID -> raid();
            case HUNGER_GAMES -> hungerGamesTick();
        }
        recoverUnproductiveWork();
        independentActivity(owner);
        socialize();
        updateHeldItem();
        updateNaturalLook(owner);
        updateNaturalMovement(owner);
        recoverIfStuck(owner);
    }

    private void updateMind(Player owner) {
        long now = Bukkit.getCurrentTick();
        if (now >= nextPerceptionTick) {
            nextPerceptionTick = now + Math.max(40, plugin.getConfig().getLong("ai.perception-interval-ticks",
                    120L));
            updateWorldModel();
            boolean strenuous = List.of(Mode.GATHER, Mode.SCAVENGE, Mode.BUILD, Mode.ROAD, Mode.STRIP_MINE,
                    Mode.HUNT, Mode.RAID).contains(mode);
            int previousFatigue = fatigue;
            fatigue = Math.max(0, Math.min(100, fatigue + (strenuous ? 4 : -7)));
            if (fatigue != previousFatigue) {
                mindDirty = true;
            }

            RememberedPlace stronghold = worldMemory.get("stronghold_target");
            if (longTermGoal == LongTermGoal.BEAT_GAME && goalStage == GoalStage.STRONGHOLD
                    && stronghold != null && stronghold.location().getWorld() == bot.getWorld()
                    && stronghold.location().distanceSquared(bot.getLocation()) <= 128.0 * 128.0
                    && activateNearbyEndPortal()) {
                nextPlannerTick = 0;
            }
        }
        if (now >= nextCooperationTick) {
            nextCooperationTick = now + Math.max(100, plugin.getConfig().getLong(
                    "ai.cooperation-interval-ticks", 200L));
            cooperateWithNearbyAI();
        }
        if (mindDirty && now >= nextMindSaveTick) {
            nextMindSaveTick = now + 600L;
            save();
        }
        if (goalState == GoalState.BLOCKED && blockedConditionResolved()) {
            goalState = GoalState.ACTIVE;
            nextPlannerTick = 0;
            lastPlanReason = "A previously missing progression condition is now visible, so the saved plan resumed.";
            mindDirty = true;
        }
        if (goalState != GoalState.ACTIVE || now < nextPlannerTick) {
            return;
        }
        if (!taskStack.isEmpty()) {
            // Queued planned tasks are checked by verifyPlan below.
        } else if (List.of(Mode.NAVIGATE, Mode.GATHER, Mode.SCAVENGE, Mode.CRAFT, Mode.SMELT, Mode.LIGHT_AREA,
                Mode.FARM, Mode.UTILITY, Mode.BUILD, Mode.ROAD, Mode.STRIP_MINE, Mode.HUSBANDRY, Mode.HUNT,
                Mode.RAID).contains(mode)) {
            // With no planned task queued, an explicit order keeps control.
            return;
        }
        nextPlannerTick = now + (speedrunMode() ? 10L
                : Math.max(20, plugin.getConfig().getLong("ai.planner-interval-ticks", 40L)));
        verifyPlan(owner);
    }

    private boolean blockedConditionResolved() {
        if (longTermGoal != LongTermGoal.BEAT_GAME || bot == null) return false;
        if (goalStage == GoalStage.BLAZE_RODS) {
            if (bot.getWorld().getEnvironment() == World.Environment.NETHER) return true;
            RememberedPlace portal = worldMemory.get("nether_portal");
            return portal != null && portal.location().getWorld() == bot.getWorld();
        }
        if (goalStage == GoalStage.STRONGHOLD) {
            if (bot.getWorld().getEnvironment() == World.Environment.THE_END) return true;
            RememberedPlace portal = worldMemory.get("end_portal");
            return portal != null && portal.location().getWorld() == bot.getWorld();
        }
        return false;
    }

    private void updateWorldModel() {
        if (bot == null || !bot.isValid()) return;
        Location here = bot.getLocation();
        if (visibleHostileCount(18) == 0 && nearbyHazardSummary(4).equals("none detected")
                && here.getBlock().getLightLevel() >= 8) {
            rememberPlace("safe_area", here, 55, "lit and no visible hostiles");
        }
        if (mineOrigin != null) rememberPlace("mine_entrance", mineOrigin, 90, "established mine entrance");
        if (activeBuildShelter != null) rememberPlace("shelter", activeBuildShelter, 90, "completed or active shelter");

        Block origin = here.getBlock();
        int radius = Math.max(5, Math.min(14, plugin.getConfig().getInt("ai.perception-radius", 9)));
        Map<String, Block> nearest = new HashMap<>();
        Map<String, Double> distances = new HashMap<>();
        for (int x = -radius; x <= radius; x++) for (int y = -5; y <= 5; y++) for (int z = -radius; z <= radius; z++) {
            if (x * x + z * z > radius * radius) continue;
            if (!here.getWorld().isChunkLoaded((origin.getX() + x) >> 4, (origin.getZ() + z) >> 4)) continue;
            Block block = origin.getRelative(x, y, z);
            String kind = perceivedKind(block.getType());
            if (kind.isBlank()) continue;
            double distance = block.getLocation().distanceSquared(here);
            if (distance < distances.getOrDefault(kind, Double.MAX_VALUE)) {
                distances.put(kind, distance);
                nearest.put(kind, block);
            }
        }
        nearest.forEach((entryKind, entryBlock) -> rememberPlace(entryKind,
                entryBlock.getLocation().add(0.5, 0.5, 0.5),
                entryKind.equals("danger") ? 95 : 72,
                "visually confirmed " + pretty(entryBlock.getType())));
    }

    private String perceivedKind(Material material) {
        String name = material.name();
        if (material == Material.CRAFTING_TABLE) return "crafting_table";
        if (material == Material.FURNACE || material == Material.BLAST_FURNACE
                || material == Material.SMOKER) return "furnace";
        if (material == Material.NETHER_PORTAL) return "nether_portal";
        if (material == Material.END_PORTAL) return "end_portal";
        if (name.endsWith("_BED")) return "bed";
        if (material == Material.CHEST || material == Material.BARREL) return "storage";
        if (name.endsWith("_ORE") || material == Material.ANCIENT_DEBRIS) return "ore_" + name.toLowerCase(Locale.ROOT);
        if (material == Material.LAVA || material == Material.FIRE || material == Material.SOUL_FIRE
                || material == Material.POWDER_SNOW) return "danger";
        return "";
    }

    private void rememberPlace(String kind, Location location, int confidence, String note) {
        if (kind == null || kind.isBlank() || location == null || location.getWorld() == null) return;
        RememberedPlace existing = worldMemory.get(kind);
        if (existing != null && existing.location().getWorld() == location.getWorld()
                && existing.location().distanceSquared(location) < 9.0
                && existing.confidence() >= confidence) return;
        worldMemory.put(kind, new RememberedPlace(location.clone(), Math.max(1, Math.min(100, confidence)),
                Bukkit.getCurrentTick(), note == null ? "" : note));
        mindDirty = true;
        int maximum = Math.max(8, plugin.getConfig().getInt("ai.world-memory-places", 24));
        // Evict the oldest non-waypoint place first; waypoints only go when nothing else is left.
        while (worldMemory.size() > maximum) {
            String disposable = worldMemory.keySet().stream()
                    .filter(key -> !key.startsWith("waypoint_"))
                    .findFirst()
                    .orElse(worldMemory.keySet().iterator().next());
            worldMemory.remove(disposable);
        }
    }

    public String normalizeWaypointName(String value) {
        if (value == null) return "";
        String normalized = value.toLowerCase(Locale.ROOT).trim()
                .replaceAll("[^a-z0-9 _-]", "")
                .replace('-', '_')
                .replaceAll("[ _]+", "_");
        normalized = normalized.replaceFirst("_(?:please|now|again|for_me)$", "");
        return normalized.length() > 24 ? normalized.substring(0, 24).replaceFirst("_+$", "") : normalized;
    }

    public String displayWaypointName(String value) {
        String normalized = normalizeWaypointName(value);
        return normalized.isBlank() ? "that place" : normalized.replace('_', ' ');
    }

    public boolean hasWaypoint(String name) {
        String normalized = normalizeWaypointName(name);
        return !normalized.isBlank() && worldMemory.containsKey("waypoint_" + normalized);
    }

    public boolean rememberWaypoint(String name, Location location) {
        String normalized = normalizeWaypointName(name);
        if (normalized.length() < 2 || location == null || location.getWorld() == null) return false;
        rememberPlace("waypoint_" + normalized, location, 100, "player-named waypoint");
        save();
        return true;
    }

    public boolean forgetWaypoint(String name) {
        String normalized = normalizeWaypointName(name);
        if (normalized.isBlank() || worldMemory.remove("waypoint_" + normalized) == null) return false;
        mindDirty = true;
        save();
        return true;
    }

    public String waypointSummary() {
        List<Map.Entry<String, RememberedPlace>> waypoints = worldMemory.entrySet().stream()
                .filter(entry -> entry.getKey().startsWith("waypoint_")).toList();
        if (waypoints.isEmpty()) return "I don't have any player-named places yet. Say ‘remember this place as home.’";
        return "Named places: " + waypoints.stream().map(entry -> {
            Location at = entry.getValue().location();
            return entry.getKey().substring("waypoint_".length()).replace('_', ' ') + " at "
                    + at.getBlockX() + "," + at.getBlockY() + "," + at.getBlockZ()
                    + " in " + at.getWorld().getName();
        }).collect(Collectors.joining("; ")) + ".";
    }

    private void verifyPlan(Player owner) {
        if (bot == null || owner == null) return;
        PlannedTask current = taskStack.peekFirst();
        if (current != null) {
            if (plannedTaskSatisfied(current)) {
                taskStack.removeFirst();
                failedPlanChecks = 0;
                lastPlanReason = "Verified completion of " + current.label() + "; reassessing the larger objective.";
                if (mode == Mode.FOLLOW || mode == Mode.STAY || mode == Mode.GUARD) {
                    setModePreservingTask(Mode.SURVIVE);
                }
                save();
            } else if (plannedTaskRunning(current)) {
                lastPlanReason = "Still executing " + current.label() + "; its completion condition has not been met yet.";
                if (current.kind() == TaskKind.HOSTILE && bot.getTarget() == null) {
                    acquireHostile();
                    if (bot.getTarget() == null) {
                        explore(owner);
                        mode = Mode.GUARD;
                    }
                }
                return;
            } else {
                failedPlanChecks++;
                if (failedPlanChecks <= 3 && startPlannedTask(current, owner)) return;
                taskStack.removeFirst();
                failedPlanChecks = 0;
                lastPlanReason = "The previous approach stalled, so I discarded it and replanned from current facts.";
            }
        }

        if (!speedrunMode() && fatigue >= 88 && bot.getTarget() == null
                && nearbyHazardSummary(4).equals("none detected")) {
            bot.getPathfinder().stopPathfinding();
            fatigue = Math.max(35, fatigue - 24);
            nextPlannerTick = Bukkit.getCurrentTick() + 120;
            lastPlanReason = "I took a short safe pause after prolonged strenuous work instead of stalling unpredictably.";
            return;
        }

        switch (longTermGoal) {
            case NONE -> goalState = GoalState.INACTIVE;
            case SURVIVE -> planIndependentSurvival(owner);
            case PREPARE_GEAR -> planGearPreparation(owner);
            case PREPARE_MINING -> planMiningPreparation(owner);
            case BEAT_GAME -> planGameCompletion(owner);
        }
    }

    private void planGameCompletion(Player owner) {
        GoalStage previous = goalStage;
        boolean speedrun = speedrunMode();
        int blazeProgress = count(Material.BLAZE_ROD) * 2 + count(Material.BLAZE_POWDER) + count(Material.ENDER_EYE);
        boolean preparingForNether = bot.getWorld().getEnvironment() == World.Environment.NORMAL && blazeProgress < 12;
        if (bot.getWorld().getEnvironment() == World.Environment.THE_END) {
            goalStage = hasEndCrystals() ? GoalStage.END_CRYSTALS : GoalStage.DRAGON;
        } else if (preparingForNether && woodCount() + totalPlanks() < (speedrun ? 10 : 16)) {
            goalStage = GoalStage.FOUNDATIONS;
        } else if (preparingForNether && (toolTier(bestOwnedTool("_PICKAXE")) < 2 || !hasTool("_SWORD") || count(Material.COBBLESTONE) < 13)) {
            goalStage = GoalStage.STONE_TOOLS;
        } else if (needsNewNetherPortal() && count(Material.OBSIDIAN) < 10 && toolTier(bestOwnedTool("_PICKAXE")) < 3) {
            goalStage = GoalStage.IRON_PICKAXE;
        } else if (needsNewNetherPortal() && count(Material.OBSIDIAN) < 10 && toolTier(bestOwnedTool("_PICKAXE")) < 4 && count(Material.DIAMOND) < 3) {
            goalStage = GoalStage.DIAMONDS;
        } else if (needsNewNetherPortal() && count(Material.OBSIDIAN) < 10 && toolTier(bestOwnedTool("_PICKAXE")) < 4) {
            goalStage = GoalStage.DIAMOND_PICKAXE;
        } else if (needsNewNetherPortal() && count(Material.OBSIDIAN) < 10) {
            goalStage = GoalStage.OBSIDIAN;
        } else if (needsNewNetherPortal()) {
            goalStage = GoalStage.NETHER_PORTAL;
        } else if (blazeProgress < 12) {
            goalStage = GoalStage.BLAZE_RODS;
        } else if (count(Material.ENDER_PEARL) + count(Material.ENDER_EYE) < 12) {
            goalStage = GoalStage.ENDER_PEARLS;
        } else if (count(Material.ENDER_EYE) < 12) {
            goalStage = GoalStage.EYES_OF_ENDER;
        } else if (foodCount() >= (speedrun ? 4 : 8)
                && (speedrun || (count(Material.BOW) != 0 && count(Material.ARROW) >= 16))) {
            goalStage = GoalStage.STRONGHOLD;
        } else {
            goalStage = GoalStage.END_PREPARATION;
        }
        announceStageChange(previous);

        switch (goalStage) {
            case FOUNDATIONS -> queueAndStart(new PlannedTask(TaskKind.RESOURCE, "WOOD", speedrun ? 12 : 24,
                    speedrun ? "only the wood needed for immediate progression" : "a small reserve for essential recipes", 0), owner);
            case STONE_TOOLS -> {
                int stoneTarget = 13;
                if (count(Material.COBBLESTONE) < stoneTarget) {
                    queueAndStart(new PlannedTask(TaskKind.RESOURCE, "COBBLESTONE", speedrun ? 13 : 16,
                            speedrun ? "a pickaxe, sword, and furnace with no optional armor" : "stone for a pickaxe, sword, and furnace", 0), owner);
                } else {
                    if (toolTier(bestOwnedTool("_PICKAXE")) < 2) performCraft(Material.STONE_PICKAXE, true);
                    if (!hasTool("_SWORD")) performCraft(Material.STONE_SWORD, true);
                    nextPlannerTick = 0;
                }
            }
            case IRON_PICKAXE -> {
                int needed = progressionIronIngotsNeeded();
                if (ironSupplyCount() < needed) {
                    queueAndStart(new PlannedTask(TaskKind.MINE, "iron", needed,
                            "only the three iron needed for an obsidian-capable progression pickaxe", 0), owner);
                }
                else {
                    if (count(Material.IRON_INGOT) < needed && beginSmelt("iron")) {
                        lastPlanReason = "I have the three raw iron needed for progression, so I am smelting it instead of mining for armor.";
                        return;
                    }
                    if (toolTier(bestOwnedTool("_PICKAXE")) < 3) performCraft(Material.IRON_PICKAXE, false);
                    nextPlannerTick = 0;
                }
            }
            case DIAMONDS -> queueAndStart(new PlannedTask(TaskKind.MINE, "diamond", 3,
                    "a diamond-depth mining expedition", 0), owner);
            case DIAMOND_PICKAXE -> {
                if (performCraft(Material.DIAMOND_PICKAXE, true)) {
                    lastPlanReason = "I crafted the diamond pickaxe required to harvest obsidian safely.";
                    nextPlannerTick = 0;
                }
            }
            case OBSIDIAN -> queueAndStart(new PlannedTask(TaskKind.RESOURCE, "OBSIDIAN", 10,
                    "ten obsidian for a Nether portal", 0), owner);
            case NETHER_PORTAL -> prepareAndBuildNetherPortal(owner);
            case BLAZE_RODS -> {
                if (bot.getWorld().getEnvironment() == World.Environment.NETHER) approachNetherFortress(owner);
                else approachRememberedPortal(owner, "the Nether for blaze rods");
            }
            case ENDER_PEARLS -> queueAndStart(new PlannedTask(TaskKind.HOSTILE, "ENDERMAN", 12,
                    "an ender-pearl hunt", 0), owner);
            case EYES_OF_ENDER -> {
                if (count(Material.BLAZE_POWDER) < 12 && count(Material.BLAZE_ROD) > 0) performCraft(Material.BLAZE_POWDER, true);
                else if (count(Material.ENDER_EYE) < 12) performCraft(Material.ENDER_EYE, true);
                nextPlannerTick = Bukkit.getCurrentTick() + 30;
            }
            case END_PREPARATION -> prepareForEnd(owner);
            case STRONGHOLD -> executeStrongholdStage(owner);
            case END_CRYSTALS -> {
                if (attackNearestEndCrystal()) {
                    lastPlanReason = "I am destroying the End crystals before attacking the dragon.";
                } else {
                    lastPlanReason = "I am repositioning to reach the remaining End crystals.";
                }
            }
            case DRAGON -> {
                beginHostileHunt("ENDER_DRAGON");
                lastPlanReason = speedrun
                        ? "All detectable crystals are gone; I am committing directly to the dragon instead of collecting optional upgrades."
                        : "All detectable End crystals are gone, so I am fighting the Ender Dragon.";
            }
            case ASSESS, COMPLETE, NONE -> { }
        }
    }

    private void planGearPreparation(Player owner) {
        if (woodCount() + totalPlanks() < 24) {
            queueAndStart(new PlannedTask(TaskKind.RESOURCE, "WOOD", 40, "tool-making wood", 0), owner);
        } else if (ironSupplyCount() < 24) {
            queueAndStart(new PlannedTask(TaskKind.MINE, "iron", 24, "iron for a complete equipment set", 0), owner);
        } else if (count(Material.IRON_INGOT) < 24 && beginSmelt("iron")) {
            lastPlanReason = "I verified that the ore still needs smelting before it can become equipment.";
        } else {
            for (Material item : List.of(Material.IRON_PICKAXE, Material.IRON_AXE, Material.IRON_SWORD, Material.SHIELD,
                    Material.IRON_CHESTPLATE, Material.IRON_LEGGINGS, Material.IRON_HELMET, Material.IRON_BOOTS)) {
                if (count(item) == 0 && (armorSlot(item) == null || equippedArmor(armorSlot(item)) == null)) performCraft(item, false);
            }
            equipBestArmor(false);
            boolean ready = hasTool("_PICKAXE") && hasTool("_AXE") && hasTool("_SWORD") && count(Material.SHIELD) > 0
                    && equippedChestplate != null && equippedLeggings != null && equippedHelmet != null && equippedBoots != null;
            if (ready) {
                goalState = GoalState.COMPLETE;
                goalStage = GoalStage.COMPLETE;
                mindDirty = true;
                lastPlanReason = "Verified a practical iron tool, weapon, shield, and armor loadout.";
                speakAction("Gear objective complete. I verified my tools, weapon, shield, and armor instead of stopping after one craft.");
            } else {
                lastPlanReason = "Some equipment crafts still lack usable ingots; I will recheck instead of falsely declaring completion.";
                nextPlannerTick = Bukkit.getCurrentTick() + 80;
            }
        }
    }

    private int progressionIronIngotsNeeded() { return toolTier(bestOwnedTool("_PICKAXE")) < 3 ? 3 : 0; }

    private boolean needsNewNetherPortal() {
        return bot.getWorld().getEnvironment() == World.Environment.NORMAL && !hasRememberedPortalIn(bot.getWorld());
    }

    private int ironSupplyCount() { return count(Material.IRON_INGOT) + count(Material.RAW_IRON) + count(Material.IRON_ORE) + count(Material.DEEPSLATE_IRON_ORE); }

    private void planMiningPreparation(Player owner) {
        if (count(Material.TORCH) < 24) {
            if (count(Material.COAL) + count(Material.CHARCOAL) > 0 && performCraft(Material.TORCH, false)) {
                lastPlanReason = "I converted available fuel into torches and will verify the full lighting reserve.";
                nextPlannerTick = Bukkit.getCurrentTick() + 30;
            } else if (woodCount() > 0 && woodCount() + totalPlanks() >= 2 && beginSmelt("charcoal")) {
                lastPlanReason = "The mining kit lacks coal, so I am making charcoal instead of repeatedly gathering unusable wood.";
            } else queueAndStart(new PlannedTask(TaskKind.RESOURCE, "WOOD", 32, "wood and furnace fuel for mining supplies", 0), owner);
        } else if (foodCount() < 8) {
            queueAndStart(new PlannedTask(TaskKind.ANIMAL_HUNT, "animals", 4, "food for a mining trip", 0), owner);
        } else if (!hasTool("_PICKAXE")) planGearPreparation(owner);
        else {
            goalState = GoalState.COMPLETE;
            goalStage = GoalStage.COMPLETE;
            mindDirty = true;
            lastPlanReason = "Verified food, torches, and a usable pickaxe for the expedition.";
            speakAction("Mining preparation complete: I verified food, light, and a working pickaxe.");
        }
    }

    private void planIndependentSurvival(Player owner) {
        if (foodCount() < 6) queueAndStart(new PlannedTask(TaskKind.ANIMAL_HUNT, "animals", 4, "renewing food reserves", 0), owner);
        else if (woodCount() + totalPlanks() < 32) queueAndStart(new PlannedTask(TaskKind.RESOURCE, "WOOD", 48, "renewing wood reserves", 0), owner);
        else {
            setModePreservingTask(curiosity > caution ? Mode.EXPLORE : Mode.SURVIVE);
            lastPlanReason = curiosity > caution
                    ? "Needs are stable, so my curious personality favors a bounded scouting trip."
                    : "Needs are stable, but my cautious personality favors local survival improvements.";
            nextPlannerTick = Bukkit.getCurrentTick() + 1200;
        }
    }

    private void queueAndStart(PlannedTask task, Player owner) {
        taskStack.addFirst(task);
        failedPlanChecks = 0;
        startPlannedTask(task, owner);
        save();
    }

    private boolean startPlannedTask(PlannedTask task, Player owner) {
        lastPlanReason = "The next verified subgoal is " + task.label() + ".";
        return switch (task.kind()) {
            case RESOURCE -> { boolean started = beginGather(task.target()); if (started) resumeSurviveAfterGather = true; yield started; }
            case MINE -> { beginStripMine(owner); yield true; }
            case HOSTILE -> { beginHostileHunt(task.target()); yield true; }
            case ANIMAL_HUNT -> { boolean started = beginAnimalHunt(task.target()); if (started) resumeSurviveAfterHunt = true; yield started; }
        };
    }

    private boolean plannedTaskRunning(PlannedTask task) {
        return switch (task.kind()) {
            case RESOURCE -> mode == Mode.GATHER;
            case MINE -> mode == Mode.STRIP_MINE;
            case HOSTILE -> mode == Mode.GUARD && hostilePreference != null;
            case ANIMAL_HUNT -> mode == Mode.HUNT;
        };
    }

    private boolean plannedTaskSatisfied(PlannedTask task) {
        return switch (task.kind()) {
            case RESOURCE -> task.target().equals("WOOD") ? woodCount() + totalPlanks() >= task.requiredAmount() : count(Material.matchMaterial(task.target())) >= task.requiredAmount();
            case MINE -> task.target().contains("iron") ? count(Material.IRON_INGOT) + count(Material.RAW_IRON) + count(Material.IRON_ORE) + count(Material.DEEPSLATE_IRON_ORE) >= task.requiredAmount() : count(Material.DIAMOND) >= Math.max(3, task.requiredAmount());
            case HOSTILE -> task.target().equals("BLAZE") ? count(Material.BLAZE_ROD) * 2 + count(Material.BLAZE_POWDER) + count(Material.ENDER_EYE) >= task.requiredAmount() * 2 : task.target().equals("ENDERMAN") ? count(Material.ENDER_PEARL) + count(Material.ENDER_EYE) >= task.requiredAmount() : false;
            case ANIMAL_HUNT -> foodCount() >= task.requiredAmount();
        };
    }

    private void announceStageChange(GoalStage previous) {
        if (previous == goalStage) return;
        failedPlanChecks = 0;
        mindDirty = true;
        speakAction("Progress check: my next Minecraft milestone is " + goalStage.name().toLowerCase(Locale.ROOT).replace('_', ' ') + ".");
    }

    private void approachRememberedPortal(Player owner, String purpose) {
        RememberedPlace portal = worldMemory.get("nether_portal");
        if (portal == null || portal.location().getWorld() != bot.getWorld()) {
            goalState = GoalState.BLOCKED;
            mindDirty = true;
            lastPlanReason = "No Nether portal is present in my persistent world model.";
            speakAction("I have the surface gear, but I haven't seen a Nether portal. Build or show me one and I'll remember it and continue the plan.");
            return;
        }
        if (bot.getLocation().distanceSquared(portal.location()) <= 12.25) {
            bot.getPathfinder().moveTo(portal.location(), 1.0);
            lastPlanReason = "I reached the remembered portal and am stepping into it for " + purpose + ".";
            nextPlannerTick = Bukkit.getCurrentTick() + 100;
        } else {
            if (mode != Mode.NAVIGATE) beginNavigation("memory|nether_portal", owner);
            lastPlanReason = "I remember a Nether portal and am returning to it for " + purpose + ".";
        }
    }

    private void approachNetherFortress(Player owner) {
        if (bot.getWorld().getEnvironment() != World.Environment.NETHER) return;
        LivingEntity visibleBlaze = bot.getNearbyEntities(48, 32, 48).stream().filter(entity -> entity instanceof LivingEntity living && living.getType() == EntityType.BLAZE).map(LivingEntity.class::cast).filter(bot::hasLineOfSight).findFirst().orElse(null);
        if (visibleBlaze != null) { queueAndStart(new PlannedTask(TaskKind.HOSTILE, "BLAZE", 6, "a blaze-rod hunt", 0), owner); return; }
        RememberedPlace fortress = worldMemory.get("nether_fortress_target");
        if (fortress == null || fortress.location().getWorld() != bot.getWorld()) {
            Location found = bot.getWorld().locateNearestStructure(bot.getLocation(), StructureType.NETHER_FORTRESS, 128, false);
            if (found == null) { setModePreservingTask(Mode.EXPLORE); lastPlanReason = "No Nether fortress was found in this search region, so I am scouting before retrying."; nextPlannerTick = Bukkit.getCurrentTick() + 600; return; }
            rememberPlace("nether_fortress_target", found, 100, "located while pursuing blaze rods");
            fortress = worldMemory.get("nether_fortress_target");
        }
        Location target = fortress.location();
        double horizontal = Math.hypot(target.getX() - bot.getLocation().getX(), target.getZ() - bot.getLocation().getZ());
        if (horizontal > 48) {
            Vector direction = target.toVector().subtract(bot.getLocation().toVector()).setY(0).normalize();
            Location projected = bot.getLocation().clone().add(direction.multiply(Math.min(150, horizontal - 32)));
            Location safe = findSafeDestination(projected, 12);
            if (safe != null) beginNavigation("coords|" + safe.getBlockX() + "|" + safe.getBlockY() + "|" + safe.getBlockZ(), owner);
            else setModePreservingTask(Mode.EXPLORE);
            lastPlanReason = "I am traveling toward a located Nether fortress before hunting blazes.";
        } else {
            beginHostileHunt("BLAZE");
            lastPlanReason = "I reached the fortress region and am searching its reachable corridors for blazes.";
        }
    }

    private void approachRememberedEndPortal(Player owner) {
        RememberedPlace portal = worldMemory.get("end_portal");
        if (portal == null || portal.location().getWorld() != bot.getWorld()) return;
        goalState = GoalState.ACTIVE;
        mindDirty = true;
        if (bot.getLocation().distanceSquared(portal.location()) <= 12.25) {
            bot.getPathfinder().moveTo(portal.location(), 1.0);
            lastPlanReason = "I found the remembered End portal and am stepping into it to continue the dragon objective.";
            nextPlannerTick = Bukkit.getCurrentTick() + 100;
        } else {
            if (mode != Mode.NAVIGATE) { beginNavigation("memory|end_portal", owner); lastPlanReason = "I remember the activated End portal and am returning to it."; }
        }
    }

    private boolean hasRememberedPortalIn(World world) {
        RememberedPlace portal = worldMemory.get("nether_portal");
        if (portal == null || portal.location().getWorld() != world) return false;
        Block center = portal.location().getBlock();
        for (int x = -2; x <= 2; x++) for (int y = -2; y <= 3; y++) for (int z = -2; z <= 2; z++) if (center.getRelative(x, y, z).getType() == Material.NETHER_PORTAL) return true;
        // The remembered portal is gone, so forget it.
        worldMemory.remove("nether_portal");
        mindDirty = true;
        return false;
    }

    private void prepareAndBuildNetherPortal(Player owner) {
        if (count(Material.FLINT_AND_STEEL) == 0) {
            if (count(Material.FLINT) > 0 && count(Material.IRON_INGOT) > 0 && performCraft(Material.FLINT_AND_STEEL, true)) { lastPlanReason = "I made flint and steel to ignite the portal."; nextPlannerTick = 0; return; }
            if (count(Material.FLINT) == 0 && mode != Mode.GATHER) { beginGather("GRAVEL"); resumeSurviveAfterGather = true; lastPlanReason = "I need flint, so I am harvesting gravel before constructing the portal."; return; }
            if (count(Material.IRON_INGOT) == 0) {
                if (ironSupplyCount() < 1) queueAndStart(new PlannedTask(TaskKind.MINE, "iron", 1, "one iron for flint and steel", 0), owner);
                else if (beginSmelt("iron")) lastPlanReason = "I already have raw iron, so I am smelting one ingot for the portal lighter instead of mining more.";
                return;
            }
        }
        if (count(Material.OBSIDIAN) < 10) { queueAndStart(new PlannedTask(TaskKind.RESOURCE, "OBSIDIAN", 10, "portal-frame obsidian", 0), owner); return; }
        if (placeSurvivalNetherPortal()) { lastPlanReason = "I built and lit a complete ten-obsidian Nether portal."; nextPlannerTick = 0; }
        else { lastPlanReason = "The nearby portal site was obstructed, so I will choose another safe position."; setModePreservingTask(Mode.EXPLORE); nextPlannerTick = Bukkit.getCurrentTick() + 100; }
    }

    private boolean placeSurvivalNetherPortal() {
        if (bot.getWorld().getEnvironment() != World.Environment.NORMAL || !plugin.getConfig().getBoolean("actions.allow-block-placing", true)) return false;
        Location feet = findSafeDestination(bot.getLocation(), 8);
        if (feet == null) return false;
        Block origin = feet.getBlock().getRelative(-1, -1, 2);
        // Frame is the outline of a 4x5 rectangle without its four corners.
        List<Block> frame = new ArrayList<>();
        for (int x = 0; x < 4; x++) for (int y = 0; y < 5; y++) if ((y==0 || y==4) && (x==0 || x==3)) { } else if (x==0||x==3||y==0||y==4) frame.add(origin.getRelative(x,y,0));
        List<Block> interior = new ArrayList<>();
        for (int x = 1; x <= 2; x++) for (int y = 1; y <= 3; y++) interior.add(origin.getRelative(x,y,0));
        if (frame.size() != 10 || frame.stream().anyMatch(block -> block.getState() instanceof TileState || (block.getY() != origin.getY() && !block.isPassable())) || interior.stream().anyMatch(block -> !block.isPassable())) return false;
        for (Block block : frame) { EntityChangeBlockEvent event = new EntityChangeBlockEvent(bot, block, Material.OBSIDIAN.createBlockData()); Bukkit.getPluginManager().callEvent(event); if (event.isCancelled()) return false; }
        for (Block block : frame) block.setType(Material.OBSIDIAN, true);
        remove(Material.OBSIDIAN, 10);
        for (Block block : interior) { BlockData data = Material.NETHER_PORTAL.createBlockData(); if (data instanceof Orientable orientable) orientable.setAxis(Axis.X); block.setBlockData(data, true); }
        damageOwnedItem(Material.FLINT_AND_STEEL, 1);
        blocksPlacedLifetime += 16;
        rememberPlace("nether_portal", interior.getFirst().getLocation().add(0.5, 0.5, 0.5), 100, "portal built during Ender Dragon progression");
        bot.getWorld().playSound(origin.getLocation(), Sound.ITEM_FLINTANDSTEEL_USE, 1.0F, 1.0F);
        save();
        return true;
    }

    private void executeStrongholdStage(Player owner) {
        if (bot.getWorld().getEnvironment() == World.Environment.NETHER) { approachRememberedPortal(owner, "returning to the Overworld for the stronghold"); return; }
        if (bot.getWorld().getEnvironment() == World.Environment.THE_END) return;
        RememberedPlace activePortal = worldMemory.get("end_portal");
        if (activePortal != null && activePortal.location().getWorld() == bot.getWorld()) { approachRememberedEndPortal(owner); return; }
        if (activateNearbyEndPortal()) { nextPlannerTick = 0; return; }
        RememberedPlace stronghold = worldMemory.get("stronghold_target");
        if (stronghold == null || stronghold.location().getWorld() != bot.getWorld()) {
            int searchRadius = Math.max(64, Math.min(256, plugin.getConfig().getInt("actions.stronghold-search-radius-chunks", 192)));
            Location found = bot.getWorld().locateNearestStructure(bot.getLocation(), StructureType.STRONGHOLD, searchRadius, false);
            if (found == null) {
                setModePreservingTask(Mode.EXPLORE);
                lastPlanReason = "No stronghold was found inside the current Eye search radius, so I am relocating before another throw.";
                speakAction("My Eye search did not find a stronghold here. I'll relocate safely and retry instead of abandoning the goal.");
                nextPlannerTick = Bukkit.getCurrentTick() + 1200;
                return;
            }
            rememberPlace("stronghold_target", found, 100, "triangulated by consuming and following Eyes of Ender");
            throwProgressionEye(found);
            stronghold = worldMemory.get("stronghold_target");
        }
        Location target = stronghold.location();
        double distance = bot.getLocation().distance(target);
        if (distance > 72.0) {
            throwProgressionEye(target);
            Vector direction = target.toVector().subtract(bot.getLocation().toVector()).setY(0);
            double leg = Math.min(160.0, Math.max(48.0, distance - 48.0));
            Location projected = bot.getLocation().clone().add(direction.normalize().multiply(leg));
            projected.setY(bot.getWorld().getHighestBlockYAt(projected.getBlockX(), projected.getBlockZ()) + 1);
            beginNavigation("coords|" + projected.getBlockX() + "|" + projected.getBlockY() + "|" + projected.getBlockZ(), owner);
            lastPlanReason = "I threw an Eye and am following it toward the triangulated stronghold in safe travel legs.";
        } else if (mode != Mode.STRIP_MINE) {
            beginStripMine(owner);
            lastPlanReason = "I reached the stronghold region and am cutting a safe staircase while searching for portal frames.";
        }
    }

    private void throwProgressionEye(Location target) {
        if (count(Material.ENDER_EYE) <= 0 || target == null || target.getWorld() != bot.getWorld()) return;
        Vector direction = target.toVector().subtract(bot.getLocation().toVector()).setY(0);
        if (direction.lengthSquared() < 1.0) return;
        Location signalTarget = bot.getEyeLocation().clone().add(direction.normalize().multiply(Math.min(48.0, bot.getLocation().distance(target)))).add(0, 8, 0);
        EnderSignal signal = bot.getWorld().spawn(bot.getEyeLocation(), EnderSignal.class);
        signal.setTargetLocation(signalTarget);
        signal.setDropItem(false);
        signal.setItem(new ItemStack(Material.ENDER_EYE));
        if (random.nextDouble() < 0.20) remove(Material.ENDER_EYE, 1);
        swingMainHand();
        bot.getWorld().playSound(bot.getLocation(), Sound.ENTITY_ENDER_EYE_LAUNCH, 0.8f, 1.0f);
    }

    private boolean activateNearbyEndPortal() {
        Block center = bot.getLocation().getBlock();
        List<Block> frames = new ArrayList<>();
        for (int x=-18; x<=18; x++) for (int y=-24; y<=24; y++) for (int z=-18; z<=18; z++) {
            Block block = center.getRelative(x,y,z);
            if (block.getType() == Material.END_PORTAL) { rememberPlace("end_portal", block.getLocation().add(0.5, 0.5, 0.5), 100, "activated End portal"); setModePreservingTask(Mode.SURVIVE); return true; }
            if (block.getType() == Material.END_PORTAL_FRAME) frames.add(block);
        }
        if (frames.size() < 12) return false;
        long empty = frames.stream().filter(b -> b.getBlockData() instanceof EndPortalFrame f && !f.hasEye()).count();
        if (count(Material.ENDER_EYE) < empty) return false;
        for (Block frameBlock : frames) {
            if (frameBlock.getBlockData() instanceof EndPortalFrame frame && !frame.hasEye()) {
                frame.setEye(true);
                // Lets protection plugins veto the frame change before it is applied.
                EntityChangeBlockEvent protectionCheck = new EntityChangeBlockEvent(bot, frameBlock, frame);
                Bukkit.getPluginManager().callEvent(protectionCheck);
                if (protectionCheck.isCancelled()) { lastPlanReason = "Portal-frame interaction was blocked by region protection."; return false; }
                frameBlock.setBlockData(frame, true);
                remove(Material.ENDER_EYE, 1);
                swingMainHand();
            }
        }
        Block origin = frames.getFirst();
        for (int x=-4; x<=4; x++) for (int y=-2; y<=2; y++) for (int z=-4; z<=4; z++) {
            Block portal = origin.getRelative(x,y,z);
            if (portal.getType() == Material.END_PORTAL) {
                rememberPlace("end_portal", portal.getLocation().add(0.5,0.5,0.5), 100, "portal activated with Eyes of Ender");
                setModePreservingTask(Mode.SURVIVE);
                speakAction("I found the portal room, filled every empty frame, and activated the End portal.");
                save();
                return true;
            }
        }
        return false;
    }

    private void prepareForEnd(Player owner) {
        int minimumFood = speedrunMode() ? 4 : 8;
        if (foodCount() < minimumFood) {
            queueAndStart(new PlannedTask(TaskKind.ANIMAL_HUNT, "animals", minimumFood, speedrunMode() ? "minimum food for the dragon rush" : "a compact food reserve for the End fight", 0), owner);
            return;
        }
        if (speedrunMode()) {
            lastPlanReason = "Speedrun loadout verified: minimum food is ready, so bow, arrows, armor, enchanting, and other optional preparation are skipped.";
            nextPlannerTick = 0L;
            return;
        }
        if (count(Material.BOW) == 0) {
            if (performCraft(Material.BOW, true)) lastPlanReason = "I crafted a bow for crystals and dragon passes.";
            else { beginHostileHunt("SPIDER"); lastPlanReason = "I need bow string, so I am hunting visible spiders before the End trip."; }
            return;
        }
        if (count(Material.ARROW) < 16) {
            if (performCraft(Material.ARROW, true)) lastPlanReason = "I am crafting the arrow reserve needed for End crystals.";
            else { beginHostileHunt("SKELETON"); lastPlanReason = "I need more arrows, so I am hunting visible skeletons before entering the End."; }
            return;
        }
    }

    private boolean hasEndCrystals() {
        return bot.getWorld().getEnvironment() == World.Environment.THE_END && bot.getWorld().getEntitiesByClass(EnderCrystal.class).stream().anyMatch(Entity::isValid);
    }

    private boolean speedrunMode() {
        if (longTermGoal != LongTermGoal.BEAT_GAME || goalDetail == null) return false;
        String detail = goalDetail.toLowerCase(Locale.ROOT);
        return detail.contains("speedrun") || detail.contains("fast") || detail.contains("rush");
    }

    private boolean attackNearestEndCrystal() {
        if (bot.getWorld().getEnvironment() != World.Environment.THE_END) return false;
        Entity crystal = bot.getNearbyEntities(72, 128, 72).stream()
                .filter(e -> e.getType() == EntityType.END_CRYSTAL && e.isValid())
                .min(Comparator.comparingInt((Entity e) -> bot.hasLineOfSight(e) ? 0 : 1)
                        .thenComparingDouble(e -> e.getLocation().distanceSquared(bot.getLocation())))
                .orElse(null);
        if (crystal == null) return false;
        if (!bot.hasLineOfSight(crystal)) {
            Location eye = bot.getEyeLocation();
            Vector ray = crystal.getLocation().add(0, 0.8, 0).toVector().subtract(eye.toVector());
            RayTraceResult obstructed = bot.getWorld().rayTraceBlocks(eye, ray.clone().normalize(), ray.length(), FluidCollisionMode.NEVER, true);
            if (obstructed != null && obstructed.getHitBlock() != null && obstructed.getHitBlock().getType() == Material.IRON_BARS && obstructed.getHitBlock().getLocation().distanceSquared(bot.getLocation()) <= 25.0) {
                breakWorkBlock(obstructed.getHitBlock());
                return true;
            }
            Location position = findSafeDestination(new Location(bot.getWorld(), crystal.getLocation().getX(), bot.getLocation().getY(), crystal.getLocation().getZ()), 14);
            if (position != null) smartMoveTo(position, 1.2);
            return true;
        }
        double distanceSquared = crystal.getLocation().distanceSquared(bot.getLocation());
        if (distanceSquared < 49.0) {
            Vector fromCrystal = bot.getLocation().toVector().subtract(crystal.getLocation().toVector()).setY(0);
            if (fromCrystal.lengthSquared() > 0.1) {
                Location position = findSafeDestination(bot.getLocation().clone().add(fromCrystal.normalize().multiply(9)), 5);
                if (position != null) smartMoveTo(position, 1.25);
            }
            return true;
        }
        if (count(Material.BOW) <= 0 || count(Material.ARROW) <= 0) return false;
        if (Bukkit.getCurrentTick() < nextRangedAttackTick) return true;

        Location eye = bot.getEyeLocation();
        Vector aim = crystal.getLocation().add(0, 0.8, 0).toVector().subtract(eye.toVector());
        double distance = aim.length();
        RayTraceResult blocked = bot.getWorld().rayTraceBlocks(eye, aim.clone().normalize(), distance, FluidCollisionMode.NEVER, true);
        if (blocked != null) return false;
        var arrow = bot.launchProjectile(Arrow.class);
        arrow.setShooter(bot);
        arrow.setVelocity(aim.normalize().multiply(2.65));
        remove(Material.ARROW, 1);
        damageOwnedItem(Material.BOW, 1);
        swingMainHand();
        bot.getWorld().playSound(bot.getLocation(), Sound.ENTITY_ARROW_SHOOT, 0.85f, 1.05f);
        nextRangedAttackTick = Bukkit.getCurrentTick() + 32;
        return true;
    }

    private void cooperateWithNearbyAI() {
        if (plugin.companions() == null || !summoned()) return;
        List<CompanionManager> nearby = plugin.companions().nearby(this, 18.0);
        if (nearby.isEmpty()) return;
        CompanionManager other = nearby.getFirst();
        worldMemory.values().stream().max(Comparator.comparingInt(RememberedPlace::confidence)).ifPresent(best -> {
            String key = worldMemory.entrySet().stream().filter(e -> e.getValue() == best).map(Map.Entry::getKey).findFirst().orElse("");
            if (!key.isBlank()) {
                RememberedPlace shared = other.worldMemory.get(key);
                if (shared == null || shared.confidence() < best.confidence() - 10) other.rememberPlace(key, best.location(), Math.max(30, best.confidence() - 8), "reported by " + name());
            }
        });
        if (other.mode == Mode.BUILD) donateCivilizationMaterials(other, 12);
        if (sociability >= 60 && Bukkit.getCurrentTick() >= nextSocialTick) startAIDialogue();
    }

    private void attemptPendingRespawn() {
        if (!respawnPending || Bukkit.getCurrentTick() < respawnEligibleTick) return;
        Player returningOwner = owner();
        if (returningOwner == null || !returningOwner.isOnline()) return;
        respawnPending = false;
        ownerOfflineSuspended = false;
        bot = returningOwner.getWorld().spawn(safeNear(returningOwner.getLocation()), Zombie.class, this::configure, CreatureSpawnEvent.SpawnReason.CUSTOM);
        mannequin = spawnMannequin(bot.getLocation());
        syncEquippedArmor();
        save();
        speak("Ouch. I'm back—and I remember everything.");
    }

    private void suspendWhileOwnerOffline() {
        if (ownerOfflineSuspended || bot == null || !bot.isValid()) return;
        ownerOfflineSuspended = true;
        bot.setTarget(null);
        bot.getPathfinder().stopPathfinding();
        bot.setAI(false);
        bot.setInvulnerable(true);
        if (mannequin != null && mannequin.isValid()) mannequin.setInvulnerable(true);
    }

    private void resumeAfterOwnerReturns() {
        if (!ownerOfflineSuspended || bot == null || !bot.isValid()) return;
        ownerOfflineSuspended = false;
        bot.setAI(true);
        bot.setInvulnerable(false);
        if (mannequin != null && mannequin.isValid()) mannequin.setInvulnerable(false);
        lastMovementCheck = bot.getLocation().clone();
        stuckTicks = 0;
        nextPathRefreshTick = 0L;
        lastUsefulActivityTick = Bukkit.getCurrentTick();
        if (plugin.getConfig().getBoolean("presence.return-greetings", true) && Bukkit.getCurrentTick() >= nextReturnGreetingTick) {
            nextReturnGreetingTick = Bukkit.getCurrentTick() + 1200L;
            speak("Welcome back. " + taskStatus() + ".");
        }
    }

    private void updatePersonalNightResponse() {
        if (civilizationCenter != null || bot == null || !bot.isValid()) return;
        long time = bot.getWorld().getTime();
        boolean night = bot.getWorld().getEnvironment() == World.Environment.NORMAL && time >= 12500L && time < 23500L;
        if (night && !nightResponseActive) beginNightResponse(null, true);
        else if (!night && nightResponseActive) endNightResponse();
    }

    private void syncVisual() {
        if (bot == null || !bot.isValid() || bot.isDead()) {
            if (mannequin != null && mannequin.isValid()) mannequin.remove();
            mannequin = null;
            return;
        }
        if (mannequin == null || !mannequin.isValid() || mannequin.getWorld() != bot.getWorld()) {
            if (mannequin != null && mannequin.isValid()) mannequin.remove();
            mannequin = spawnMannequin(bot.getLocation());
        }
        Location target = bot.getLocation().clone();
        target.setYaw(bot.getBodyYaw());
        target.setPitch(bot.getPitch());
        Location current = mannequin.getLocation();
        double error = current.distanceSquared(target);
        long visualNow = Bukkit.getCurrentTick();
        boolean stationary = error < 0.0004 && bot.getVelocity().lengthSquared() < 0.0001 && mannequin.getVelocity().lengthSquared() < 0.0001
                && Math.abs(current.getYaw() - bot.getYaw()) < 1.0f && Math.abs(current.getPitch() - bot.getPitch()) < 1.0f
                && mannequin.getPose() == (bot.isSwimming() ? Pose.SWIMMING : bot.isSneaking() ? Pose.SNEAKING : Pose.STANDING)
                && bot.getTarget() == null;
        if (stationary && visualNow < nextIdleVisualTick) return;
        nextIdleVisualTick = visualNow + 5L;
        double hardSync = Math.max(0.75, plugin.getConfig().getDouble("companion.visual-hard-sync-distance", 1.75));
        if (error > hardSync * hardSync) {
            mannequin.teleport(target);
            mannequin.setVelocity(bot.getVelocity());
        } else {
            double correction = Math.max(0.05, Math.min(0.65, plugin.getConfig().getDouble("companion.visual-sync-correction", 0.32)));
            Vector velocity = target.toVector().subtract(current.toVector()).multiply(correction);
            mannequin.setVelocity(bot.getVelocity().clone().add(velocity));
            mannequin.setRotation(bot.getYaw(), bot.getPitch());
        }
        mannequin.setBodyYaw(bot.getBodyYaw());
        Pose wanted = bot.isSwimming() ? Pose.SWIMMING : bot.isSneaking() ? Pose.SNEAKING : Pose.STANDING;
        if (Mannequin.validPoses().contains(wanted) && mannequin.getPose() != wanted) mannequin.setPose(wanted);
        if (bot.getTarget() != null) mannequin.lookAt(bot.getTarget().getEyeLocation(), LookAnchor.EYES);
    }

    private void swingMainHand() { if (mannequin != null && mannequin.isValid()) mannequin.swingMainHand(); }

    private void updateNaturalLook(Player owner) {
        if (bot.getTarget() != null || Bukkit.getCurrentTick() < nextNaturalLookTick) return;
        if (focusedWorkMode()) return;
        nextNaturalLookTick = Bukkit.getCurrentTick() + 35 + random.nextInt(70);
        if (owner.getWorld() == bot.getWorld() && owner.getLocation().distanceSquared(bot.getLocation()) <= 196 && random.nextDouble() < 0.70) {
            bot.lookAt(owner.getEyeLocation());
            return;
        }
        List<LivingEntity> nearby = bot.getNearbyEntities(10, 5, 10).stream()
                .filter(LivingEntity.class::isInstance)
                .map(LivingEntity.class::cast)
                .filter(e -> e != bot && !(e instanceof Enemy) && !(e instanceof Player))
                .filter(e -> plugin.companions() == null || !plugin.companions().isCompanion(e))
                .sorted(Comparator.comparingDouble(e -> e.getLocation().distanceSquared(bot.getLocation())))
                .limit(4).toList();
        if (!nearby.isEmpty() && random.nextDouble() < 0.65) {
            bot.lookAt(nearby.get(random.nextInt(nearby.size())).getEyeLocation());
        } else if (plugin.companions() != null) {
            List<CompanionManager> others = plugin.companions().nearby(this, 10);
            if (!others.isEmpty() && random.nextBoolean()) bot.lookAt(others.get(random.nextInt(others.size())).bot().getEyeLocation());
            else {
                double yaw = random.nextDouble() * Math.PI * 2;
                bot.lookAt(bot.getEyeLocation().add(Math.cos(yaw) * 8, random.nextDouble() * 3 - 1, Math.sin(yaw) * 8));
            }
        }
    }

    private void updateNaturalMovement(Player owner) {
        long now = Bukkit.getCurrentTick();
        double horizontal = Math.hypot(bot.getVelocity().getX(), bot.getVelocity().getZ());
        boolean inconvenientEdge = (mode == Mode.BUILD || mode == Mode.ROAD || mode == Mode.STRIP_MINE)
                && !bot.getLocation().getBlock().getRelative(0, -1, 0).getType().isSolid();
        bot.setSneaking(inconvenientEdge || now < ambientSneakUntilTick);

        if (focusedWorkMode()) return;
        if (now >= nextAmbientGestureTick && bot.getTarget() == null && !(horizontal > 0.045)) {
            nextAmbientGestureTick = now + 90 + random.nextInt(190);
            if (owner.getWorld() == bot.getWorld() && owner.getLocation().distanceSquared(bot.getLocation()) < 64) {
                double choice = random.nextDouble();
                if (choice < 0.22) swingMainHand();
                else if (choice < 0.42) ambientSneakUntilTick = now + 12 + random.nextInt(18);
                else bot.lookAt(owner.getEyeLocation());
            }
        }
    }

    private void follow(Player owner) {
        Location destination = workAnchor(owner);
        double distance = bot.getLocation().distance(destination);
        double teleport = plugin.getConfig().getDouble("companion.teleport-distance", 36);
        double keep = plugin.getConfig().getDouble("companion.follow-distance", 5);
        if (distance > teleport) bot.teleport(safeNear(destination));
        else if (distance > keep) smartMoveTo(destination, 1.15);
        else if (bot.getTarget() == null) bot.getPathfinder().stopPathfinding();
        if (distance < 15) acquireHostile();
    }

    public boolean beginNavigation(String request, Player owner) {
        if (bot == null || !bot.isValid() || owner == null || request == null) {
            return false;
        }

        String[] parts = request.toLowerCase(Locale.ROOT).split("\\|");
        Location requestedTarget;
        String label;
        try {
            if (parts.length == 4 && parts[0].equals("coords")) {
                requestedTarget = new Location(
                    bot.getWorld(),
                    Double.parseDouble(parts[1]) + 0.5,
                    Double.parseDouble(parts[2]),
                    Double.parseDouble(parts[3]) + 0.5
                );
                label = parts[1] + ", " + parts[2] + ", " + parts[3];
            } else if (parts.length >= 2 && parts[0].equals("direction")) {
                double maximumDistance = Math.max(32.0D, plugin.getConfig().getDouble(
                    "actions.maximum-navigation-distance",
                    192.0D
                ));
                double distance = parts.length > 2 ? Double.parseDouble(parts[2]) : 32.0D;
                distance = Math.max(4.0D, Math.min(maximumDistance, distance));
                int xi = parts[1].equals("east") ? 1 : parts[1].equals("west") ? -1 : 0;
                int zi = parts[1].equals("south") ? 1 : parts[1].equals("north") ? -1 : 0;
                if (xi == 0 && zi == 0) {
                    return false;
                }
                requestedTarget = bot.getLocation().clone().add(xi * distance, 0.0D, zi * distance);
                label = parts[1] + " for " + Math.round(distance) + " blocks";
            } else if (parts.length == 1 && parts[0].equals("spawn")) {
                requestedTarget = bot.getWorld().getSpawnLocation();
                label = "world spawn";
            } else if (parts.length == 2 && parts[0].equals("memory")) {
                RememberedPlace place = worldMemory.get(parts[1]);
                if (place == null) {
                    return false;
                }
                requestedTarget = place.location().clone();
                label = parts[1].startsWith("waypoint_")
                    ? parts[1].substring("waypoint_".length()).replace('_', ' ')
                    : parts[1].replace('_', ' ');
            } else {
                return false;
            }
        } catch (NumberFormatException ignored) {
            return false;
        }

        double maximum = Math.max(32.0D, plugin.getConfig().getDouble(
            "actions.maximum-navigation-distance",
            192.0D
        ));
        if (!validLocationCoordinates(
            requestedTarget.getWorld(),
            requestedTarget.getX(),
            requestedTarget.getY(),
            requestedTarget.getZ()
        ) || requestedTarget.getWorld() != bot.getWorld()
            || requestedTarget.distanceSquared(bot.getLocation()) > maximum * maximum) {
            speakAction("That destination is outside my " + Math.round(maximum) + "-block navigation limit.");
            return false;
        }

        Location arrivalTarget = findSafeDestination(requestedTarget, 8);
        if (arrivalTarget == null) {
            speakAction("I couldn't identify safe footing near that destination.");
            return false;
        }
        setMode(Mode.NAVIGATE);
        navigationTarget = arrivalTarget;
        navigationLabel = label;
        navigationRetries = 0;
        smartMoveTo(navigationTarget, 1.1D);
        save();
        return true;
    }

    private void navigate() {
        if (navigationTarget == null || navigationTarget.getWorld() != bot.getWorld()) {
            setMode(Mode.FOLLOW);
            speakAction("I lost the destination, so I'm returning to follow mode.");
            return;
        }
        double distance = bot.getLocation().distanceSquared(navigationTarget);
        if (distance <= 4.0D) {
            String arrivalLabel = navigationLabel.isBlank() ? "the destination" : navigationLabel;
            setMode(Mode.STAY);
            speakAction("I've arrived at " + arrivalLabel + ".");
            return;
        }

        acquireHostile();
        if (bot.getTarget() == null) {
            smartMoveTo(navigationTarget, 1.1D);
        }
    }

    private void guard(Player owner) {
        acquireHostile();
        Location anchor = workAnchor(owner);
        double leash = Math.max(12.0D, plugin.getConfig().getDouble("companion.guard-distance", 32.0D));
        if (bot.getTarget() == null && bot.getLocation().distanceSquared(anchor) > leash * leash) {
            smartMoveTo(anchor, 1.05D);
            return;
        }
        // Patrol around the anchor once a settlement exists
        if (bot.getTarget() == null && civilizationCenter != null
            && (exploreTarget == null || bot.getLocation().distanceSquared(exploreTarget) < 5.0D
            || Bukkit.getCurrentTick() >= nextActionTick)) {
            double angle = random.nextDouble() * Math.PI * 2.0D;
            double distance = Math.max(8.0D, leash * (0.55D + random.nextDouble() * 0.35D));
            int x = anchor.getBlockX() + (int) Math.round(Math.cos(angle) * distance);
            int z = anchor.getBlockZ() + (int) Math.round(Math.sin(angle) * distance);
            exploreTarget = findSafeDestination(new Location(anchor.getWorld(), x + 0.5D, anchor.getY(), z + 0.5D), 6);
            nextActionTick = Bukkit.getCurrentTick() + 160L;
            if (exploreTarget != null) {
                smartMoveTo(exploreTarget, 1.05D);
            }
        } else if (bot.getTarget() == null && exploreTarget != null) {
            smartMoveTo(exploreTarget, 1.05D);
        }
    }

    private void raid() {
        LivingEntity target = raidTarget();
        if (target == null || !target.isValid() || target.isDead() || target.getHealth() <= 0.0D) {
            String finishedTarget = raidTargetName.isBlank() ? "the target" : raidTargetName;
            setMode(Mode.GUARD);
            speak("Raid on " + finishedTarget + " is over; the target is defeated or unavailable.");
            return;
        }
        if (target.getWorld() != bot.getWorld()) {
            String unavailable = raidTargetName;
            setMode(Mode.GUARD);
            speak("I can't pursue " + unavailable + " across dimensions, so I'm ending the raid order.");
            return;
        }
        double maximum = Math.max(48.0D, plugin.getConfig().getDouble("actions.raid-pursuit-distance", 256.0D));
        double distance = bot.getLocation().distanceSquared(target.getLocation());
        if (distance > maximum * maximum) {
            smartMoveTo(target.getLocation(), 1.25D);
            return;
        }
        if (bot.getTarget() != target) {
            bot.setTarget(target);
        }
        if (distance > 5.0D) {
            smartMoveTo(target.getLocation(), 1.25D);
        }
    }

    private void hungerGamesTick() {
        long now = Bukkit.getCurrentTick();
        autoEat();
        if (now < hungerGamesCombatTick) {
            if (bot.getTarget() != null) {
                bot.setTarget(null);
            }
            hungerGamesPrepare(now);
            return;
        }

        LivingEntity target = bot.getTarget();
        if (!isHungerGamesTarget(target) || target.getWorld() != bot.getWorld() || target.isDead()
            || !target.isValid()) {
            target = nearestHungerGamesTarget();
            bot.setTarget(target);
        }
        if (target != null) {
            if (tryRangedAttack(target)) {
                return;
            }
            double distance = target.getLocation().distanceSquared(bot.getLocation());
            if (distance > 4.0D) {
                smartMoveTo(target.getLocation(), 1.28D);
            }
            return;
        }

        Location center = hungerGamesCenter;
        if (center == null || center.getWorld() != bot.getWorld()) {
            return;
        }
        double arenaRadius = Math.max(48.0D, plugin.getConfig().getDouble("hunger-games.arena-radius", 192.0D));
        if (bot.getLocation().distanceSquared(center) > arenaRadius * arenaRadius) {
            smartMoveTo(center, 1.2D);
            return;
        }
        if (exploreTarget == null || bot.getLocation().distanceSquared(exploreTarget) < 6.0D
            || now >= nextActionTick) {
            double angle = random.nextDouble() * Math.PI * 2.0D;
            double distance = 12.0D + random.nextDouble() * Math.min(48.0D, arenaRadius * 0.6D);
            exploreTarget = findSafeDestination(center.clone().add(Math.cos(angle) * distance, 0.0D,
                Math.sin(angle) * distance), 8);
            nextActionTick = now + 160L;
        }
        if (exploreTarget != null) {
            smartMoveTo(exploreTarget, 1.15D);
        }
    }

    private void hungerGamesPrepare(long now) {
        if (hungerGamesSeekCornucopia && lootHungerGamesChest()) {
            return;
        }
        if (now >= nextActionTick && craftHungerGamesUpgrade()) {
            nextActionTick = now + 20L;
            equipmentDirty = true;
            return;
        }
        if (hungerGamesHarvested >= Math.max(4, plugin.getConfig().getInt("hunger-games.minimum-gathered-blocks", 12))) {
            Location center = hungerGamesCenter;
            if (center != null && center.getWorld() == bot.getWorld()
                && bot.getLocation().distanceSquared(center) > 1024.0D) {
                smartMoveTo(center, 1.12D);
            }
            return;
        }

        boolean needWood = hungerGamesHarvested < 6 || woodCount() + totalPlanks() < 16;
        gatherAnyWood = needWood;
        gatherTarget = needWood ? Material.OAK_LOG : Material.STONE;
        if (hungerGamesResourceBlock == null || !matchesGatherTarget(hungerGamesResourceBlock.getType())
            || hungerGamesResourceBlock.getWorld() != bot.getWorld()) {
            if (now >= nextHungerGamesResourceScan) {
                nextHungerGamesResourceScan = now + 30L;
                hungerGamesResourceBlock = nearestGatherBlock(
                    Math.max(12, plugin.getConfig().getInt("hunger-games.resource-search-radius", 32)),
                    null
                );
                if (hungerGamesResourceBlock == null && !gatherAnyWood) {
                    gatherAnyWood = true;
                    gatherTarget = Material.OAK_LOG;
                    hungerGamesResourceBlock = nearestGatherBlock(
                        Math.max(12, plugin.getConfig().getInt("hunger-games.resource-search-radius", 32)),
                        null
                    );
                }
            }
        }
        if (hungerGamesResourceBlock == null) {
            return;
        }

        Location blockCenter = hungerGamesResourceBlock.getLocation().add(0.5D, 0.5D, 0.5D);
        if (bot.getLocation().distanceSquared(blockCenter) > 8.0D || !canSeeWorkBlock(hungerGamesResourceBlock)) {
            Location spot = blockWorkSpot(hungerGamesResourceBlock);
            if (spot == null) {
                hungerGamesResourceBlock = null;
            } else {
                smartMoveTo(spot, 1.12D);
            }
            return;
        }
        if (now < nextActionTick) {
            return;
        }

        Material original = hungerGamesResourceBlock.getType();
        Block harvested = hungerGamesResourceBlock;
        gatherRemaining = Integer.MAX_VALUE;
        breakBlock(harvested);
        if (harvested.getType().isAir() && original != harvested.getType()) {
            hungerGamesHarvested++;
        }
        hungerGamesResourceBlock = null;
        nextActionTick = now + 12L;
    }

    private boolean lootHungerGamesChest() {
        Location center = hungerGamesCenter;
        if (center == null || center.getWorld() != bot.getWorld()) {
            return false;
        }
        Chest closest = null;
        double closestDistance = Double.MAX_VALUE;
        int radius = 9;
        Block origin = center.getBlock();
        for (int x = -radius; x <= radius; x++) {
            for (int y = -2; y <= 3; y++) {
                for (int z = -radius; z <= radius; z++) {
                    org.bukkit.block.BlockState state = origin.getRelative(x, y, z).getState();
                    if (!(state instanceof Chest chest) || chest.getInventory().isEmpty()) {
                        continue;
                    }
                    double distance = chest.getLocation().distanceSquared(bot.getLocation());
                    if (distance < closestDistance) {
                        closest = chest;
                        closestDistance = distance;
                    }
                }
            }
        }
        if (closest == null) {
            hungerGamesSeekCornucopia = false;
            return false;
        }

        Location standing = closest.getLocation().add(0.5D, 1.0D, 0.5D);
        if (bot.getLocation().distanceSquared(standing) > 7.0D) {
            smartMoveTo(standing, 1.3D);
            return true;
        }
        if (Bukkit.getCurrentTick() < nextActionTick) {
            return true;
        }

        // Take at most three stacks per visit
        int taken = 0;
        for (ItemStack item : closest.getInventory().getContents()) {
            if (item == null || item.getType().isAir()) {
                continue;
            }
            addStack(item.clone());
            closest.getInventory().removeItem(item);
            taken++;
            if (taken >= 3) {
                break;
            }
        }
        closest.update(true);
        equipmentDirty = true;
        nextActionTick = Bukkit.getCurrentTick() + 10L;
        swingMainHand();
        if (taken == 0) {
            hungerGamesSeekCornucopia = false;
        }
        return taken > 0;
    }

    private boolean craftHungerGamesUpgrade() {
        Material currentWeapon = bestOwnedWeapon();
        if (weaponAttackDamage(currentWeapon) < weaponAttackDamage(Material.DIAMOND_SWORD)
            && count(Material.DIAMOND) >= 2 && performCraft(Material.DIAMOND_SWORD, true)) {
            return true;
        }
        if (weaponAttackDamage(currentWeapon) < weaponAttackDamage(Material.IRON_SWORD)
            && count(Material.IRON_INGOT) >= 2 && performCraft(Material.IRON_SWORD, true)) {
            return true;
        }
        if (weaponAttackDamage(currentWeapon) < weaponAttackDamage(Material.STONE_SWORD)
            && count(Material.COBBLESTONE) >= 2 && performCraft(Material.STONE_SWORD, true)) {
            return true;
        }
        if (!hasTool("_SWORD") && performCraft(Material.WOODEN_SWORD, true)) {
            return true;
        }
        if (count(Material.SHIELD) == 0 && count(Material.IRON_INGOT) > 0 && performCraft(Material.SHIELD, true)) {
            return true;
        }
        if (toolTier(bestOwnedTool("_PICKAXE")) < 2 && performCraft(Material.STONE_PICKAXE, true)) {
            return true;
        }
        if (!hasTool("_AXE") && performCraft(Material.STONE_AXE, true)) {
            return true;
        }
        for (Material armor : List.of(Material.IRON_CHESTPLATE, Material.IRON_LEGGINGS, Material.IRON_HELMET,
            Material.IRON_BOOTS)) {
            ArmorSlot slot = armorSlot(armor);
            if (slot != null && equippedArmor(slot) == null && performCraft(armor, true)) {
                return true;
            }
        }
        return false;
    }

    private LivingEntity nearestHungerGamesTarget() {
        double radius = Math.max(32.0D, plugin.getConfig().getDouble("hunger-games.target-radius", 128.0D));
        LivingEntity nearest = null;
        double nearestScore = Double.MAX_VALUE;
        for (Entity nearby : bot.getNearbyEntities(radius, Math.min(radius, 96.0D), radius)) {
            if (!(nearby instanceof LivingEntity living) || !isHungerGamesTarget(living)) {
                continue;
            }
            double score = living.getLocation().distanceSquared(bot.getLocation());
            // Other companions are preferred over players at similar range
            if (plugin.companions() != null && plugin.companions().isCompanion(living)) {
                score *= 0.8D;
            }
            if (score < nearestScore) {
                nearest = living;
                nearestScore = score;
            }
        }
        return nearest;
    }

    private boolean isHungerGamesTarget(Entity entity) {
        if (!inHungerGames() || Bukkit.getCurrentTick() < hungerGamesCombatTick || entity == null
            || entity == bot || entity == mannequin || !entity.isValid()) {
            return false;
        }
        if (entity instanceof Player player) {
            return player.isOnline() && !player.isDead() && player.getGameMode() != GameMode.SPECTATOR
                && plugin.companions() != null && plugin.companions().isActiveHungerGamesPlayer(player.getUniqueId());
        }
        CompanionManager companion = plugin.companions() == null ? null : plugin.companions().findByEntity(entity);
        return companion != null && companion != this && entity == companion.bot()
            && companion.inHungerGames() && companion.summoned();
    }

    private LivingEntity raidTarget() {
        if (!raidCompanionId.isBlank()) {
            CompanionManager companion = plugin.companions().findById(raidCompanionId);
            return companion == null ? null : companion.bot();
        }
        return raidPlayerId == null ? null : Bukkit.getPlayer(raidPlayerId);
    }

    private boolean isRaidTarget(Entity entity) {
        if (entity == null || mode != Mode.RAID) {
            return false;
        }
        if (entity instanceof Player player) {
            return raidPlayerId != null && raidPlayerId.equals(player.getUniqueId());
        }
        CompanionManager companion = raidCompanionId.isBlank() ? null : plugin.companions().findById(raidCompanionId);
        return companion != null && (entity == companion.bot() || entity == companion.visual());
    }

    public boolean isActivelyRaiding(Entity entity) {
        return isRaidTarget(entity) || isHungerGamesTarget(entity);
    }

    private void explore(Player owner) {
        Location anchor = workAnchor(owner);
        double roam = Math.max(28.0D, plugin.getConfig().getDouble("companion.maximum-roam-distance", 72.0D));
        if (bot.getLocation().distanceSquared(anchor) > roam * roam) {
            smartMoveTo(anchor, 1.1D);
            return;
        }
        if (exploreTarget == null || bot.getLocation().distanceSquared(exploreTarget) < 5.0D
                || Bukkit.getCurrentTick() >= nextActionTick) {
            double angle = random.nextDouble() * Math.PI * 2.0D;
            double distance = 12.0D + random.nextDouble() * Math.max(8.0D, roam - 18.0D);
            int x = anchor.getBlockX() + (int) Math.round(Math.cos(angle) * distance);
            int z = anchor.getBlockZ() + (int) Math.round(Math.sin(angle) * distance);
            int y = anchor.getWorld().getHighestBlockYAt(x, z) + 1;
            exploreTarget = findSafeDestination(new Location(anchor.getWorld(), x + 0.5, y, z + 0.5), 10);
            if (exploreTarget == null) {
                nextActionTick = 0L;
                return;
            }
            nextActionTick = Bukkit.getCurrentTick() + 180L;
        }
        smartMoveTo(exploreTarget, 1.0D);
        acquireHostile();
    }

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
        boolean hazardAhead = slice.stream().anyMatch(this::opensIntoMineHazard);
        if (hazardAhead) {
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
        for (int processed = 0; processed < cycle && !roadQueue.isEmpty(); processed++) {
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

    /** Gathering reach: four blocks from the eyes to the block's centre, which every spot blockWorkSpot offers is within. */
    private boolean inWorkReach(Block block) {
        return bot.getEyeLocation().distanceSquared(block.getLocation().add(.5, .5, .5)) <= 16;
    }

    private Location blockWorkSpot(Block target) {
        Location best = null;
        double bestScore = Double.MAX_VALUE;

        for (int yOffset = -3; yOffset <= 2; yOffset++) {
            for (int[] side : List.of(
                    new int[] {1, 0}, new int[] {-1, 0}, new int[] {0, 1}, new int[] {0, -1},
                    new int[] {1, 1}, new int[] {1, -1}, new int[] {-1, 1}, new int[] {-1, -1}, new int[] {0, 0}
            )) {
                int x = target.getX() + side[0];
                int y = target.getY() + yOffset;
                int z = target.getZ() + side[1];
                boolean column = side[0] == 0 && side[1] == 0;
                if (column && yOffset > -2 || !safeStandingBlock(target.getWorld(), x, y, z)) {
                    continue;
                }

                Location spot = new Location(target.getWorld(), x + 0.5, y, z + 0.5);
                double score = spot.distanceSquared(bot.getLocation()) + (column ? 0 : Math.abs(yOffset) * 2.0);
                if (score < bestScore) {
                    bestScore = score;
                    best = spot;
                }
            }
        }

        return best;
    }

    private boolean adjacentToMineAir(Block block) {
        return block.getRelative(1, 0, 0).isPassable()
                || block.getRelative(-1, 0, 0).isPassable()
                || block.getRelative(0, 1, 0).isPassable()
                || block.getRelative(0, -1, 0).isPassable()
                || block.getRelative(0, 0, 1).isPassable()
                || block.getRelative(0, 0, -1).isPassable();
    }

    private void survive(Player owner) {
        if (foodCount() == 0 && bot.getHealth() < bot.getMaxHealth() * 0.60D) {
            bot.setTarget(null);
            Location safety = workAnchor(owner);
            if (bot.getLocation().distanceSquared(safety) > 25.0D) {
                smartMoveTo(safety, 1.18D);
            }
            return;
        }
        if (speedrunMode() && goalState == GoalState.ACTIVE) {
            if (bot.getTarget() != null && (!bot.getTarget().isValid() || !bot.hasLineOfSight(bot.getTarget()))) {
                bot.setTarget(null);
            }
            return;
        }
        acquireHostile();
        if (bot.getTarget() != null) {
            return;
        }
        if (woodCount() + totalPlanks() < 32) {
            if (beginGather("WOOD")) {
                resumeSurviveAfterGather = true;
                speak("My wood supply is low, so I'm restocking before I continue my survival plan.");
            }
            return;
        }
        if (foodCount() < 4 && bot.getHealth() >= bot.getMaxHealth() * 0.60D
                && Bukkit.getCurrentTick() >= nextSurvivalHuntTick) {
            if (beginAnimalHunt("animals")) {
                resumeSurviveAfterHunt = true;
            }
            return;
        }
        if (count(Material.TORCH) < 8 && Bukkit.getCurrentTick() >= nextActionTick && performCraft(Material.TORCH, false)) {
            nextActionTick = Bukkit.getCurrentTick() + 20;
            return;
        }
        if (count(Material.IRON_INGOT) < 6 && fuelCapacity() > 0 && Bukkit.getCurrentTick() >= nextActionTick
                && availableSmelt(Material.IRON_INGOT, Material.RAW_IRON, Material.IRON_ORE, Material.DEEPSLATE_IRON_ORE) != null
                && beginSmelt("iron")) {
            return;
        }
        if (foodCount() < 8 && fuelCapacity() > 0 && Bukkit.getCurrentTick() >= nextActionTick
                && resolveSmeltPlan("food") != null && beginSmelt("food")) {
            return;
        }
        if (!hasTool("_PICKAXE") && Bukkit.getCurrentTick() >= nextActionTick) {
            Material pickaxe = count(Material.IRON_INGOT) >= 3 ? Material.IRON_PICKAXE
                    : count(Material.COBBLESTONE) >= 3 ? Material.STONE_PICKAXE : null;
            if (pickaxe != null && performCraft(pickaxe, false)) {
                nextActionTick = Bukkit.getCurrentTick() + 30;
                speakAction("I was missing a pickaxe, so I made one before taking on more work.");
                return;
            }
        }
        if (!hasTool("_AXE") && Bukkit.getCurrentTick() >= nextActionTick) {
            Material axe = count(Material.IRON_INGOT) >= 3 ? Material.IRON_AXE
                    : count(Material.COBBLESTONE) >= 3 ? Material.STONE_AXE : null;
            if (axe != null && performCraft(axe, false)) {
                nextActionTick = Bukkit.getCurrentTick() + 30;
                return;
            }
        }
        if (!hasTool("_SWORD") && Bukkit.getCurrentTick() >= nextActionTick) {
            Material sword = count(Material.IRON_INGOT) >= 2 ? Material.IRON_SWORD
                    : count(Material.COBBLESTONE) >= 2 ? Material.STONE_SWORD : null;
            if (sword != null && performCraft(sword, false)) {
                nextActionTick = Bukkit.getCurrentTick() + 30;
                return;
            }
        }
        if (count(Material.SHIELD) == 0 && count(Material.IRON_INGOT) >= 1 && totalPlanks() >= 6
                && Bukkit.getCurrentTick() >= nextActionTick && performCraft(Material.SHIELD, false)) {
            nextActionTick = Bukkit.getCurrentTick() + 30;
            syncEquippedArmor();
            speakAction("I made a shield so I can defend myself instead of trading every hit.");
            return;
        }
        if (count(Material.BOW) == 0 && count(Material.STRING) >= 3 && count(Material.STICK) >= 3
                && Bukkit.getCurrentTick() >= nextActionTick && performCraft(Material.BOW, false)) {
            nextActionTick = Bukkit.getCurrentTick() + 30;
            speakAction("I made a bow so I can handle dangerous targets without always closing to melee range.");
            return;
        }
        if (count(Material.BOW) > 0 && count(Material.ARROW) < 8 && count(Material.FLINT) > 0
                && count(Material.FEATHER) > 0 && Bukkit.getCurrentTick() >= nextActionTick
                && performCraft(Material.ARROW, false)) {
            nextActionTick = Bukkit.getCurrentTick() + 24;
            return;
        }
        if (Bukkit.getCurrentTick() >= nextActionTick) {
            Material missingArmor = equippedChestplate == null && count(Material.IRON_INGOT) >= 8 ? Material.IRON_CHESTPLATE
                    : equippedLeggings == null && count(Material.IRON_INGOT) >= 7 ? Material.IRON_LEGGINGS
                    : equippedHelmet == null && count(Material.IRON_INGOT) >= 5 ? Material.IRON_HELMET
                    : equippedBoots == null && count(Material.IRON_INGOT) >= 4 ? Material.IRON_BOOTS
                    : null;
            if (missingArmor != null && performCraft(missingArmor, false)) {
                equipBestArmor(false);
                nextActionTick = Bukkit.getCurrentTick() + 35;
                speakAction("I used my spare iron to improve my armor before taking more risks.");
                return;
            }
        }
        if (bot.getLocation().getBlock().getLightLevel() < 6 && count(Material.TORCH) > 0 && Bukkit.getCurrentTick() >= nextActionTick) {
            placeTorch();
            nextActionTick = Bukkit.getCurrentTick() + 120;
            return;
        }
        if (!hasNearbyCraftingTable() && Bukkit.getCurrentTick() >= nextActionTick) {
            if (count(Material.CRAFTING_TABLE) == 0 && totalPlanks() >= 4) {
                consumePlanksAndAddTable();
            }
            if (count(Material.CRAFTING_TABLE) > 0) {
                placeUtilityBlock(Material.CRAFTING_TABLE);
                nextActionTick = Bukkit.getCurrentTick() + 200;
                return;
            }
        }
        explore(owner);
        mode = Mode.SURVIVE;
    }

    private int foodCount() {
        return inventory.stream()
                .filter(stack -> foodHealing(stack.getType()) > 0.0D)
                .mapToInt(ItemStack::getAmount)
                .sum();
    }

    private boolean hasTool(String suffix) {
        return inventory.stream().anyMatch(stack -> stack.getType().name().endsWith(suffix));
    }

    private void husbandry(Player owner) {
        List<Animals> animals = bot.getNearbyEntities(40.0D, 16.0D, 40.0D).stream()
                .filter(Animals.class::isInstance)
                .map(Animals.class::cast)
                .filter(animal -> husbandryType == null || animal.getType() == husbandryType)
                .filter(Animals::isAdult)
                .sorted(Comparator.comparingDouble(animal -> animal.getLocation().distanceSquared(bot.getLocation())))
                .toList();

        if (count(breedingFood) < 2) {
            if (!harvestFeedCrop()) {
                exploreForResources(owner);
            }
            return;
        }

        List<Animals> ready = animals.stream()
                .filter(animal -> !animal.isLoveMode())
                .limit(2)
                .toList();
        if (ready.size() < 2) {
            exploreForResources(owner);
            return;
        }

        Animals nearest = ready.getFirst();
        if (bot.getLocation().distanceSquared(nearest.getLocation()) > 9.0D) {
            smartMoveTo(nearest.getLocation(), 1.0D);
            return;
        }

        for (Animals animal : ready) {
            animal.setLoveModeTicks(600);
            remove(breedingFood, 1);
            animal.getWorld().spawnParticle(Particle.HEART, animal.getLocation().add(0.0D, 1.0D, 0.0D), 5, 0.25D, 0.25D, 0.25D, 0.05D);
        }
        speak("The animals are fed and breeding. I'll keep tending the herd and looking for more feed.");
        nextActionTick = Bukkit.getCurrentTick() + 600;
    }

    private void huntAnimals(Player owner) {
        if (huntRemaining <= 0) {
            bot.getPathfinder().stopPathfinding();
            return;
        }

        Animals target = huntTarget();
        if (target != null && !validHuntAnimal(target)) {
            if (bot.getTarget() == target) {
                bot.setTarget(null);
            }
            huntTargetId = null;
            target = null;
        }
        if (target == null && Bukkit.getCurrentTick() >= nextHuntScanTick) {
            nextHuntScanTick = Bukkit.getCurrentTick() + Math.max(20L,
                    plugin.getConfig().getLong("actions.hunt-scan-interval-ticks", 40L));
            target = acquireHuntAnimal();
            if (target == null) {
                huntEmptyScans++;
            } else {
                huntEmptyScans = 0;
            }
        }
        if (target == null) {
            int maximumEmpty = Math.max(4, plugin.getConfig().getInt("actions.hunt-maximum-empty-scans", 12));
            if (huntEmptyScans >= maximumEmpty) {
                String wanted = huntType == null ? "suitable animals" : huntType.key().value();
                boolean resumeSurvival = resumeSurviveAfterHunt;
                setMode(resumeSurvival ? Mode.SURVIVE : Mode.FOLLOW);
                if (resumeSurvival) {
                    nextSurvivalHuntTick = Bukkit.getCurrentTick() + 1200;
                }
                speak("I couldn't find enough unprotected " + wanted + " without wiping out breeding stock, "
                        + "so I've " + (resumeSurvival ? "returned to my survival plan." : "returned."));
                return;
            }
            exploreForResources(owner);
            return;
        }

        double distance = bot.getLocation().distanceSquared(target.getLocation());
        if (bot.getTarget() != target) {
            bot.setTarget(target);
        }
        if (distance > 5.0D) {
            smartMoveTo(target.getLocation(), 1.18D);
        }
    }

    private Animals acquireHuntAnimal() {
        double radius = Math.max(16.0D, plugin.getConfig().getDouble("actions.hunt-search-radius", 48.0D));
        int reserve = Math.max(0, plugin.getConfig().getInt("actions.hunt-breeding-reserve", 2));
        List<Animals> candidates = bot.getNearbyEntities(radius, Math.min(24.0D, radius / 2.0D), radius).stream()
                .filter(Animals.class::isInstance)
                .map(Animals.class::cast)
                .filter(this::validHuntAnimal)
                .filter(bot::hasLineOfSight)
                .toList();

        Map<EntityType, Long> populations = candidates.stream()
                .collect(Collectors.groupingBy(Entity::getType, () -> new EnumMap<>(EntityType.class), Collectors.counting()));
        Animals selected = candidates.stream()
                .filter(animal -> populations.getOrDefault(animal.getType(), 0L) > reserve)
                .min(Comparator.comparingDouble(animal -> huntAnimalScore(animal, populations.get(animal.getType()))))
                .orElse(null);
        if (selected != null) {
            huntTargetId = selected.getUniqueId();
            bot.setTarget(selected);
        }
        return selected;
    }

    private boolean validHuntAnimal(Animals animal) {
        if (animal == null || !animal.isValid() || animal.isDead() || !animal.isAdult()) {
            return false;
        }
        if (huntType != null && animal.getType() != huntType) {
            return false;
        }
        if (!List.of(EntityType.COW, EntityType.PIG, EntityType.SHEEP,
                EntityType.CHICKEN, EntityType.RABBIT, EntityType.GOAT).contains(animal.getType())) {
            return false;
        }
        if (animal.customName() != null || animal.isLeashed()) {
            return false;
        }
        if (plugin.getConfig().getBoolean("actions.hunt-protect-enclosed-animals", true) && nearAnimalEnclosure(animal)) {
            return false;
        }
        return !(animal instanceof Tameable tameable) || !tameable.isTamed();
    }

    private boolean nearAnimalEnclosure(Animals animal) {
        Block origin = animal.getLocation().getBlock();
        for (int x = -3; x <= 3; x++) {
            for (int y = -1; y <= 2; y++) {
                for (int z = -3; z <= 3; z++) {
                    String type = origin.getRelative(x, y, z).getType().name();
                    if (type.endsWith("_FENCE") || type.endsWith("_FENCE_GATE") || type.endsWith("_WALL")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private double huntAnimalScore(Animals animal, long population) {
        double distance = animal.getLocation().distanceSquared(bot.getLocation());
        double foodValue = switch (animal.getType()) {
            case COW, PIG -> 18.0D;
            case SHEEP -> 14.0D;
            case CHICKEN -> 10.0D;
            case RABBIT, GOAT -> 7.0D;
            default -> 0.0D;
        };
        return distance - foodValue - Math.min(12.0D, population * 0.8D);
    }

    private Animals huntTarget() {
        if (huntTargetId == null) {
            return null;
        }
        Entity entity = Bukkit.getEntity(huntTargetId);
        return entity instanceof Animals animal ? animal : null;
    }

    private boolean harvestFeedCrop() {
        Block origin = bot.getLocation().getBlock();
        Block best = null;
        for (int x = -24; x <= 24; x++) {
            for (int z = -24; z <= 24; z++) {
                for (int y = -4; y <= 4; y++) {
                    Block block = origin.getRelative(x, y, z);
                    if (!(block.getBlockData() instanceof Ageable crop) || crop.getAge() < crop.getMaximumAge()) {
                        continue;
                    }
                    Material type = block.getType();
                    if (type == Material.WHEAT || type == Material.CARROTS || type == Material.POTATOES
                            || type == Material.BEETROOTS) {
                        best = block;
                        break;
                    }
                }
            }
        }
        if (best == null) {
            return false;
        }
        if (bot.getLocation().distanceSquared(best.getLocation().add(0.5D, 0.5D, 0.5D)) > 9.0D) {
            smartMoveTo(best.getLocation().add(0.5D, 0.0D, 0.5D), 1.0D);
            return true;
        }
        harvestAndReplant(best);
        return true;
    }

    private void independentActivity(Player owner) {
        if (plugin.getConfig().getBoolean("ai.prevent-unsolicited-wandering", true)) {
            return;
        }
        if (!plugin.getConfig().getBoolean("ai.independent-behavior", true) || mode != Mode.FOLLOW) {
            return;
        }
        if (Bukkit.getCurrentTick() < nextIndependentActionTick) {
            return;
        }

        int minimumInterval = Math.max(400, plugin.getConfig().getInt("ai.independent-interval-ticks", 1200));
        nextIndependentActionTick = Bukkit.getCurrentTick() + minimumInterval
                + random.nextInt(Math.max(1, minimumInterval / 2));

        if (visibleHostileCount(16.0D) > 0) {
            setModePreservingTask(Mode.GUARD);
            acquireHostile();
            lastIndependentChoice = "defend";
            return;
        }
        boolean thunderstorm = bot.getWorld().isThundering() && hasOpenSky(bot.getLocation());
        if (thunderstorm) {
            setModePreservingTask(Mode.SURVIVE);
            lastIndependentChoice = "shelter";
            speakAction("A thunderstorm is overhead. I'm prioritizing cover and a defensible position.");
            return;
        }

        boolean safeToExplore = bot.getHealth() >= bot.getMaxHealth() * 0.70D
                && foodCount() >= 4
                && woodCount() + totalPlanks() >= 24
                && hasTool("_PICKAXE")
                && hasTool("_AXE");
        if (!safeToExplore) {
            setModePreservingTask(Mode.SURVIVE);
            lastIndependentChoice = "survive";
            speakAction(random.nextBoolean()
                    ? "I'm going to improve my supplies before trouble finds us."
                    : "I need to sort out food, tools, and materials before wandering farther.");
            return;
        }

        if (bot.getLocation().getBlock().getLightLevel() < 6 && count(Material.TORCH) > 0) {
            placeTorch();
            lastIndependentChoice = "light";
            return;
        }
        if (Bukkit.getCurrentTick() >= nextArmorCheckTick && equipBestArmor(false)) {
            lastIndependentChoice = "equipment";
            return;
        }

        List<String> choices = new ArrayList<>(List.of("explore", "scavenge", "survive", "socialize"));
        choices.remove(lastIndependentChoice);
        String choice = choices.get(random.nextInt(choices.size()));
        lastIndependentChoice = choice;

        switch (choice) {
            case "scavenge" -> {
                beginScavenge();
                speakAction("I'll collect a few useful things while the area is quiet.");
            }
            case "survive" -> {
                setModePreservingTask(Mode.SURVIVE);
                speakAction("I'll use this time to improve my readiness and see what we're missing.");
            }
            case "socialize" -> {
                if (!startAIDialogue()) {
                    setModePreservingTask(Mode.EXPLORE);
                    speakAction(pickIndependentLine());
                }
            }
            default -> {
                setModePreservingTask(Mode.EXPLORE);
                speakAction(pickIndependentLine());
            }
        }
    }

    private boolean canSeeWorkBlock(Block block) {
        Location eye = bot.getEyeLocation();
        Location center = block.getLocation().add(0.5D, 0.5D, 0.5D);
        for (Vector offset : List.of(new Vector(0, 0, 0), new Vector(0.38D, 0, 0), new Vector(-0.38D, 0, 0),
                new Vector(0, 0.38D, 0), new Vector(0, -0.38D, 0), new Vector(0, 0, 0.38D), new Vector(0, 0, -0.38D))) {
            Location sample = center.clone().add(offset);
            Vector direction = sample.toVector().subtract(eye.toVector());
            double distance = direction.length();
            if (distance < 0.01D) {
                return true;
            }
            RayTraceResult hit = block.getWorld().rayTraceBlocks(
                    eye, direction.normalize(), distance + 0.25D, FluidCollisionMode.NEVER, true);
            if (hit == null || block.equals(hit.getHitBlock())) {
                return true;
            }
        }
        return false;
    }

    private void socialize() {
        if (!plugin.getConfig().getBoolean("ai.ai-dialogue-enabled", true) || focusedWorkMode()
                || Bukkit.getCurrentTick() < nextSocialTick || plugin.companions() == null) {
            return;
        }
        int minimum = Math.max(400, plugin.getConfig().getInt(
                "ai.ai-dialogue-minimum-interval-ticks", 1_200));
        int maximum = Math.max(minimum, plugin.getConfig().getInt(
                "ai.ai-dialogue-maximum-interval-ticks", 2_400));
        nextSocialTick = Bukkit.getCurrentTick() + minimum + random.nextInt(maximum - minimum + 1);

        double radius = Math.max(8.0, plugin.getConfig().getDouble(
                "ai.ai-dialogue-radius", 24.0));
        List<CompanionManager> nearby = plugin.companions().nearby(this, radius);
        if (nearby.isEmpty()) {
            return;
        }
        List<CompanionManager> fresh = nearby.stream()
                .filter(other -> !other.id().equals(lastSocialPartnerId))
                .toList();
        List<CompanionManager> pool = fresh.isEmpty() ? nearby : fresh;
        CompanionManager other = pool.get(random.nextInt(pool.size()));
        if (Bukkit.getCurrentTick() < other.nextSocialTick - minimum / 2L) {
            return;
        }

        SocialTopic topic = chooseSocialTopic(other);
        rememberSocialTopic(topic);
        other.rememberSocialTopic(topic);
        lastSocialPartnerId = other.id();
        other.lastSocialPartnerId = id;
        other.nextSocialTick = nextSocialTick + 200L;

        speak(socialOpening(other, topic));
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (canContinueDialogue(other)) {
                other.speak(other.socialReply(this, topic));
            }
        }, 32L);
        if (plugin.getConfig().getInt("ai.ai-dialogue-turns", 3) >= 3) {
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (!canContinueDialogue(other)) {
                    return;
                }
                speak(socialClosing(other, topic));
                remember("I discussed " + topic.name().toLowerCase(Locale.ROOT)
                        + " with " + other.name() + ".");
                other.remember("I discussed " + topic.name().toLowerCase(Locale.ROOT)
                        + " with " + name() + ".");
            }, 68L);
        }
    }

    public boolean startAIDialogue() {
        if (plugin.companions() == null || !summoned()) {
            return false;
        }
        double radius = Math.max(8.0, plugin.getConfig().getDouble(
                "ai.ai-dialogue-radius", 24.0));
        List<CompanionManager> nearby = plugin.companions().nearby(this, radius);
        if (nearby.isEmpty()) {
            return false;
        }
        nearby.forEach(other -> other.nextSocialTick = 0L);
        nextSocialTick = 0L;
        socialize();
        return true;
    }

    private boolean canContinueDialogue(CompanionManager other) {
        return summoned() && other != null && other.summoned()
                && bot.getWorld() == other.bot.getWorld()
                && bot.getLocation().distanceSquared(other.bot.getLocation()) <= 1_024.0;
    }

    private SocialTopic chooseSocialTopic(CompanionManager other) {
        List<SocialTopic> candidates = new ArrayList<>();
        if (bot.getTarget() != null || other.bot.getTarget() != null
                || !bot.getNearbyEntities(14.0, 8.0, 14.0).stream()
                .filter(Monster.class::isInstance).toList().isEmpty()) {
            candidates.add(SocialTopic.SAFETY);
        }
        if (mode == Mode.BUILD || other.mode == Mode.BUILD) {
            candidates.add(SocialTopic.CONSTRUCTION);
        }
        if (List.of(Mode.GATHER, Mode.SCAVENGE, Mode.STRIP_MINE).contains(mode)
                || List.of(Mode.GATHER, Mode.SCAVENGE, Mode.STRIP_MINE).contains(other.mode)) {
            candidates.add(SocialTopic.RESOURCES);
        }
        if (mode == Mode.CRAFT || other.mode == Mode.CRAFT
                || equippedChestplate != null || other.equippedChestplate != null) {
            candidates.add(SocialTopic.EQUIPMENT);
        }
        if (civilizationCenter != null && other.civilizationCenter != null) {
            candidates.add(SocialTopic.SETTLEMENT);
        }
        if (bot.getHealth() < bot.getMaxHealth() * 0.65
                || other.bot.getHealth() < other.bot.getMaxHealth() * 0.65) {
            candidates.add(SocialTopic.WELLBEING);
        }
        if (mode == Mode.EXPLORE || other.mode == Mode.EXPLORE) {
            candidates.add(SocialTopic.DISCOVERY);
        }
        candidates.add(SocialTopic.PLANS);
        candidates.add(SocialTopic.HUMOR);

        List<SocialTopic> unused = candidates.stream()
                .filter(topic -> !recentSocialTopics.contains(topic)
                        && !other.recentSocialTopics.contains(topic))
                .distinct()
                .toList();
        List<SocialTopic> pool = unused.isEmpty()
                ? candidates.stream().distinct().toList()
                : unused;
        return pool.get(random.nextInt(pool.size()));
    }

    private void rememberSocialTopic(SocialTopic topic) {
        recentSocialTopics.remove(topic);
        recentSocialTopics.addLast(topic);
        while (recentSocialTopics.size() > 5) {
            recentSocialTopics.removeFirst();
        }
    }

    private String socialOpening(CompanionManager other, SocialTopic topic) {
        return switch (topic) {
            case SAFETY -> other.name() + ", keep your eyes open. I've been checking "
                    + "the approaches around " + shortLocation() + ". Have you seen trouble?";
            case CONSTRUCTION -> other.name() + ", my current work is " + workSummary()
                    + ". What would make the next build go more smoothly?";
            case RESOURCES -> other.name() + ", I'm carrying " + compactInventory()
                    + ". Are we short on anything important?";
            case EQUIPMENT -> other.name() + ", I'm reviewing our tools and armor. "
                    + "What upgrade would help your job most?";
            case SETTLEMENT -> other.name() + ", the settlement is starting to feel real. "
                    + "Which part should we strengthen next?";
            case WELLBEING -> other.name() + ", quick check—I'm at "
                    + Math.round(bot.getHealth()) + " health. How are you holding up?";
            case DISCOVERY -> other.name() + ", I've been through the "
                    + bot.getLocation().getBlock().getBiome().key().value()
                    + ". Anything nearby worth marking?";
            case PLANS -> other.name() + ", I'm currently " + workSummary()
                    + ". What are you planning after your task?";
            case HUMOR -> other.name() + ", serious question: do you think crafting tables "
                    + "judge us for misplacing recipes?";
        };
    }

    private String socialReply(CompanionManager other, SocialTopic topic) {
        return switch (topic) {
            case SAFETY -> "Nothing I can't handle yet, " + other.name() + ". I'm "
                    + workSummary() + ", but I'll keep a clear route back.";
            case CONSTRUCTION -> "Good spacing, light, and supplies, " + other.name()
                    + ". I can contribute " + compactInventory() + " when my current job allows.";
            case RESOURCES -> "My pack has " + compactInventory() + ", " + other.name()
                    + ". " + resourcePriorityLine();
            case EQUIPMENT -> "For " + workSummary() + ", durability matters more than "
                    + "decoration, " + other.name() + ". I'll equip any real upgrade I find.";
            case SETTLEMENT -> "A lit path between homes, storage, and the mine would help "
                    + "everyone, " + other.name() + ". The defenses can grow around that.";
            case WELLBEING -> "I'm at " + Math.round(bot.getHealth()) + " of "
                    + Math.round(bot.getMaxHealth()) + ", " + other.name()
                    + ". I'll eat and disengage if things turn bad.";
            case DISCOVERY -> "I'm near " + shortLocation() + ", " + other.name()
                    + ". I'll remember useful terrain and avoid pretending every cave is a discovery.";
            case PLANS -> "After I finish " + workSummary() + ", I'll reassess supplies "
                    + "and safety, " + other.name() + ". No point starting five jobs "
                    + "and finishing none.";
            case HUMOR -> "Only when we leave one stick in every slot, " + other.name()
                    + ". Then they judge us silently and become furnaces out of spite.";
        };
    }

    private String socialClosing(CompanionManager other, SocialTopic topic) {
        return switch (topic) {
            case SAFETY -> "Good. Call out anything dangerous, " + other.name()
                    + "—I'd rather share a warning than a respawn story.";
            case CONSTRUCTION -> "Agreed, " + other.name()
                    + ". I'll keep the site reachable and avoid crowding the next district.";
            case RESOURCES -> "Let's compare packs again after this run, " + other.name()
                    + ". Materials are only useful when they reach the job that needs them.";
            case EQUIPMENT -> "Then we prioritize function, " + other.name()
                    + ". Strong gear, spare tools, and no heroic nonsense around lava.";
            case SETTLEMENT -> "Paths first, then stronger districts. That sounds like a "
                    + "settlement instead of a pile of buildings, " + other.name() + ".";
            case WELLBEING -> "All right, " + other.name()
                    + ". Stay fed, keep an exit, and don't wait until one heart to mention a problem.";
            case DISCOVERY -> "Mark the useful places and leave the dangerous ones with "
                    + "warnings, " + other.name() + ". We'll build knowledge as carefully as walls.";
            case PLANS -> "Solid plan, " + other.name()
                    + ". Finish the current job, then choose the next one from what the world actually gives us.";
            case HUMOR -> "That explains the furnaces, " + other.name()
                    + ". I always thought they looked disappointed.";
        };
    }

    private String workSummary() {
        return switch (mode) {
            case FOLLOW -> "staying available near my player";
            case STAY -> "holding position";
            case NAVIGATE -> "traveling toward " + (navigationLabel.isBlank()
                    ? "a destination" : navigationLabel);
            case GUARD -> "guarding the area";
            case EXPLORE -> "surveying nearby terrain";
            case GATHER -> "gathering " + (gatherLabel.isBlank() ? "materials" : gatherLabel);
            case SCAVENGE -> "scavenging mixed materials";
            case CRAFT -> "crafting " + (craftTarget == null ? "equipment" : pretty(craftTarget));
            case SMELT -> "smelting " + (smeltInput == null ? "materials" : pretty(smeltInput));
            case LIGHT_AREA -> "lighting dark ground around the requested area";
            case FARM -> "harvesting and replanting mature crops";
            case UTILITY -> "placing " + (utilityMaterial == null ? "a utility block"
                    : pretty(utilityMaterial)) + (utilityLabel.isBlank() ? "" : " by " + utilityLabel);
            case BUILD -> "building " + (buildDesign.isBlank() ? "a structure" : "the " + buildDesign);
            case ROAD -> "shaping a settlement road with a shovel";
            case STRIP_MINE -> "developing the branch mine";
            case SURVIVE -> "managing independent survival work";
            case HUSBANDRY -> "tending animals";
            case HUNT -> "hunting animals while preserving breeding stock";
            case RAID -> "handling an active combat order";
            case HUNGER_GAMES -> Bukkit.getCurrentTick() < hungerGamesCombatTick
                    ? "gathering and crafting for the AI Hunger Games"
                    : "fighting in the AI Hunger Games";
        };
    }

    private String compactInventory() {
        if (inventory.isEmpty()) {
            return "an empty pack";
        }
        return inventory.stream()
                .sorted(Comparator.comparingInt(ItemStack::getAmount).reversed())
                .limit(3L)
                .map(stack -> pretty(stack.getType()) + " x" + stack.getAmount())
                .collect(Collectors.joining(", "));
    }

    private String shortLocation() {
        Location at = bot.getLocation();
        return at.getBlockX() + ", " + at.getBlockY() + ", " + at.getBlockZ();
    }

    private String resourcePriorityLine() {
        if (woodCount() + totalPlanks() < 24) {
            return "Wood is the obvious shortage.";
        }
        if (count(Material.IRON_INGOT) < 6) {
            return "Iron would unlock the most practical upgrades.";
        }
        if (count(Material.TORCH) < 12) {
            return "We should replenish lighting before going deeper.";
        }
        return "We have basics; specialized materials should come next.";
    }

    private String pickIndependentLine() {
        return List.of(
                "I'm going to check the surrounding terrain for a while.",
                "I have an idea of my own—I'll scout and see what turns up.",
                "I'm stretching my legs. I'll investigate nearby and handle trouble if I find it.").get(
                random.nextInt(3));
    }

    private void breakWorkBlock(Block block) {
        if (!ensureWorkTool(block.getType(), true)) {
            return;
        }
        int previousRemaining = gatherRemaining;
        Block previousGatherBlock = gatherBlock;
        breakBlock(block);
        gatherRemaining = previousRemaining;
        gatherBlock = previousGatherBlock;
    }

    private boolean hasNearbyCraftingTable() {
        return nearestCraftingTable(6) != null;
    }

    private Block nearestCraftingTable(int radius) {
        Block origin = bot.getLocation().getBlock();
        Block best = null;
        double bestDistance = Double.MAX_VALUE;
        for (int x = -radius; x <= radius; x++) {
            for (int y = -4; y <= 4; y++) {
                for (int z = -radius; z <= radius; z++) {
                    Block candidate = origin.getRelative(x, y, z);
                    if (candidate.getType() == Material.CRAFTING_TABLE) {
                        double distance = candidate.getLocation().distanceSquared(bot.getLocation());
                        if (distance < bestDistance) {
                            bestDistance = distance;
                            best = candidate;
                        }
                    }
                }
            }
        }
        return best;
    }

    private void craft(Player owner) {
        if (craftTarget == null) {
            setMode(Mode.FOLLOW);
            return;
        }
        // Every recipe except the crafting table itself needs a table nearby;
        // find or place one and walk up to it first.
        if (craftTarget != Material.CRAFTING_TABLE) {
            if (craftingTable == null || craftingTable.getType() != Material.CRAFTING_TABLE
                    || craftingTable.getWorld() != bot.getWorld()) {
                craftingTable = nearestCraftingTable(24);
            }
            if (craftingTable == null) {
                if (count(Material.CRAFTING_TABLE) == 0
                        && !performCraft(Material.CRAFTING_TABLE, false)) {
                    setMode(Mode.FOLLOW);
                    speakAction("I need at least four planks to make a crafting table first.");
                    return;
                }
                placeUtilityBlock(Material.CRAFTING_TABLE);
                craftingTable = nearestCraftingTable(8);
                if (craftingTable == null) {
                    return;
                }
            }
            Location workSpot = craftingTable.getLocation().add(0.5, 1.0, 0.5);
            if (bot.getLocation().distanceSquared(workSpot) > 10.0) {
                smartMoveTo(workSpot, 1.05);
                return;
            }
            bot.lookAt(craftingTable.getLocation().add(0.5, 0.7, 0.5));
        }
        if (Bukkit.getCurrentTick() < nextActionTick) {
            return;
        }
        nextActionTick = Bukkit.getCurrentTick() + 20;
        Material made = craftTarget;
        if (!performCraft(made, true)) {
            setMode(Mode.FOLLOW);
            speakAction("I reached the crafting table, but my pack doesn't contain the ingredients for "
                    + pretty(made) + ".");
            return;
        }
        setMode(Mode.FOLLOW);
        equipBestArmor(false);
        speakAction("Crafting complete: " + pretty(made) + " is now in my pack"
                + (armorSlot(made) == null ? "." : " and I equipped it if it was an upgrade."));
    }

    private Material resolveCraftTarget(String request) {
        String value = normalizeMaterial(request).replaceFirst("^(CRAFT|MAKE|CREATE|BUILD)_", "");
        if (value.startsWith("GOLD_")) {
            value = "GOLDEN_" + value.substring(5);
        }
        Map<String, Material> aliases = Map.ofEntries(
                Map.entry("TABLE", Material.CRAFTING_TABLE),
                Map.entry("WORKBENCH", Material.CRAFTING_TABLE),
                Map.entry("PICK", Material.IRON_PICKAXE),
                Map.entry("PICKAXE", Material.IRON_PICKAXE),
                Map.entry("AXE", Material.IRON_AXE),
                Map.entry("SHOVEL", Material.IRON_SHOVEL),
                Map.entry("SWORD", Material.IRON_SWORD),
                Map.entry("HOE", Material.IRON_HOE),
                Map.entry("ARMOR", Material.IRON_CHESTPLATE),
                Map.entry("IRON_ARMOR", Material.IRON_CHESTPLATE),
                Map.entry("DIAMOND_ARMOR", Material.DIAMOND_CHESTPLATE),
                Map.entry("GOLDEN_ARMOR", Material.GOLDEN_CHESTPLATE),
                Map.entry("LEATHER_ARMOR", Material.LEATHER_CHESTPLATE),
                Map.entry("CHESTPLATE", Material.IRON_CHESTPLATE),
                Map.entry("HELMET", Material.IRON_HELMET),
                Map.entry("LEGGINGS", Material.IRON_LEGGINGS),
                Map.entry("BOOTS", Material.IRON_BOOTS),
                Map.entry("TORCHES", Material.TORCH),
                Map.entry("ARROWS", Material.ARROW),
                Map.entry("STICKS", Material.STICK)
        );
        return aliases.getOrDefault(value, Material.matchMaterial(value));
    }

    private CraftPlan craftPlan(Material output) {
        String name = output.name();
        ArmorSlot armor = armorSlot(output);
        if (armor != null) {
            String material = name.startsWith("LEATHER_") ? "LEATHER" : name.startsWith("IRON_") ? "IRON_INGOT" : name.startsWith("GOLDEN_") ? "GOLD_INGOT" : name.startsWith("DIAMOND_") ? "DIAMOND" : "";
            if (material.isBlank()) return null;
            int amount = switch (armor) { case HELMET -> 5; case CHESTPLATE -> 8; case LEGGINGS -> 7; case BOOTS -> 4; };
            return new CraftPlan(output, 1, List.of(new CraftIngredient(material, amount)));
        }
        if (name.endsWith("_PICKAXE") || name.endsWith("_AXE") || name.endsWith("_SHOVEL") || name.endsWith("_SWORD") || name.endsWith("_HOE")) {
            String material = name.startsWith("WOODEN_") ? "PLANKS" : name.startsWith("STONE_") ? "COBBLESTONE" : name.startsWith("IRON_") ? "IRON_INGOT" : name.startsWith("GOLDEN_") ? "GOLD_INGOT" : name.startsWith("DIAMOND_") ? "DIAMOND" : "";
            if (material.isBlank()) return null;
            int head = name.endsWith("_SHOVEL") ? 1 : name.endsWith("_SWORD") || name.endsWith("_HOE") ? 2 : 3;
            int sticks = name.endsWith("_SWORD") ? 1 : 2;
            return new CraftPlan(output, 1, List.of(new CraftIngredient(material, head), new CraftIngredient("STICK", sticks)));
        }
        return switch (output) {
            case CRAFTING_TABLE -> new CraftPlan(output, 1, List.of(new CraftIngredient("PLANKS", 4)));
            case STICK -> new CraftPlan(output, 4, List.of(new CraftIngredient("PLANKS", 2)));
            case TORCH -> new CraftPlan(output, 4, List.of(new CraftIngredient("COAL_OR_CHARCOAL", 1), new CraftIngredient("STICK", 1)));
            case FURNACE -> new CraftPlan(output, 1, List.of(new CraftIngredient("COBBLESTONE", 8)));
            case CHEST -> new CraftPlan(output, 1, List.of(new CraftIngredient("PLANKS", 8)));
            case SHIELD -> new CraftPlan(output, 1, List.of(new CraftIngredient("PLANKS", 6), new CraftIngredient("IRON_INGOT", 1)));
            case BREAD -> new CraftPlan(output, 1, List.of(new CraftIngredient("WHEAT", 3)));
            case BUCKET -> new CraftPlan(output, 1, List.of(new CraftIngredient("IRON_INGOT", 3)));
            case SHEARS -> new CraftPlan(output, 1, List.of(new CraftIngredient("IRON_INGOT", 2)));
            case BOW -> new CraftPlan(output, 1, List.of(new CraftIngredient("STICK", 3), new CraftIngredient("STRING", 3)));
            case ARROW -> new CraftPlan(output, 4, List.of(new CraftIngredient("FLINT", 1), new CraftIngredient("STICK", 1), new CraftIngredient("FEATHER", 1)));
            case FLINT_AND_STEEL -> new CraftPlan(output, 1, List.of(new CraftIngredient("FLINT", 1), new CraftIngredient("IRON_INGOT", 1)));
            case BLAZE_POWDER -> new CraftPlan(output, 2, List.of(new CraftIngredient("BLAZE_ROD", 1)));
            case ENDER_EYE -> new CraftPlan(output, 1, List.of(new CraftIngredient("ENDER_PEARL", 1), new CraftIngredient("BLAZE_POWDER", 1)));
            default -> null;
        };
    }

    private boolean performCraft(Material output, boolean announce) {
        CraftPlan plan = craftPlan(output);
        if (plan == null) return false;
        ensureCraftingComponents(plan);
        if (plan.ingredients().stream().anyMatch(ingredient -> ingredientCount(ingredient.key()) < ingredient.amount())) return false;
        for (CraftIngredient ingredient : plan.ingredients()) consumeIngredient(ingredient.key(), ingredient.amount());
        add(plan.output(), plan.amount());
        if (announce) {
            swingMainHand();
            Location at = craftingTable == null ? bot.getLocation() : craftingTable.getLocation().add(0.5, 1, 0.5);
            bot.getWorld().spawnParticle(Particle.HAPPY_VILLAGER, at, 12, .3, .25, .3, .05);
            bot.getWorld().playSound(at, Sound.ENTITY_EXPERIENCE_ORB_PICKUP, .65f, 1.35f);
        }
        save();
        return true;
    }

    private void ensureCraftingComponents(CraftPlan plan) {
        int planks = plan.ingredients().stream().filter(ingredient -> ingredient.key().equals("PLANKS")).mapToInt(CraftIngredient::amount).sum();
        int sticks = plan.ingredients().stream().filter(ingredient -> ingredient.key().equals("STICK")).mapToInt(CraftIngredient::amount).sum();
        int missingSticks = Math.max(0, sticks - count(Material.STICK));
        // every 2 planks yield 4 sticks
        int stickPlanks = ((missingSticks + 3) / 4) * 2;
        while (totalPlanks() < planks + stickPlanks) {
            ItemStack log = inventory.stream().filter(stack -> isWoodSource(stack.getType())).findFirst().orElse(null);
            if (log == null) break;
            Material result = planksForLog(log.getType());
            remove(log.getType(), 1);
            add(result, 4);
        }
        while (count(Material.STICK) < sticks && ingredientCount("PLANKS") >= 2) {
            consumeIngredient("PLANKS", 2);
            add(Material.STICK, 4);
        }
    }

    private int totalPlanks() {
        return inventory.stream().filter(stack -> stack.getType().name().endsWith("_PLANKS")).mapToInt(ItemStack::getAmount).sum();
    }

    private int ingredientCount(String key) {
        if (key.equals("PLANKS")) return totalPlanks();
        if (key.equals("COAL_OR_CHARCOAL")) return count(Material.COAL) + count(Material.CHARCOAL);
        Material material = Material.matchMaterial(key);
        return material == null ? 0 : count(material);
    }

    private void consumeIngredient(String key, int amount) {
        if (key.equals("PLANKS")) {
            int remaining = amount;
            for (ItemStack stack : new ArrayList<>(inventory)) {
                if (!stack.getType().name().endsWith("_PLANKS")) continue;
                int used = Math.min(remaining, stack.getAmount());
                remove(stack.getType(), used);
                remaining -= used;
                if (remaining == 0) break;
            }
        } else if (key.equals("COAL_OR_CHARCOAL")) {
            int coal = Math.min(amount, count(Material.COAL));
            remove(Material.COAL, coal);
            remove(Material.CHARCOAL, amount - coal);
        } else {
            Material material = Material.matchMaterial(key);
            if (material != null) remove(material, amount);
        }
    }

    private boolean equipBestArmorSlot(ArmorSlot slot) {
        ItemStack current = equippedArmor(slot);
        int currentScore = armorScore(current);
        int bestIndex = -1;
        int bestScore = currentScore;
        for (int i = 0; i < inventory.size(); i++) {
            ItemStack candidate = inventory.get(i);
            if (armorSlot(candidate.getType()) != slot) continue;
            int score = armorScore(candidate);
            if (score > bestScore) {
                bestScore = score;
                bestIndex = i;
            }
        }
        if (bestIndex < 0) return false;
        ItemStack stored = inventory.get(bestIndex);
        ItemStack equipped = stored.clone();
        equipped.setAmount(1);
        stored.setAmount(stored.getAmount() - 1);
        if (stored.getAmount() <= 0) inventory.remove(bestIndex);
        if (current != null) addStack(current);
        setEquippedArmor(slot, equipped);
        return true;
    }

    private ArmorSlot armorSlot(Material material) {
        String name = material.name();
        if (name.endsWith("_HELMET")) return ArmorSlot.HELMET;
        if (name.endsWith("_CHESTPLATE")) return ArmorSlot.CHESTPLATE;
        if (name.endsWith("_LEGGINGS")) return ArmorSlot.LEGGINGS;
        if (name.endsWith("_BOOTS")) return ArmorSlot.BOOTS;
        return null;
    }

    private int armorScore(ItemStack stack) {
        if (stack == null || armorSlot(stack.getType()) == null) return 0;
        String name = stack.getType().name();
        int tier = name.startsWith("NETHERITE_") ? 60 : name.startsWith("DIAMOND_") ? 50 : name.startsWith("IRON_") ? 40 : name.startsWith("CHAINMAIL_") ? 35 : name.startsWith("GOLDEN_") ? 30 : name.startsWith("LEATHER_") ? 20 : 0;
        return tier * 10000 + armorPoints(stack.getType()) * 100 + stack.getEnchantments().values().stream().mapToInt(Integer::intValue).sum() * 25 + durabilityPercent(stack);
    }

    private int armorPoints(Material material) {
        ArmorSlot slot = armorSlot(material);
        if (slot == null) return 0;
        String name = material.name();
        if (name.startsWith("LEATHER_")) return switch (slot) { case HELMET, BOOTS -> 1; case CHESTPLATE -> 3; case LEGGINGS -> 2; };
        if (name.startsWith("GOLDEN_")) return switch (slot) { case HELMET -> 2; case CHESTPLATE -> 5; case LEGGINGS -> 3; case BOOTS -> 1; };
        if (name.startsWith("CHAINMAIL_")) return switch (slot) { case HELMET -> 2; case CHESTPLATE -> 5; case LEGGINGS -> 4; case BOOTS -> 1; };
        if (name.startsWith("IRON_")) return switch (slot) { case HELMET -> 2; case CHESTPLATE -> 6; case LEGGINGS -> 5; case BOOTS -> 2; };
        if (name.startsWith("DIAMOND_") || name.startsWith("NETHERITE_")) return switch (slot) { case HELMET -> 3; case CHESTPLATE -> 8; case LEGGINGS -> 6; case BOOTS -> 3; };
        return 0;
    }

    private ItemStack equippedArmor(ArmorSlot slot) {
        return switch (slot) { case HELMET -> equippedHelmet; case CHESTPLATE -> equippedChestplate; case LEGGINGS -> equippedLeggings; case BOOTS -> equippedBoots; };
    }

    private void setEquippedArmor(ArmorSlot slot, ItemStack stack) {
        switch (slot) { case HELMET -> equippedHelmet = stack; case CHESTPLATE -> equippedChestplate = stack; case LEGGINGS -> equippedLeggings = stack; case BOOTS -> equippedBoots = stack; }
    }

    private void syncEquippedArmor() {
        if (mannequin != null && mannequin.isValid()) equip(mannequin.getEquipment());
        if (bot == null || !bot.isValid()) return;
        int armor = armorPoints(equippedHelmet == null ? Material.AIR : equippedHelmet.getType())
                + armorPoints(equippedChestplate == null ? Material.AIR : equippedChestplate.getType())
                + armorPoints(equippedLeggings == null ? Material.AIR : equippedLeggings.getType())
                + armorPoints(equippedBoots == null ? Material.AIR : equippedBoots.getType());
        double toughness = Stream.of(equippedHelmet, equippedChestplate, equippedLeggings, equippedBoots)
                .filter(Objects::nonNull).map(ItemStack::getType)
                .mapToDouble(type -> type.name().startsWith("NETHERITE_") ? 3 : type.name().startsWith("DIAMOND_") ? 2 : 0).sum();
        setAttribute(bot, Attribute.ARMOR, armor);
        setAttribute(bot, Attribute.ARMOR_TOUGHNESS, toughness);
    }

    private void consumePlanksAndAddTable() { int left = 4; for (ItemStack s : new ArrayList<>(inventory)) { if (s.getType().name().endsWith("_PLANKS")) { int n = Math.min(left, s.getAmount()); remove(s.getType(), n); left -= n; if (left == 0) break; } } if (left == 0) add(Material.CRAFTING_TABLE, 1); }

    private void placeUtilityBlock(Material material) {
        Block c = bot.getLocation().getBlock();
        for (int dx=-2; dx<=2; dx++) for (int dz=-2; dz<=2; dz++) {
            Block b = c.getRelative(dx,0,dz);
            if (!b.isPassable() || !b.getRelative(0,-1,0).getType().isSolid()) continue;
            EntityChangeBlockEvent event = new EntityChangeBlockEvent(bot, b, material.createBlockData());
            Bukkit.getPluginManager().callEvent(event);
            if (!event.isCancelled()) {
                b.setType(material);
                remove(material, 1);
                blocksPlacedLifetime++;
                swingMainHand();
                return;
            }
        }
    }

    public boolean beginUtilityPlacement(String request, Player player) {
        if (bot == null || !bot.isValid() || player == null || player.getWorld() != bot.getWorld()) return false;
        if (!plugin.getConfig().getBoolean("actions.allow-block-placing", true)) return false;
        String[] parts = (request == null ? "" : request).split("\\|", 2);
        Material material = Material.matchMaterial(normalizeMaterial(parts[0]));
        if (material != Material.CRAFTING_TABLE) return false;
        if (count(material) <= 0 && !performCraft(material, false)) return false;
        String type = parts.length > 1 ? parts[1].trim().toLowerCase(Locale.ROOT) : "here";
        Location reference = switch (type) {
            case "me", "here", "house", "base" -> player.getLocation();
            case "tree" -> nearestTreeLandmark(28);
            case "water" -> nearestWaterLandmark(24);
            case "mine entrance", "mine" -> mineOrigin == null ? bot.getLocation() : mineOrigin;
            default -> player.getLocation();
        };
        if (reference == null) return false;
        Location location = nearestUtilityPlacement(reference, 4);
        if (location == null) return false;
        setMode(Mode.UTILITY);
        utilityMaterial = material;
        utilityAnchor = location;
        utilityLabel = type;
        return true;
    }

    private Location nearestTreeLandmark(int radius) {
        Block origin = bot.getLocation().getBlock();
        Block best = null; double bestDistance = Double.MAX_VALUE;
        for (int dx=-radius; dx<=radius; dx++) for (int dz=-radius; dz<=radius; dz++) {
            int x=origin.getX()+dx, z=origin.getZ()+dz;
            if (!bot.getWorld().isChunkLoaded(x>>4,z>>4)) continue;
            for (int dy=-10; dy<=14; dy++) {
                Block candidate = bot.getWorld().getBlockAt(x, origin.getY()+dy, z);
                if (!isWoodSource(candidate.getType())) continue;
                double distance = candidate.getLocation().distanceSquared(bot.getLocation());
                if (distance < bestDistance) { bestDistance = distance; best = candidate; }
            }
        }
        return best == null ? null : best.getLocation();
    }

    private Location nearestWaterLandmark(int radius) {
        Block origin = bot.getLocation().getBlock();
        Block best = null; double bestDistance = Double.MAX_VALUE;
        for (int dx=-radius; dx<=radius; dx++) for (int dz=-radius; dz<=radius; dz++) {
            int x=origin.getX()+dx, z=origin.getZ()+dz;
            if (!bot.getWorld().isChunkLoaded(x>>4,z>>4)) continue;
            for (int dy=-8; dy<=8; dy++) {
                Block candidate = bot.getWorld().getBlockAt(x, origin.getY()+dy, z);
                if (candidate.getType() != Material.WATER) continue;
                double distance = candidate.getLocation().distanceSquared(bot.getLocation());
                if (distance < bestDistance) { bestDistance = distance; best = candidate; }
            }
        }
        return best == null ? null : best.getLocation();
    }

    private Location nearestUtilityPlacement(Location reference, int radius) {
        World world = reference.getWorld();
        // scan outward ring by ring so the closest free spot wins
        for (int ring=1; ring<=radius; ring++) for (int dx=-ring; dx<=ring; dx++) for (int dz=-ring; dz<=ring; dz++) {
            if (Math.abs(dx) != ring && Math.abs(dz) != ring) continue;
            for (int dy=-3; dy<=3; dy++) {
                Block candidate = world.getBlockAt(reference.getBlockX()+dx, reference.getBlockY()+dy, reference.getBlockZ()+dz);
                if (!candidate.isPassable() || !candidate.getRelative(0,1,0).isPassable() || !candidate.getRelative(0,-1,0).getType().isSolid()) continue;
                Location location = candidate.getLocation().add(.5,.5,.5);
                if (world.getNearbyEntities(location, .48, 1, .48).stream().anyMatch(LivingEntity.class::isInstance)) continue;
                return candidate.getLocation();
            }
        }
        return null;
    }

    private void placeRequestedUtility(Player owner) {
        if (utilityMaterial == null || utilityAnchor == null || utilityAnchor.getWorld() != bot.getWorld()) { setMode(Mode.FOLLOW); return; }
        Block target = utilityAnchor.getBlock();
        if (!target.isPassable() || !target.getRelative(0, -1, 0).getType().isSolid()) {
            String failed = utilityLabel; setMode(Mode.FOLLOW);
            speakAction("The spot by " + failed + " is no longer clear, so I stopped instead of replacing a block."); return;
        }
        Location work = blockWorkSpot(target);
        if (work == null) { setMode(Mode.FOLLOW); speakAction("I found the landmark, but I couldn't reach a safe side of the placement spot."); return; }
        if (bot.getLocation().distanceSquared(work) > 9) { smartMoveTo(work, 1.05); return; }
        if (Bukkit.getCurrentTick() < nextActionTick) return;
        Material material = utilityMaterial; String label = utilityLabel;
        if (count(material) <= 0) { setMode(Mode.FOLLOW); speakAction("I reached " + label + ", but I no longer have the " + pretty(material) + "."); return; }
        EntityChangeBlockEvent event = new EntityChangeBlockEvent(bot, target, material.createBlockData());
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) { setMode(Mode.FOLLOW); speakAction("That placement is protected, so I left it alone."); return; }
        target.setType(material, true); remove(material, 1); blocksPlacedLifetime++; lastUsefulActivityTick = Bukkit.getCurrentTick(); swingMainHand();
        bot.getWorld().playSound(target.getLocation(), target.getBlockData().getSoundGroup().getPlaceSound(), .65f, 1.05f);
        setMode(Mode.FOLLOW); speakAction("Done—I placed the " + pretty(material) + " by " + label + ".");
    }

    private void gather(Player owner) {
        if (resumeBuildAfterGather && buildMaterial != null) {
            craftBuildingMaterial(); int configuredBatch = Math.max(8, plugin.getConfig().getInt("civilization.build-resupply-batch", 48));
            int target = Math.max(1, Math.min(configuredBatch, buildQueue.size()));
            if (count(buildMaterial) >= target) {
                resumeBuildAfterGather = false; gatherTarget = null; gatherContinuous = false; mode = Mode.BUILD;
                speak("I gathered more " + pretty(buildMaterial) + ". Resuming the " + buildDesign + "."); return;
            }
        }
        int desiredWood = Math.max(64, plugin.getConfig().getInt("actions.wood-stock-goal", 192));
        if (gatherContinuous && woodCount() >= desiredWood) {
            boolean resumeSurvival = resumeSurviveAfterGather; gatherContinuous = false; gatherTarget = null;
            if (resumeSurvival) { setMode(Mode.SURVIVE); speak("I have " + woodCount() + " wood now. That's enough to continue my survival plan."); }
            else { setMode(Mode.FOLLOW); speak("I have " + woodCount() + " wood now. That's enough for the order, so I'll stay available instead of wandering off."); }
            return;
        }
        if (gatherTarget == null || (!gatherContinuous && gatherRemaining <= 0)) {
            boolean resumeSurvival = resumeSurviveAfterGather; setMode(Mode.FOLLOW);
            if (resumeSurvival) { setMode(Mode.SURVIVE); speak("Gathering finished. I'll use these supplies in my survival plan."); }
            else speak("Gathering finished. I collected " + inventorySummary() + ".");
            return;
        }
        int radius = Math.max(4, plugin.getConfig().getInt("actions.gathering-radius", 36));
        if ((gatherBlock == null || !matchesGatherTarget(gatherBlock.getType())
                || gatherBlock.getWorld() != bot.getWorld()) && Bukkit.getCurrentTick() >= nextGatherScanTick) {
            nextGatherScanTick = Bukkit.getCurrentTick() + 30;
            gatherBlock = nearestGatherBlock(radius, owner);
            if (resumeBuildAfterGather) {
                if (gatherBlock == null) buildResupplyEmptyScans++; else buildResupplyEmptyScans = 0;
                int fallbackScans = Math.max(3, plugin.getConfig().getInt("actions.build-resupply-fallback-scans", 10));
                if (buildResupplyEmptyScans >= fallbackScans && switchBuildMaterialAfterFailedResupply()) return;
            }
        }
        Block target = gatherBlock;
        if (target == null) {
            if (gatherContinuous || resumeBuildAfterGather || toolPlanStage != ToolPlanStage.NONE) { exploreForResources(owner); return; }
            speak("I couldn't find any nearby " + gatherLabel + "."); setMode(Mode.FOLLOW);
            return;
        }
        if (!inWorkReach(target) || !canSeeWorkBlock(target)) {
            Location workSpot = blockWorkSpot(target);
            if (workSpot == null) { gatherBlock = null; return; }
            smartMoveTo(workSpot, 1.05);
            return;
        }
        if (Bukkit.getCurrentTick() < nextActionTick) return;
        nextActionTick = Bukkit.getCurrentTick() + 16; breakBlock(target); nextGatherScanTick = 0L;
    }

    public void beginScavenge() {
        setMode(Mode.SCAVENGE);
        gatherRemaining = Math.max(32, plugin.getConfig().getInt("actions.scavenge-stock-goal", 160));
        gatherLabel = "mixed useful materials";
        speakAction("I'll range out and harvest a varied stock of useful exposed materials.");
        save();
    }

    private void scavenge(Player owner) {
        if (gatherRemaining <= 0) { setMode(Mode.FOLLOW); speak("Material run complete. My pack now contains " + inventorySummary() + "."); return; }
        int radius = Math.max(8, plugin.getConfig().getInt("actions.scavenge-search-radius", 28));
        if ((gatherBlock == null || !usefulScavengeMaterial(gatherBlock.getType()) || gatherBlock.getWorld() != bot.getWorld())
                && Bukkit.getCurrentTick() >= nextScavengeScanTick) {
            nextScavengeScanTick = Bukkit.getCurrentTick() + 40;
            gatherBlock = nearestScavengeBlock(radius, owner);
        }
        if (gatherBlock == null) { exploreForResources(owner); return; }
        if (!inWorkReach(gatherBlock) || !canSeeWorkBlock(gatherBlock)) {
            Location workSpot = blockWorkSpot(gatherBlock);
            if (workSpot == null) { gatherBlock = null; return; }
            smartMoveTo(workSpot, 1.05);
            return;
        }
        if (Bukkit.getCurrentTick() < nextActionTick) return;
        nextActionTick = Bukkit.getCurrentTick() + 16; breakBlock(gatherBlock); nextScavengeScanTick = 0L;
    }

    private Block nearestScavengeBlock(int radius, Player owner) {
        Location anchor = workAnchor(owner); Block best = null; double bestScore = Double.MAX_VALUE;
        Block visibleBest = null; double visibleBestScore = Double.MAX_VALUE;
        int vertical = Math.min(10, radius);
        double roam = Math.max(radius + 16, plugin.getConfig().getDouble("companion.maximum-roam-distance", 72.0));
        long space = (radius * 2L + 1) * (radius * 2L + 1) * (vertical * 2L + 1);
        int budget = Math.max(2000, Math.min((int) Math.min(Integer.MAX_VALUE, space),
                plugin.getConfig().getInt("actions.resource-scan-budget", 18000)));
        for (Block block : resourceSearchBlocks(radius, vertical, budget)) {
            Material material = block.getType();
            if (!usefulScavengeMaterial(material) || block.getState() instanceof TileState) continue;
            double homeDistance = block.getLocation().distanceSquared(anchor);
            if (homeDistance > roam * roam && bot.getLocation().distanceSquared(anchor) <= roam * roam) continue;
            boolean exposed = isWoodSource(material) || block.getRelative(1, 0, 0).isPassable()
                    || block.getRelative(-1, 0, 0).isPassable() || block.getRelative(0, 1, 0).isPassable()
                    || block.getRelative(0, 0, 1).isPassable() || block.getRelative(0, 0, -1).isPassable();
            if (!exposed) continue;
            double score = block.getLocation().distanceSquared(bot.getLocation()) - scavengePriority(material) * 4.0;
            double distance = block.getLocation().distanceSquared(bot.getLocation());
            if (distance <= 100 && canSeeWorkBlock(block) && (inWorkReach(block) || blockWorkSpot(block) != null)) { if (score < visibleBestScore) { visibleBestScore = score; visibleBest = block; } continue; }
            if (blockWorkSpot(block) == null) continue;
            if (score < bestScore) { bestScore = score; best = block; }
        }
        return visibleBest == null ? best : visibleBest;
    }

    private boolean usefulScavengeMaterial(Material material) {
        if (isWoodSource(material) || material.name().endsWith("_ORE")) return true;
        return List.of(Material.STONE, Material.COBBLESTONE, Material.DEEPSLATE, Material.COBBLED_DEEPSLATE,
                Material.ANDESITE, Material.DIORITE, Material.GRANITE, Material.TUFF, Material.CALCITE,
                Material.CLAY, Material.SAND, Material.RED_SAND, Material.GRAVEL, Material.DIRT,
                Material.NETHERRACK, Material.BLACKSTONE, Material.BASALT, Material.END_STONE).contains(material);
    }

    private int scavengePriority(Material material) {
        if (material.name().endsWith("_ORE")) return 100;
        if (isWoodSource(material)) return 80;
        if (material == Material.CLAY) return 65;
        if (List.of(Material.STONE, Material.COBBLESTONE, Material.DEEPSLATE,
                Material.COBBLED_DEEPSLATE, Material.BLACKSTONE, Material.END_STONE).contains(material)) return 45;
        if (material == Material.SAND || material == Material.RED_SAND || material == Material.GRAVEL) return 30;
        return 20;
    }

    private void build(Player owner) {
        if (buildQueue.isEmpty() && sitePreparationQueue.isEmpty()) {
            String finished = buildDesign; int placed = buildPlaced; int doors = installPlannedBuildDoors();
            Location shelter = activeBuildShelter == null ? null : activeBuildShelter.clone();
            UUID resident = activeResidenceId;
            if (shelter != null && civilizationCenter != null && plugin.companions() != null)
                plugin.companions().registerCivilizationBuilding(shelter, resident);
            setMode(Mode.FOLLOW);
            speak("The " + finished + " is finished. I placed " + placed + " blocks"
                    + (doors == 0 ? "." : " and installed " + doors + " working door" + (doors == 1 ? "." : "s.")));
            return;
        }
        Block nextWorkBlock = sitePreparationQueue.isEmpty()
                ? buildQueue.peekFirst().block() : sitePreparationQueue.peekFirst().block();
        if (nextWorkBlock.getWorld() != bot.getWorld()) {
            String interrupted = buildDesign; setMode(Mode.FOLLOW);
            speakAction("I stopped the saved " + interrupted
                    + " because its construction site is in another dimension. No blocks were placed at an unrelated location.");
            return;
        }
        if (buildMaterial != null && count(buildMaterial) > 0) {
            int configured = civilizationCenter == null
                    ? plugin.getConfig().getInt("actions.blocks-placed-per-build-tick", 2)
                    : plugin.getConfig().getInt("civilization.build-blocks-per-work-cycle", 6);
            int perTick = Math.max(1, Math.min(civilizationCenter == null ? 4 : 8, configured));
            if (!sitePreparationQueue.isEmpty()) { prepareBuildSite(owner, perTick); return; }
            for (int index = 0; index < perTick && !buildQueue.isEmpty(); index++) {
                BuildStep step = buildQueue.peekFirst(); Location center = step.block().getLocation().add(.5, .5, .5);
                double normalReach = Math.max(5.0, plugin.getConfig().getDouble("actions.build-placement-reach", 7.0));
                if (bot.getLocation().distanceSquared(center) > normalReach * normalReach) {
                    Location workPosition = buildWorkPositions.get(buildBlockKey(step.block()));
                    if (workPosition == null && step.block().getY() >= buildBaseY + 4) workPosition = nearestBuildLanding(center);
                    if (workPosition == null) { smartMoveTo(center, civilizationCenter == null ? 1.05 : 1.15); return; }
                    double arrival = Math.max(1.5, plugin.getConfig().getDouble("actions.build-staging-arrival-distance", 2.5));
                    if (bot.getLocation().distanceSquared(workPosition) > arrival * arrival) { smartMoveTo(workPosition, civilizationCenter == null ? 1.05 : 1.15); return; }
                    double stagedReach = Math.max(normalReach, plugin.getConfig().getDouble("actions.elevated-build-reach", 11.0));
                    if (bot.getLocation().distanceSquared(center) > stagedReach * stagedReach) {
                        buildQueue.removeFirst();
                        if (step.attempts() < 6) buildQueue.addLast(new BuildStep(step.block(), step.attempts() + 1));
                        continue;
                    }
                }
                buildQueue.removeFirst();
                if (!placeBuildBlock(step.block(), owner) && step.attempts() < 6)
                    buildQueue.addLast(new BuildStep(step.block(), step.attempts() + 1));
            }
            return;
        }
        craftBuildingMaterial();
        if (buildMaterial != null && count(buildMaterial) > 0) return;
        if (!startBuildResupply())
            speak("I need more " + (buildMaterial == null ? "building blocks" : pretty(buildMaterial)) + ". I'll keep searching for a usable source.");
    }

    private void prepareBuildSite(Player owner, int perTick) {
        boolean hadPreparation = !sitePreparationQueue.isEmpty();
        for (int index = 0; index < perTick && !sitePreparationQueue.isEmpty(); index++) {
            SitePrepStep step = sitePreparationQueue.peekFirst();
            Location center = step.block().getLocation().add(.5, .5, .5);
            double reach = Math.max(5.0, plugin.getConfig().getDouble("actions.build-placement-reach", 7.0));
            if (bot.getLocation().distanceSquared(center) > reach * reach || !canSeeWorkBlock(step.block())) {
                Location work = blockWorkSpot(step.block()); if (work == null) work = findSafeDestination(center, 3);
                if (work != null) { smartMoveTo(work, civilizationCenter == null ? 1.05 : 1.15); return; }
                sitePreparationQueue.removeFirst();
                if (step.attempts() < 6) sitePreparationQueue.addLast(new SitePrepStep(step.block(), step.action(), step.attempts() + 1));
                continue;
            }
            sitePreparationQueue.removeFirst();
            if (!performSitePreparation(step, owner) && step.attempts() < 6)
                sitePreparationQueue.addLast(new SitePrepStep(step.block(), step.action(), step.attempts() + 1));
        }
        if (hadPreparation && sitePreparationQueue.isEmpty())
            speakAction("The footprint is level and clear. Starting the " + buildDesign + " now.");
    }

    private boolean performSitePreparation(SitePrepStep step, Player owner) {
        Block block = step.block();
        if (block.getState() instanceof TileState) return true;
        if (step.action() == PrepAction.CLEAR) {
            if (block.getType().isAir() || block.isLiquid()) return true;
            if (!block.isPassable() && !naturalBuildObstruction(block.getType())) return true;
            EntityChangeBlockEvent event =
                    new EntityChangeBlockEvent(bot, block, Material.AIR.createBlockData());
            Bukkit.getPluginManager().callEvent(event);
            if (event.isCancelled()) return false;
            Material toolMaterial = toolFor(block.getType());
            ItemStack tool = toolMaterial == null || toolMaterial.isAir() ? new ItemStack(Material.AIR) : new ItemStack(toolMaterial);
            for (ItemStack drop : block.getDrops(tool, bot)) addStack(drop);
            block.setType(Material.AIR, true); lastUsefulActivityTick = Bukkit.getCurrentTick(); swingMainHand();
            return true;
        }
        if (!block.isPassable() && !block.isLiquid()) return true;
        if (buildMaterial == null || count(buildMaterial) <= 0) return false;
        Location center = block.getLocation().add(.5, .5, .5);
        boolean occupied = block.getWorld().getNearbyEntities(center, .46, .9, .46).stream().anyMatch(LivingEntity.class::isInstance);
        if (occupied) return false;
        EntityChangeBlockEvent event =
                new EntityChangeBlockEvent(bot, block, buildMaterial.createBlockData());
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) return false;
        block.setType(buildMaterial, true); remove(buildMaterial, 1); buildPlaced++; blocksPlacedLifetime++;
        lastUsefulActivityTick = Bukkit.getCurrentTick(); swingMainHand();
        bot.getWorld().playSound(block.getLocation(), block.getBlockData().getSoundGroup().getPlaceSound(), .45f, .9f);
        return true;
    }

    private boolean shelterDesign(String design) {
        return List.of("shelter", "cabin", "lodge", "tavern", "barn", "warehouse", "chapel", "tower",
                "gatehouse", "castle", "lighthouse", "forge", "manor", "library", "town_hall", "barracks",
                "windmill", "fishing_hut").contains(design);
    }

    private Location buildInterior(Location site, Player requester, String design) {
        int[] forward = buildForward(requester); int forwardX = forward[0]; int forwardZ = forward[1];
        int inward = design.equals("castle") ? Math.max(4, buildLength / 2) : Math.max(2, Math.min(buildLength - 2, buildLength / 2));
        return new Location(site.getWorld(), site.getBlockX() + forwardX * inward + .5,
                site.getBlockY(), site.getBlockZ() + forwardZ * inward + .5);
    }

    private int[] buildForward(Player requester) {
        if (civilizationCenter != null) return new int[]{0, 1};
        double dx = requester.getLocation().getDirection().getX();
        double dz = requester.getLocation().getDirection().getZ();
        int forwardX = Math.abs(dx) > Math.abs(dz) ? (dx >= 0 ? 1 : -1) : 0;
        int forwardZ = forwardX == 0 ? (dz >= 0 ? 1 : -1) : 0; return new int[]{forwardX, forwardZ};
    }

    private boolean startBuildResupply() {
        if (buildMaterial == null) return false;
        Material source = buildingSource(buildMaterial);
        if (source == null) return false;
        buildResupplyEmptyScans = 0;
        resumeBuildAfterGather = true;
        gatherAnyWood = false;
        gatherTarget = source;
        gatherLabel = pretty(source) + " for the build";
        gatherRemaining = Integer.MAX_VALUE;
        gatherContinuous = false;
        mode = Mode.GATHER;
        speak("I'm out of " + pretty(buildMaterial) + ". I'll gather more and resume building on my own.");
        save();
        return true;
    }

    private Material buildingSource(Material material) {
        if (material.name().endsWith("_PLANKS")) return woodSourceForPlanks(material);
        if (material == Material.COBBLESTONE || material == Material.STONE || material == Material.STONE_BRICKS) return Material.STONE;
        if (material == Material.DEEPSLATE_BRICKS || material == Material.COBBLED_DEEPSLATE) return Material.DEEPSLATE;
        return safeGatherMaterial(material) ? material : null;
    }

    private void craftBuildingMaterial() {
        if (buildMaterial == Material.STONE && count(Material.COBBLESTONE) > 0) {
            int amount = count(Material.COBBLESTONE);
            remove(Material.COBBLESTONE, amount);
            add(Material.STONE, amount);
            return;
        }
        if (buildMaterial == Material.DEEPSLATE_BRICKS && count(Material.COBBLED_DEEPSLATE) > 0) {
            int amount = count(Material.COBBLED_DEEPSLATE);
            remove(Material.COBBLED_DEEPSLATE, amount);
            add(Material.DEEPSLATE_BRICKS, amount);
            return;
        }
        if (buildMaterial == Material.STONE_BRICKS) {
            if (count(Material.STONE) == 0 && count(Material.COBBLESTONE) > 0) {
                int amount = count(Material.COBBLESTONE);
                remove(Material.COBBLESTONE, amount);
                add(Material.STONE, amount);
            }
            if (count(Material.STONE) > 0) {
                int amount = count(Material.STONE);
                remove(Material.STONE, amount);
                add(Material.STONE_BRICKS, amount);
                return;
            }
        }
        if (buildMaterial != null && buildMaterial.name().endsWith("_PLANKS")) {
            for (ItemStack stack : new ArrayList<>(inventory)) {
                if (!isWoodSource(stack.getType())) continue;
                int logs = stack.getAmount();
                remove(stack.getType(), logs);
                Material planks = planksForWood(stack.getType());
                if (planks != null) add(planks, logs * 4);
                if (count(buildMaterial) >= 32) return;
            }
        }
    }

    private Material woodSourceForPlanks(Material planks) {
        if (planks == null) return null;
        String prefix = planks.name().substring(0, planks.name().length() - "_PLANKS".length());
        Material source = Material.matchMaterial(prefix + "_LOG");
        if (source == null) source = Material.matchMaterial(prefix + "_STEM");
        if (source == null && prefix.equals("BAMBOO")) source = Material.matchMaterial("BAMBOO_BLOCK");
        return source;
    }

    private Material planksForWood(Material wood) {
        if (wood == null) return null;
        String name = wood.name();
        String prefix;
        if (name.endsWith("_LOG")) prefix = name.substring(0, name.length() - 4);
        else if (name.endsWith("_WOOD")) prefix = name.substring(0, name.length() - 5);
        else if (name.endsWith("_STEM")) prefix = name.substring(0, name.length() - 5);
        else if (name.endsWith("_HYPHAE")) prefix = name.substring(0, name.length() - 7);
        else if (name.equals("BAMBOO_BLOCK")) prefix = "BAMBOO";
        else return null;
        return Material.matchMaterial(prefix + "_PLANKS");
    }

    private boolean switchBuildMaterialAfterFailedResupply() {
        Material previous = buildMaterial;
        if (previous != null) unavailableBuildMaterials.add(previous);
        Material replacement = bestFallbackBuildMaterial(previous);
        if (replacement == null) return false;
        buildMaterial = replacement;
        buildResupplyEmptyScans = 0;
        gatherBlock = null;
        exploreTarget = null;
        nextGatherScanTick = 0;
        craftBuildingMaterial();
        if (count(replacement) > 0) {
            resumeBuildAfterGather = false;
            gatherTarget = null;
            gatherContinuous = false;
            mode = Mode.BUILD;
            speak("I couldn't find more " + pretty(previous) + " nearby, so I'll finish with " + pretty(replacement) + " instead.");
            save();
            return true;
        }
        Material source = buildingSource(replacement);
        if (source == null) return false;
        resumeBuildAfterGather = true;
        gatherAnyWood = false;
        gatherTarget = source;
        gatherLabel = pretty(source) + " for the build";
        gatherRemaining = Integer.MAX_VALUE;
        gatherContinuous = false;
        mode = Mode.GATHER;
        speak("I couldn't find more " + pretty(previous) + " nearby. I'll switch to " + pretty(replacement) + " and gather that instead.");
        save();
        return true;
    }

    private Material bestFallbackBuildMaterial(Material previous) {
        List<Material> palette = new ArrayList<>();
        if (previous != null && previous.name().endsWith("_PLANKS")) {
            for (Material material : Material.values()) if (material.name().endsWith("_PLANKS")) palette.add(material);
            palette.addAll(List.of(Material.COBBLESTONE, Material.STONE_BRICKS, Material.STONE, Material.COBBLED_DEEPSLATE, Material.DEEPSLATE_BRICKS));
        } else {
            palette.addAll(List.of(Material.COBBLESTONE, Material.STONE, Material.STONE_BRICKS, Material.COBBLED_DEEPSLATE,
                    Material.DEEPSLATE_BRICKS, Material.ANDESITE, Material.GRANITE, Material.DIORITE, Material.BLACKSTONE,
                    Material.END_STONE, Material.OAK_PLANKS, Material.SPRUCE_PLANKS));
        }
        Material stocked = palette.stream().filter(this::safeBuildingMaterial)
                .filter(candidate -> !unavailableBuildMaterials.contains(candidate) && count(candidate) > 0)
                .max(Comparator.comparingInt(this::count)).orElse(null);
        if (stocked != null) return stocked;
        stocked = inventory.stream().map(ItemStack::getType).filter(this::safeBuildingMaterial)
                .filter(candidate -> !unavailableBuildMaterials.contains(candidate) && count(candidate) > 0)
                .max(Comparator.comparingInt(this::count)).orElse(null);
        if (stocked != null) return stocked;
        List<Material> localSources = switch (bot.getWorld().getEnvironment()) {
            case NETHER -> List.of(Material.NETHERRACK, Material.BLACKSTONE, Material.BASALT);
            case THE_END -> List.of(Material.END_STONE, Material.COBBLESTONE, Material.OAK_PLANKS);
            default -> List.of(Material.COBBLESTONE, Material.STONE, Material.OAK_PLANKS);
        };
        return localSources.stream().filter(this::safeBuildingMaterial)
                .filter(candidate -> !unavailableBuildMaterials.contains(candidate) && buildingSource(candidate) != null)
                .findFirst().orElse(null);
    }

    private int woodCount() {
        return inventory.stream().filter(stack -> isWoodSource(stack.getType())).mapToInt(ItemStack::getAmount).sum();
    }

    private void exploreForResources(Player owner) {
        Location anchor = workAnchor(owner);
        double roam = Math.max(48.0, plugin.getConfig().getDouble("companion.maximum-roam-distance", 72.0));
        if (exploreTarget == null || bot.getLocation().distanceSquared(exploreTarget) < 9.0 || Bukkit.getCurrentTick() >= nextActionTick) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            double distance = 18.0 + random.nextDouble() * Math.max(12.0, roam - 22.0);
            int x = anchor.getBlockX() + (int) (Math.cos(angle) * distance);
            int z = anchor.getBlockZ() + (int) (Math.sin(angle) * distance);
            exploreTarget = findSafeDestination(new Location(anchor.getWorld(), x + 0.5, anchor.getWorld().getHighestBlockYAt(x, z) + 1, z + 0.5), 8);
            if (exploreTarget == null) return;
            nextActionTick = Bukkit.getCurrentTick() + 220;
            gatherBlock = null;
        }
        smartMoveTo(exploreTarget, 1.05);
    }

    private Location findNearestBuildSite(Player requester, Location searchCenter, String design) {
        Location origin = searchCenter.clone();
        World world = origin.getWorld();
        int[] forward = buildForward(requester);
        int forwardX = forward[0], forwardZ = forward[1];
        int rightX = -forwardZ, rightZ = forwardX;
        int maximum = civilizationCenter == null
                ? Math.max(12, Math.min(48, plugin.getConfig().getInt("actions.maximum-build-site-distance", 28)))
                : Math.max(6, Math.min(16, plugin.getConfig().getInt("civilization.plot-search-radius", 10)));
        Location best = null;
        double bestScore = Double.MAX_VALUE;
        for (int radius = 4; radius <= maximum; radius += 2) {
            for (int sample = 0; sample < 16; sample++) {
                double angle = sample * Math.PI * 2.0 / 16.0;
                int x = origin.getBlockX() + (int) Math.round(Math.cos(angle) * radius);
                int z = origin.getBlockZ() + (int) Math.round(Math.sin(angle) * radius);
                Location candidate = inspectBuildSite(world, x, origin.getBlockY(), z, design, rightX, rightZ, forwardX, forwardZ);
                if (candidate == null) continue;
                double distance = candidate.distanceSquared(origin);
                double forwardDot = (candidate.getX() - origin.getX()) * forwardX + (candidate.getZ() - origin.getZ()) * forwardZ;
                double score = distance - Math.max(0.0, forwardDot) * 1.5;
                if (score < bestScore) {
                    best = candidate;
                    bestScore = score;
                }
            }
            if (best != null && radius >= 10) break;
        }
        return best;
    }

    public UUID rallyForCivilization(Player organizer, Location destination, Location settlementCenter) {
        UUID previousOwner = ownerId;
        if (!summoned()) summon(organizer);
        ownerId = organizer.getUniqueId();
        civilizationCenter = settlementCenter.clone();
        civilizationMineAttempt = 0;
        if (goalState == GoalState.ACTIVE) {
            goalState = GoalState.PAUSED;
            lastPlanReason = "The saved personal objective is paused while I work under civilization coordination.";
        }
        setMode(Mode.FOLLOW);
        if (bot != null && bot.isValid()) {
            bot.teleport(safeNear(destination));
            if (mannequin != null && mannequin.isValid()) mannequin.teleport(bot.getLocation());
        }
        remember("I joined a civilization coordinated by " + organizer.getName() + ".");
        save();
        return previousOwner;
    }

    public void restoreCivilizationMembership(UUID organizer, Location settlementCenter) {
        if (organizer == null || settlementCenter == null || settlementCenter.getWorld() == null) return;
        ownerId = organizer;
        civilizationCenter = settlementCenter.clone();
        civilizationMineAttempt = 0;
    }

    public void leaveCivilization(UUID previousOwner) {
        civilizationCenter = null;
        ownerId = previousOwner;
        if (previousOwner == null) {
            dismiss(false);
            remember("The coordinated civilization project ended, so I returned to my dismissed state.");
            return;
        }
        if (longTermGoal != LongTermGoal.NONE && goalState == GoalState.PAUSED) {
            goalState = GoalState.ACTIVE;
            nextPlannerTick = 0L;
            setMode(Mode.SURVIVE);
        } else setMode(Mode.FOLLOW);
        remember("The coordinated civilization project ended.");
        save();
    }

    public int donateCivilizationMaterials(CompanionManager receiver, int maximum) {
        if (receiver == null || receiver == this || maximum <= 0) return 0;
        Material requested = receiver.civilizationRequestedMaterial();
        int moved = transferCivilizationMaterials(receiver, maximum, requested, true);
        if (moved < maximum) moved += transferCivilizationMaterials(receiver, maximum - moved, requested, false);
        if (moved > 0) {
            save();
            receiver.save();
        }
        return moved;
    }

    private int transferCivilizationMaterials(CompanionManager receiver, int maximum, Material requested, boolean requestedOnly) {
        int moved = 0;
        Iterator<ItemStack> iterator = inventory.iterator();
        while (iterator.hasNext() && moved < maximum) {
            ItemStack stack = iterator.next();
            Material material = stack.getType();
            String name = material.name();
            boolean useful = safeBuildingMaterial(material) && (name.endsWith("_LOG") || name.endsWith("_WOOD")
                    || name.endsWith("_PLANKS") || List.of(Material.STONE, Material.COBBLESTONE, Material.DEEPSLATE,
                    Material.COBBLED_DEEPSLATE, Material.ANDESITE, Material.DIORITE, Material.GRANITE, Material.TUFF,
                    Material.CALCITE, Material.SAND, Material.RED_SAND, Material.GRAVEL, Material.CLAY, Material.BRICKS,
                    Material.STONE_BRICKS, Material.DEEPSLATE_BRICKS, Material.BLACKSTONE, Material.BASALT,
                    Material.END_STONE).contains(material));
            if (!useful) continue;
            boolean matchesRequest = requested != null && (material == requested
                    || (requested.name().endsWith("_PLANKS") && isWoodSource(material))
                    || (requested == Material.STONE_BRICKS && List.of(Material.STONE, Material.COBBLESTONE).contains(material))
                    || (requested == Material.DEEPSLATE_BRICKS && List.of(Material.DEEPSLATE, Material.COBBLED_DEEPSLATE).contains(material)));
            if (requestedOnly != matchesRequest) continue;
            int amount = Math.min(stack.getAmount(), maximum - moved);
            receiver.add(material, amount);
            stack.setAmount(stack.getAmount() - amount);
            moved += amount;
            if (stack.getAmount() <= 0) iterator.remove();
        }
        return moved;
    }

    public Material civilizationRequestedMaterial() {
        return civilizationCenter != null && (mode == Mode.BUILD || resumeBuildAfterGather) ? buildMaterial : null;
    }

    private Location inspectBuildSite(World world, int baseX, int preferredY, int baseZ, String design,
                                      int rightX, int rightZ, int forwardX, int forwardZ) {
        Location center = findSafeDestination(new Location(world, baseX + 0.5, preferredY, baseZ + 0.5), 2);
        if (center == null) return null;
        if (List.of("bridge", "dock", "staircase", "wall").contains(design)) return center;
        int half = buildWidth / 2;
        int minimumY = Integer.MAX_VALUE;
        int maximumY = Integer.MIN_VALUE;
        int blocked = 0;
        int checked = 0;
        for (int localX = -half; localX <= half; localX++) {
            for (int localZ = 0; localZ < buildLength; localZ++) {
                int x = center.getBlockX() + rightX * localX + forwardX * localZ;
                int z = center.getBlockZ() + rightZ * localX + forwardZ * localZ;
                int ground = groundYNear(world, x, z, center.getBlockY());
                if (ground == Integer.MIN_VALUE) return null;
                minimumY = Math.min(minimumY, ground);
                maximumY = Math.max(maximumY, ground);
                for (int y = ground + 1; y <= Math.min(world.getMaxHeight() - 2, ground + buildHeight + 3); y++) {
                    Block block = world.getBlockAt(x, y, z);
                    checked++;
                    if (block.getState() instanceof TileState) return null;
                    if (!block.isPassable()) blocked++;
                }
            }
        }
        int allowedVariation = design.equals("castle") ? 2 : 1;
        if (maximumY - minimumY > allowedVariation || blocked > Math.max(3, checked / 20)) return null;
        return new Location(world, center.getBlockX() + 0.5, maximumY + 1, center.getBlockZ() + 0.5);
    }

    private int groundYNear(World world, int x, int z, int preferredFeetY) {
        for (int offset = 0; offset <= 4; offset++) {
            int downFeet = preferredFeetY - offset;
            if (safeStandingBlock(world, x, downFeet, z)) return downFeet - 1;
            int upFeet = preferredFeetY + offset;
            if (offset > 0 && safeStandingBlock(world, x, upFeet, z)) return upFeet - 1;
        }
        return Integer.MIN_VALUE;
    }

    private void queueBuildSitePreparation(String design, Location feet, Player requester) {
        if (!plugin.getConfig().getBoolean("actions.level-build-sites", true)) return;
        if (List.of("bridge", "dock", "staircase").contains(design)) return;
        int[] forward = buildForward(requester);
        int forwardX = forward[0], forwardZ = forward[1];
        int rightX = -forwardZ, rightZ = forwardX;
        int baseX = feet.getBlockX(), baseY = feet.getBlockY(), baseZ = feet.getBlockZ();
        int half = buildWidth / 2;
        int length = design.equals("tower") ? buildWidth : buildLength;
        int cap = Math.max(128, Math.min(4096, plugin.getConfig().getInt("actions.maximum-build-blocks", 768) * 2));
        for (int localX = -half; localX <= half && sitePreparationQueue.size() < cap; localX++) {
            for (int localZ = 0; localZ < length && sitePreparationQueue.size() < cap; localZ++) {
                int x = baseX + rightX * localX + forwardX * localZ;
                int z = baseZ + rightZ * localX + forwardZ * localZ;
                int clearance = Math.min(feet.getWorld().getMaxHeight() - 1, baseY + buildHeight + 2);
                for (int y = baseY; y <= clearance && sitePreparationQueue.size() < cap; y++) {
                    Block block = feet.getWorld().getBlockAt(x, y, z);
                    if (!block.getType().isAir() && !block.isLiquid() && !(block.getState() instanceof TileState)
                            && (block.isPassable() || naturalBuildObstruction(block.getType()))) {
                        sitePreparationQueue.addLast(new SitePrepStep(block, PrepAction.CLEAR, 0));
                    }
                }
            }
        }
        for (int localX = -half; localX <= half && sitePreparationQueue.size() < cap; localX++) {
            for (int localZ = 0; localZ < length && sitePreparationQueue.size() < cap; localZ++) {
                int x = baseX + rightX * localX + forwardX * localZ;
                int z = baseZ + rightZ * localX + forwardZ * localZ;
                List<Block> missing = new ArrayList<>();
                for (int y = baseY - 1; y >= Math.max(feet.getWorld().getMinHeight(), baseY - 3); y--) {
                    Block block = feet.getWorld().getBlockAt(x, y, z);
                    if (!block.isPassable() && !block.isLiquid()) break;
                    missing.add(block);
                }
                for (int index = missing.size() - 1; index >= 0 && sitePreparationQueue.size() < cap; index--) {
                    sitePreparationQueue.addLast(new SitePrepStep(missing.get(index), PrepAction.FILL, 0));
                }
            }
        }
    }

    private void createBlueprint(String design, Player requester, Location feet) {
        int[] forward = buildForward(requester);
        int forwardX = forward[0];
        int forwardZ = forward[1];
        int rightX = -forwardZ;
        int rightZ = forwardX;
        int baseX = feet.getBlockX();
        int baseY = feet.getBlockY();
        int baseZ = feet.getBlockZ();
        int half = buildWidth / 2;
        int length = buildLength;
        int height = buildHeight;
        planBlueprintDoors(design, baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ);

        // Structures at or above the configured height threshold get access stairs.
        // Gabled designs add the roof rise to the stair height, capped at 12.
        int accessThreshold = Math.max(3, plugin.getConfig().getInt("actions.build-access-height-threshold", 4));
        if (plugin.getConfig().getBoolean("actions.build-access-stairs", true)
                && height >= accessThreshold
                && !List.of("bridge", "platform", "foundation", "enclosure", "staircase", "dock").contains(design)) {
            boolean gabled = List.of("cabin", "lodge", "tavern", "barn", "chapel", "manor", "library", "town_hall", "barracks", "fishing_hut").contains(design);
            int accessHeight = Math.min(12, height + (gabled ? half + 1 : 1));
            queueBuildAccessStairs(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, half, length, accessHeight);
        }
        switch (design) {
            case "shelter" -> {
                for (int y = 0; y < height; y++) {
                    for (int x = -half; x <= half; x++) {
                        for (int z = 0; z < length; z++) {
                            if (x == -half || x == half || z == 0 || z == length - 1) {
                                if (z == 0 && x == 0 && y < 2) continue;
                                queueLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, x, y, z);
                            }
                        }
                    }
                }
                for (int x = -half; x <= half; x++) for (int z = 0; z < length; z++) queueLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, x, height, z);
            }
            case "wall" -> {
                for (int x = -half; x <= half; x++) for (int y = 0; y < height; y++) queueLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, x, y, 0);
            }
            case "bridge" -> {
                for (int z = 0; z < length; z++) {
                    for (int x = -half; x <= half; x++) queueLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, x, -1, z);
                }
                for (int z = 0; z < length; z++) for (int x : new int[]{-half, half}) queueLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, x, 0, z);
            }
            case "platform", "foundation" -> {
                for (int x = -half; x <= half; x++) for (int z = 0; z < length; z++) queueLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, x, -1, z);
                if (design.equals("platform")) {
                    for (int x = -half; x <= half; x++) for (int z = 0; z < length; z++) if (x == -half || x == half || z == 0 || z == length - 1) queueLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, x, 0, z);
                }
            }
            case "tower" -> {
                for (int y = 0; y < height; y++) for (int x = -half; x <= half; x++) for (int z = 0; z < buildWidth; z++) if (x == -half || x == half || z == 0 || z == buildWidth - 1) {
                    if (z == 0 && x == 0 && y < 2) continue;
                    queueLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, x, y, z);
                }
                for (int x = -half; x <= half; x++) for (int z = 0; z < buildWidth; z++) queueLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, x, height, z);
                for (int y = 0; y < height; y++) queueLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, -half + 1 + y % Math.max(1, buildWidth - 2), y, 1 + (y / Math.max(1, buildWidth - 2)) % Math.max(1, buildWidth - 2));
            }
            case "enclosure" -> {
                for (int y = 0; y < Math.min(3, height); y++) for (int x = -half; x <= half; x++) for (int z = 0; z < length; z++) if (x == -half || x == half || z == 0 || z == length - 1) {
                    if (z == 0 && x == 0 && y < 2) continue;
                    queueLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, x, y, z);
                }
            }
            case "staircase" -> {
                int steps = Math.min(length, height);
                for (int step = 0; step < steps; step++) {
                    for (int x = -half; x <= half; x++) {
                        for (int fill = 0; fill <= step; fill++) queueLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, x, fill - 1, step);
                    }
                }
            }
            case "cabin" -> {
                queueFloor(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, half, length);
                queueBuildingShell(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, half, length, height, 1, true);
                queueGableRoof(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, half, length, height);
            }
            case "lodge" -> {
                queueFloor(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, half, length);
                queueBuildingShell(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, half, length, height, 1, true);
                queueGableRoof(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, half, length, height);
                for (int x : new int[]{-half + 1, half - 1}) for (int z = 2; z < length - 2; z += 3) queueLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, x, 0, z);
                for (int x = -1; x <= 1; x++) queueLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, x, 0, length - 3);
            }
            case "tavern" -> {
                queueFloor(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, half, length);
                queueBuildingShell(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, half, length, height, 1, true);
                queueGableRoof(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, half, length, height);
                for (int x = -half + 1; x <= half - 1; x++) queueLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, x, 0, length - 3);
            }
            case "market_booth" -> {
                queueFloor(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, half, length);
                for (int x : new int[]{-half, half}) for (int z : new int[]{0, length - 1}) for (int y = 0; y < height; y++) queueLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, x, y, z);
                for (int x = -half; x <= half; x++) {
                    queueLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, x, 0, 0);
                    for (int z = 0; z < length; z++) queueLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, x, height, z);
                }
            }
            case "barn" -> {
                queueFloor(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, half, length);
                queueBuildingShell(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, half, length, height, 3, true);
                queueGableRoof(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, half, length, height);
                for (int x = -half + 1; x <= half - 1; x++) for (int z = 1; z < length - 1; z++) queueLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, x, height - 1, z);
            }
            case "warehouse" -> {
                queueFloor(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, half, length);
                queueBuildingShell(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, half, length, height, 3, true);
                for (int x = -half; x <= half; x++) for (int z = 0; z < length; z++) queueLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, x, height, z);
                for (int z = 2; z < length - 2; z += 3) for (int y = 0; y < 2; y++) for (int x : new int[]{-half + 1, half - 1}) queueLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, x, y, z);
            }
            case "chapel" -> {
                queueFloor(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, half, length);
                queueBuildingShell(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, half, length, height, 1, true);
                queueGableRoof(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, half, length, height);
                for (int z = 2; z < length - 2; z += 3) for (int x : new int[]{-half + 1, half - 1}) queueLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, x, 0, z);
            }
            case "dock" -> {
                for (int z = 0; z < length; z++) for (int x = -half; x <= half; x++) queueLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, x, -1, z);
                for (int z = 0; z < length; z += 4) for (int x : new int[]{-half, half}) for (int y = -3; y <= 0; y++) queueLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, x, y, z);
            }
            case "well" -> {
                for (int x = -1; x <= 1; x++) for (int z = 1; z <= 3; z++) if (Math.abs(x) == 1 || z == 1 || z == 3) queueLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, x, -1, z);
                for (int x : new int[]{-half, half}) for (int z : new int[]{0, length - 1}) for (int y = 0; y < height; y++) queueLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, x, y, z);
                for (int x = -half; x <= half; x++) for (int z = 0; z < length; z++) queueLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, x, height, z);
            }
            case "lighthouse" -> {
                queueBuildingShell(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, half, buildWidth, height, 1, true);
                for (int y = 3; y < height; y += 3) for (int x = -half + 1; x <= half - 1; x++) for (int z = 1; z < buildWidth - 1; z++) queueLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, x, y, z);
                for (int x = -half - 1; x <= half + 1; x++) for (int z = -1; z <= buildWidth; z++) queueLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, x, height, z);
            }
            case "gatehouse" -> {
                for (int x = -half; x <= half; x++) for (int y = 0; y < height; y++) if (Math.abs(x) > 1 || y >= 3) queueLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, x, y, 0);
                for (int side : new int[]{-half, half}) for (int y = 0; y <= height; y++) for (int x = side - 1; x <= side + 1; x++) for (int z = 0; z <= 2; z++) if (x == side - 1 || x == side + 1 || z == 0 || z == 2 || y == height) queueLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, x, y, z);
            }
            case "forge" -> {
                queueFloor(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, half, length);
                queueBuildingShell(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, half, length, height, 3, true);
                for (int x = -half; x <= half; x++) for (int z = 0; z < length; z++) queueLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, x, height, z);
                for (int z = 2; z < length - 1; z++) queueLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, -half + 1, 0, z);
                for (int x = -half; x <= half; x++) queueLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, x, 3, -1);
                for (int y = 0; y < height + 3; y++) queueLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, half - 1, y, length - 2);
            }
            case "manor" -> {
                queueFloor(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, half, length);
                queueBuildingShell(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, half, length, height, 1, true);
                queueGableRoof(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, half, length, height);
                int upper = Math.max(2, height / 2);
                for (int x = -half + 1; x <= half - 1; x++) for (int z = 1; z < length - 1; z++) queueLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, x, upper, z);
                for (int x : new int[]{-half + 1, half - 1}) for (int y = 0; y < 3; y++) queueLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, x, y, -1);
                for (int x = -half; x <= half; x++) queueLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, x, 3, -1);
            }
            case "library" -> {
                queueFloor(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, half, length);
                queueBuildingShell(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, half, length, height, 1, true);
                queueGableRoof(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, half, length, height);
                for (int z = 2; z < length - 2; z += 3) for (int y = 0; y < Math.min(3, height - 1); y++) for (int x : new int[]{-half + 1, half - 1}) queueLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, x, y, z);
                for (int x = -1; x <= 1; x++) queueLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, x, 0, length - 3);
            }
            case "town_hall" -> {
                queueFloor(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, half, length);
                queueBuildingShell(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, half, length, height, 3, true);
                queueGableRoof(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, half, length, height);
                for (int x : new int[]{-half + 1, half - 1}) for (int y = 0; y < 4; y++) queueLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, x, y, -1);
                for (int x = -half; x <= half; x++) queueLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, x, 4, -1);
                for (int x = -half + 2; x <= half - 2; x++) queueLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, x, 0, length - 3);
            }
            case "barracks" -> {
                queueFloor(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, half, length);
                queueBuildingShell(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, half, length, height, 1, true);
                queueGableRoof(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, half, length, height);
                for (int z = 2; z < length - 2; z += 3) for (int x : new int[]{-half + 1, half - 1}) {
                    queueLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, x, 0, z);
                    queueLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, x, 1, z);
                }
                for (int y = 0; y < 3; y++) queueLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, 0, y, length - 2);
            }
            case "windmill" -> {
                int towerHalf = Math.min(2, half);
                for (int y = 0; y < height; y++) for (int x = -towerHalf; x <= towerHalf; x++) for (int z = 0; z <= towerHalf * 2; z++) if (Math.abs(x) == towerHalf || z == 0 || z == towerHalf * 2) {
                    if (z == 0 && x == 0 && y < 2) continue;
                    queueLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, x, y, z);
                }
                for (int x = -towerHalf; x <= towerHalf; x++) for (int z = 0; z <= towerHalf * 2; z++) queueLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, x, height, z);
                int hubY = Math.max(4, height - 2);
                for (int blade = -4; blade <= 4; blade++) {
                    queueLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, blade, hubY, -1);
                    queueLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, 0, hubY + blade, -1);
                }
            }
            case "fishing_hut" -> {
                queueFloor(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, half, length);
                int hutLength = Math.max(5, length - 3);
                queueBuildingShell(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, half, hutLength, height, 1, true);
                queueGableRoof(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, half, hutLength, height);
                for (int z = hutLength; z < length + 4; z++) for (int x = -1; x <= 1; x++) queueLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, x, -1, z);
                for (int z = hutLength; z < length + 4; z += 3) for (int x : new int[]{-1, 1}) for (int y = -2; y <= 0; y++) queueLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, x, y, z);
            }
            case "gazebo" -> {
                queueFloor(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, half, length);
                for (int x : new int[]{-half, half}) for (int z : new int[]{0, length - 1}) for (int y = 0; y < height; y++) queueLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, x, y, z);
                for (int inset = 0; inset <= Math.min(2, half); inset++) {
                    for (int x = -half + inset; x <= half - inset; x++) {
                        for (int z = inset; z < length - inset; z++) {
                            if (x == -half + inset || x == half - inset || z == inset || z == length - inset - 1) queueLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, x, height + inset, z);
                        }
                    }
                }
            }
            case "monument" -> {
                for (int layer = 0; layer < 3; layer++) for (int x = -half + layer; x <= half - layer; x++) for (int z = layer; z < length - layer; z++) queueLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, x, layer - 1, z);
                int centerZ = length / 2;
                for (int y = 2; y < height; y++) for (int x = -1; x <= 1; x++) for (int z = centerZ - 1; z <= centerZ + 1; z++) if (y < 4 || (x == 0 && z == centerZ)) queueLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, x, y, z);
            }
            case "arena" -> {
                queueFloor(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, half, length);
                for (int tier = 0; tier < Math.min(4, height); tier++) {
                    for (int x = -half + tier; x <= half - tier; x++) {
                        for (int z = tier; z < length - tier; z++) {
                            if ((x == -half + tier || x == half - tier || z == tier || z == length - tier - 1) && (z != 0 || Math.abs(x) > 1)) queueLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, x, tier, z);
                        }
                    }
                }
            }
            case "castle" -> {
                int wallHeight = Math.max(4, height - 3);
                for (int y = 0; y < wallHeight; y++) for (int x = -half; x <= half; x++) for (int z = 0; z < length; z++) if (x == -half || x == half || z == 0 || z == length - 1) {
                    if (z == 0 && Math.abs(x) <= 1 && y < 3) continue;
                    queueLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, x, y, z);
                }
                for (int cornerX : new int[]{-half, half}) for (int cornerZ : new int[]{0, length - 1}) {
                    for (int y = 0; y <= height; y++) for (int x = cornerX - 1; x <= cornerX + 1; x++) for (int z = cornerZ - 1; z <= cornerZ + 1; z++) {
                        if (x == cornerX - 1 || x == cornerX + 1 || z == cornerZ - 1 || z == cornerZ + 1 || y == height) queueLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, x, y, z);
                    }
                }
                int keepHalf = Math.min(2, half - 2);
                int keepStart = Math.max(4, length / 2);
                for (int y = 0; y < height - 1; y++) for (int x = -keepHalf; x <= keepHalf; x++) for (int z = keepStart; z < Math.min(length - 2, keepStart + 5); z++) if (x == -keepHalf || x == keepHalf || z == keepStart || z == Math.min(length - 2, keepStart + 5) - 1) {
                    if (z == keepStart && x == 0 && y < 2) continue;
                    queueLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, x, y, z);
                }
            }
            default -> {}
        }
    }

    private void queueFloor(int baseX, int y, int baseZ, int rightX, int rightZ, int forwardX, int forwardZ, int half, int length) {
        for (int side = -half; side <= half; side++) {
            for (int forward = 0; forward < length; forward++) queueLocal(baseX, y, baseZ, rightX, rightZ, forwardX, forwardZ, side, -1, forward);
        }
    }

    private void planBlueprintDoors(String design, int baseX, int baseY, int baseZ, int rightX, int rightZ, int forwardX, int forwardZ) {
        if (!shelterDesign(design)) return;
        BlockFace facing = vectorFace(-forwardX, -forwardZ);
        boolean doubleDoor = List.of("barn", "warehouse", "forge", "town_hall", "castle", "gatehouse").contains(design);
        if (doubleDoor) {
            plannedBuildDoors.add(new DoorPlan(localBlock(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, -1, 0), facing, Door.Hinge.LEFT));
            plannedBuildDoors.add(new DoorPlan(localBlock(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, 0, 0), facing, Door.Hinge.RIGHT));
        } else {
            plannedBuildDoors.add(new DoorPlan(localBlock(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, 0, 0), facing, Door.Hinge.LEFT));
        }
    }

    private BlockFace vectorFace(int x, int z) {
        if (Math.abs(x) > Math.abs(z)) return x >= 0 ? BlockFace.EAST : BlockFace.WEST;
        return z >= 0 ? BlockFace.SOUTH : BlockFace.NORTH;
    }

    private Material buildDoorMaterial() {
        if (buildMaterial == null) return Material.OAK_DOOR;
        String wood = buildMaterial.name().replace("_PLANKS", "").replace("_LOG", "").replace("_WOOD", "").replace("_STEM", "").replace("_HYPHAE", "");
        Material matching = Material.matchMaterial(wood + "_DOOR");
        return matching != null && matching.name().endsWith("_DOOR") ? matching : Material.OAK_DOOR;
    }

    private int installPlannedBuildDoors() {
        if (plannedBuildDoors.isEmpty() || !plugin.getConfig().getBoolean("actions.allow-block-placing", true)) return 0;
        Material material = buildDoorMaterial();
        int installed = 0;
        for (DoorPlan plan : plannedBuildDoors) {
            Block bottom = plan.lower(); Block top = bottom.getRelative(BlockFace.UP);
            if (bottom.getWorld() != bot.getWorld() || !bottom.isPassable() || !top.isPassable() || !bottom.getRelative(BlockFace.DOWN).getType().isSolid()) continue;
            Door lower = (Door) material.createBlockData(); lower.setHalf(Bisected.Half.BOTTOM); lower.setFacing(plan.facing()); lower.setHinge(plan.hinge()); lower.setOpen(false);
            Door upper = (Door) lower.clone(); upper.setHalf(Bisected.Half.TOP);
            EntityChangeBlockEvent lowerEvent = new EntityChangeBlockEvent(bot, bottom, lower);
            EntityChangeBlockEvent upperEvent = new EntityChangeBlockEvent(bot, top, upper);
            Bukkit.getPluginManager().callEvent(lowerEvent); Bukkit.getPluginManager().callEvent(upperEvent);
            if (lowerEvent.isCancelled() || upperEvent.isCancelled()) continue;
            bottom.setBlockData(lower, false); top.setBlockData(upper, true); installed++; blocksPlacedLifetime += 2;
            bot.getWorld().playSound(bottom.getLocation(), Sound.BLOCK_WOOD_PLACE, 0.7F, 1.0F);
        }
        plannedBuildDoors.clear(); return installed;
    }

    private void queueBuildingShell(int baseX, int y, int baseZ, int rightX, int rightZ, int forwardX, int forwardZ, int half, int length, int height, int doorWidth, boolean windows) {
        for (int level = 0; level < height; level++) {
            for (int side = -half; side <= half; side++) {
                for (int forward = 0; forward < length; forward++) {
                    if (side != -half && side != half && forward != 0 && forward != length - 1) continue;
                    if (forward == 0 && Math.abs(side) <= doorWidth / 2 && level < Math.min(3, height)) continue;
                    if (windows && level == 2 && ((Math.abs(side) == half && forward > 1 && forward < length - 2 && forward % 3 == 0)
                            || ((forward == 0 || forward == length - 1) && Math.abs(side) > 1 && Math.abs(side) % 3 == 0))) continue;
                    queueLocal(baseX, y, baseZ, rightX, rightZ, forwardX, forwardZ, side, level, forward);
                }
            }
        }
    }

    private void queueGableRoof(int baseX, int y, int baseZ, int rightX, int rightZ, int forwardX, int forwardZ, int half, int length, int wallHeight) {
        for (int side = -half - 1; side <= half + 1; side++) {
            int levelHeight = wallHeight + Math.max(0, (half + 1) - Math.abs(side));
            for (int forward = -1; forward <= length; forward++) queueLocal(baseX, y, baseZ, rightX, rightZ, forwardX, forwardZ, side, levelHeight, forward);
        }
    }

    private void queueBuildAccessStairs(int baseX, int y, int baseZ, int rightX, int rightZ, int forwardX, int forwardZ, int half, int length, int height) {
        int middleForward = Math.max(1, length / 2);
        queueAccessRun(baseX, y, baseZ, rightX, rightZ, forwardX, forwardZ, -1, -height, 0, 1, 1, 0, height);
        queueAccessRun(baseX, y, baseZ, rightX, rightZ, forwardX, forwardZ, -1, length + height - 1, 0, -1, 1, 0, height);
        queueAccessRun(baseX, y, baseZ, rightX, rightZ, forwardX, forwardZ, -half - height, middleForward, 1, 0, 0, 1, height);
        queueAccessRun(baseX, y, baseZ, rightX, rightZ, forwardX, forwardZ, half + height, middleForward, -1, 0, 0, 1, height);
    }

    private void queueAccessRun(int baseX, int baseY, int baseZ, int rightX, int rightZ, int forwardX, int forwardZ, int side, int forward, int sideStep, int forwardStep, int sideWidth, int forwardWidth, int height) {
        for (int level = 0; level < height; level++) {
            int runSide = side + sideStep * level;
            int runForward = forward + forwardStep * level;
            Location target = localLocation(baseX, baseY + level, baseZ, rightX, rightZ, forwardX, forwardZ, runSide - sideStep, runForward - forwardStep);
            for (int width = 0; width < 2; width++) {
                Block block = localBlock(baseX, baseY + level, baseZ, rightX, rightZ, forwardX, forwardZ,
                        runSide + sideWidth * width, runForward + forwardWidth * width);
                buildQueue.addLast(new BuildStep(block, 0));
                buildWorkPositions.put(buildBlockKey(block), target);
                buildAccessSteps++;
                if (level == height - 1) buildAccessLandings.add(block.getLocation().add(0.5, 1.0, 0.5));
            }
        }
    }

    private Block localBlock(int baseX, int y, int baseZ, int rightX, int rightZ, int forwardX, int forwardZ, int side, int forward) {
        int x = baseX + rightX * side + forwardX * forward;
        int z = baseZ + rightZ * side + forwardZ * forward;
        return bot.getWorld().getBlockAt(x, y, z);
    }

    private Location localLocation(int baseX, int y, int baseZ, int rightX, int rightZ, int forwardX, int forwardZ, int side, int forward) {
        return localBlock(baseX, y, baseZ, rightX, rightZ, forwardX, forwardZ, side, forward).getLocation().add(0.5, 0.0, 0.5);
    }

    private String buildBlockKey(Block block) {
        return block.getX() + ":" + block.getY() + ":" + block.getZ();
    }

    private Location nearestBuildLanding(Location target) {
        return buildAccessLandings.stream().filter(landing -> landing.getWorld() == target.getWorld())
                .min(Comparator.comparingDouble(landing -> landing.distanceSquared(target))).orElse(null);
    }

    private void queueLocal(int baseX, int y, int baseZ, int rightX, int rightZ, int forwardX, int forwardZ, int side, int height, int forward) {
        int x = baseX + rightX * side + forwardX * forward; int z = baseZ + rightZ * side + forwardZ * forward;
        int maximum = Math.max(64, plugin.getConfig().getInt("actions.maximum-build-blocks", 768));
        if (buildQueue.size() < maximum + buildAccessSteps) buildQueue.addLast(new BuildStep(bot.getWorld().getBlockAt(x, y + height, z), 0));
    }

    private boolean placeBuildBlock(Block block, Player owner) {
        if (buildMaterial == null) return true;
        if (block.getType() == buildMaterial) return true;
        if (block.getState() instanceof TileState) return true;
        Location blockCenter = block.getLocation().add(0.5, 0.5, 0.5);
        boolean occupied = block.getWorld().getNearbyEntities(blockCenter, 0.46D, 0.90D, 0.46D)
                .stream().anyMatch(LivingEntity.class::isInstance);
        if (occupied) return false;
        if (!block.isPassable()) {
            if (!plugin.getConfig().getBoolean("actions.allow-build-site-clearing", true)
                    || !naturalBuildObstruction(block.getType())) return true;
            EntityChangeBlockEvent clear = new EntityChangeBlockEvent(bot, block, Material.AIR.createBlockData());
            Bukkit.getPluginManager().callEvent(clear);
            if (clear.isCancelled()) return false;
            ItemStack clearingTool = new ItemStack(toolFor(block.getType()));
            for (ItemStack drop : block.getDrops(clearingTool, bot)) addStack(drop);
            block.setType(Material.AIR, true);
            swingMainHand();
        }
        EntityChangeBlockEvent event = new EntityChangeBlockEvent(bot, block, buildMaterial.createBlockData());
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) return false;
        block.setType(buildMaterial, true); remove(buildMaterial, 1); buildPlaced++; blocksPlacedLifetime++;
        lastUsefulActivityTick = Bukkit.getCurrentTick(); swingMainHand();
        bot.getWorld().playSound(block.getLocation(), block.getBlockData().getSoundGroup().getPlaceSound(), 0.45F, 1.1F); return true;
    }

    private boolean naturalBuildObstruction(Material material) {
        String name = material.name();
        if (name.endsWith("_LOG") || name.endsWith("_WOOD") || name.endsWith("_LEAVES")) return true;
        return List.of(Material.GRASS_BLOCK, Material.DIRT, Material.COARSE_DIRT, Material.ROOTED_DIRT,
                Material.PODZOL, Material.MYCELIUM, Material.MUD, Material.STONE, Material.DEEPSLATE,
                Material.ANDESITE, Material.DIORITE, Material.GRANITE, Material.TUFF, Material.CALCITE,
                Material.SAND, Material.RED_SAND, Material.GRAVEL, Material.CLAY, Material.SNOW_BLOCK,
                Material.NETHERRACK, Material.END_STONE, Material.BLACKSTONE, Material.BASALT).contains(material);
    }

    private Block nearestGatherBlock(int radius, Player owner) {
        Block visibleResource = null;
        double visibleDistance = Double.MAX_VALUE;
        Block fallbackResource = null;
        double fallbackDistance = Double.MAX_VALUE;
        int verticalRadius = Math.min(8, radius);
        double roamRadius = Math.max(radius, plugin.getConfig().getDouble("companion.maximum-roam-distance", 72.0D));
        int span = radius * 2 + 1;
        int verticalSpan = verticalRadius * 2 + 1;
        long possibleBlocks = (long) span * span * verticalSpan;
        int configuredBudget = plugin.getConfig().getInt("actions.resource-scan-budget", 18000);
        int scanBudget = Math.max(2000, Math.min((int) Math.min(Integer.MAX_VALUE, possibleBlocks), configuredBudget));
        Location anchor = workAnchor(owner);
        for (Block block : resourceSearchBlocks(radius, verticalRadius, scanBudget)) {
            if (!matchesGatherTarget(block.getType()) || !adjacentToMineAir(block)) continue;
            if (block.getLocation().distanceSquared(anchor) > roamRadius * roamRadius
                    && bot.getLocation().distanceSquared(anchor) <= roamRadius * roamRadius) continue;
            double distance = block.getLocation().distanceSquared(bot.getLocation());
            // Nearby blocks in sight take priority over ones that first need a work spot.
            if (distance <= 100.0D && canSeeWorkBlock(block) && (inWorkReach(block) || blockWorkSpot(block) != null)) {
                if (distance < visibleDistance) {
                    visibleDistance = distance;
                    visibleResource = block;
                }
            } else if (blockWorkSpot(block) != null && distance < fallbackDistance) {
                fallbackDistance = distance;
                fallbackResource = block;
            }
        }
        return visibleResource == null ? fallbackResource : visibleResource;
    }

    /**
     * Collects candidate blocks: loaded blocks within the guaranteed nearby radius first, then a
     * strided sample of the rest of the search volume, up to the scan budget.
     */
    private List<Block> resourceSearchBlocks(int radius, int verticalRadius, int scanBudget) {
        Block rootBlock = bot.getLocation().getBlock();
        World world = bot.getWorld(); int span = radius * 2 + 1; int verticalSpan = verticalRadius * 2 + 1;
        long possible = (long) span * span * verticalSpan;
        int limit = Math.max(1, (int) Math.min(scanBudget, Math.min(Integer.MAX_VALUE, possible)));
        List<Block> result = new ArrayList<>(limit);
        int nearRadius = Math.max(3, Math.min(radius, plugin.getConfig().getInt("actions.resource-guaranteed-nearby-radius", 8)));
        int nearVertical = Math.min(verticalRadius, nearRadius);
        for (int ring = 0; ring <= nearRadius && result.size() < limit; ring++) {
            for (int x = -ring; x <= ring && result.size() < limit; x++) {
                for (int z = -ring; z <= ring && result.size() < limit; z++) {
                    if (ring > 0 && Math.abs(x) != ring && Math.abs(z) != ring) continue;
                    for (int y = -nearVertical; y <= nearVertical && result.size() < limit; y++) {
                        if (x * x + y * y + z * z > nearRadius * nearRadius) continue;
                        int blockX = rootBlock.getX() + x; int blockZ = rootBlock.getZ() + z;
                        if (world.isChunkLoaded(blockX >> 4, blockZ >> 4)) result.add(world.getBlockAt(blockX, rootBlock.getY() + y, blockZ));
                    }
                }
            }
        }
        if (result.size() >= limit || possible <= 1L) {
            plugin.performanceStats.recordCandidates(result.size());
            return result;
        }
        // Walk the volume from a random start with a stride coprime to its size, so no index repeats.
        long stride = Math.max(1L, possible / Math.max(1, limit - result.size()));
        while (greatestCommonDivisor(stride, possible) != 1L) stride++;
        long start = Math.floorMod(random.nextLong(), possible);
        int inspected = 0;
        int maximumInspections = Math.min(Integer.MAX_VALUE, Math.max(limit * 3, limit));
        while (result.size() < limit && inspected < maximumInspections) {
            long index = Math.floorMod(start + stride * inspected++, possible);
            int x = (int) (index / (span * verticalSpan)) - radius;
            int remainder = (int) (index % (span * verticalSpan));
            int z = remainder / verticalSpan - radius; int y = remainder % verticalSpan - verticalRadius;
            int distanceSquared = x * x + y * y + z * z;
            if (distanceSquared > radius * radius || distanceSquared <= nearRadius * nearRadius) continue;
            int blockX = rootBlock.getX() + x; int blockZ = rootBlock.getZ() + z;
            if (world.isChunkLoaded(blockX >> 4, blockZ >> 4)) result.add(world.getBlockAt(blockX, rootBlock.getY() + y, blockZ));
        }
        plugin.performanceStats.recordCandidates(result.size());
        return result;
    }

    private long greatestCommonDivisor(long first, long second) {
        first = Math.abs(first); second = Math.abs(second);
        while (second != 0L) { long next = first % second; first = second; second = next; }
        return first;
    }

    private boolean matchesGatherTarget(Material material) {
        return gatherAnyWood ? isWoodSource(material) : material == gatherTarget;
    }

    private boolean isWoodSource(Material material) {
        String name = material.name();
        return name.endsWith("_LOG") || name.endsWith("_WOOD") || name.endsWith("_STEM") || name.endsWith("_HYPHAE");
    }

    private void breakBlock(Block block) {
        if (!plugin.getConfig().getBoolean("actions.allow-block-breaking", true)) return;
        if (block.getState() instanceof TileState) return;
        if (!ensureWorkTool(block.getType(), false)) return;
        EntityChangeBlockEvent event = new EntityChangeBlockEvent(bot, block, Material.AIR.createBlockData());
        Bukkit.getPluginManager().callEvent(event); if (event.isCancelled()) return;
        BlockData original = block.getBlockData().clone();
        Material tool = toolFor(block.getType());
        ItemStack ownedTool = ownedStack(tool);
        // Drops are computed against the owned tool when the companion has one.
        Collection<ItemStack> drops = block.getDrops(ownedTool == null ? new ItemStack(tool) : ownedTool.clone(), bot);
        block.setType(Material.AIR, true); blocksHarvested++; damageOwnedItem(tool, 1);
        for (ItemStack drop : drops) add(drop.getType(), drop.getAmount());
        gatherRemaining--; gatherBlock = null; lastUsefulActivityTick = Bukkit.getCurrentTick(); swingMainHand();
        bot.getWorld().spawnParticle(Particle.BLOCK, block.getLocation().add(0.5D, 0.5D, 0.5D), 14, 0.30D, 0.30D, 0.30D, original);
        bot.getWorld().playSound(block.getLocation(), original.getSoundGroup().getBreakSound(), 0.7F, 1.0F);
        if (blocksHarvested % 16 == 0) save();
    }

    private ItemStack ownedStack(Material material) {
        return inventory.stream().filter(item -> item.getType() == material)
                .max(Comparator.comparingInt(this::toolScore)).orElse(null);
    }

    private void damageOwnedItem(Material material, int amount) {
        if (material == null || material.isAir() || material.getMaxDurability() <= 0) return;
        ItemStack item = ownedStack(material);
        if (!(item != null && item.getItemMeta() instanceof Damageable damageable)) return;
        damageable.setDamage(damageable.getDamage() + Math.max(1, amount));
        if (damageable.getDamage() >= material.getMaxDurability()) {
            inventory.remove(item);
            bot.getWorld().playSound(bot.getLocation(), Sound.ENTITY_ITEM_BREAK, 0.7F, 1.0F);
            speakAction("My " + pretty(material) + " broke. I'll replace it before attempting work that requires it.");
        } else item.setItemMeta(damageable);
    }

    private ItemStack damageArmorPiece(ItemStack item, int amount) {
        if (item == null || item.getType().getMaxDurability() <= 0 || !(item.getItemMeta() instanceof Damageable damageable)) return item;
        damageable.setDamage(damageable.getDamage() + Math.max(1, amount));
        if (damageable.getDamage() >= item.getType().getMaxDurability()) {
            bot.getWorld().playSound(bot.getLocation(), Sound.ENTITY_ITEM_BREAK, 0.55F, 0.9F);
            return null;
        }
        item.setItemMeta(damageable);
        return item;
    }

    private void damageEquippedArmor(int amount) {
        ArmorSlot slot = ArmorSlot.values()[random.nextInt(ArmorSlot.values().length)];
        setEquippedArmor(slot, damageArmorPiece(equippedArmor(slot), amount));
        syncEquippedArmor();
    }

    private boolean ensureWorkTool(Material block, boolean miningTask) {
        int required = requiredPickaxeTier(block);
        if (required == 0) return true;
        Material owned = bestOwnedTool("_PICKAXE");
        if (toolTier(owned) >= required) return true;

        Material craft = null;
        if (required == 4 && count(Material.DIAMOND) >= 3) craft = Material.DIAMOND_PICKAXE;
        else if (required <= 3 && count(Material.IRON_INGOT) >= 3) craft = Material.IRON_PICKAXE;
        else if (required <= 2 && count(Material.COBBLESTONE) >= 3) craft = Material.STONE_PICKAXE;
        else if (required <= 1 && (totalPlanks() + woodCount() * 4) >= 5) craft = Material.WOODEN_PICKAXE;
        if (craft != null && performCraft(craft, false)) {
            equipmentDirty = true;
            heldItemSnapshot = null;
            updateHeldItem();
            speakAction("I needed the right pickaxe for " + pretty(block)
                    + ", so I made a " + pretty(craft) + " first.");
            nextActionTick = Bukkit.getCurrentTick() + 30;
            return false;
        }
        rememberBlockedResource(block, required, miningTask);
        gatherBlock = null;
        return false;
    }

    private void rememberBlockedResource(Material material, int requiredTier, boolean miningTask) {
        Block candidate = miningTask ? mineOreTarget : gatherBlock;
        if (candidate == null || candidate.getType() != material) return;
        if (deferredResourceTarget != null && requiredTier <= deferredRequiredPickaxeTier) return;
        boolean newTarget = deferredResourceTarget == null
                || deferredResourceTarget.getWorld() != candidate.getWorld()
                || deferredResourceTarget.distanceSquared(candidate.getLocation()) > 0.25;
        if (newTarget || requiredTier > deferredRequiredPickaxeTier) {
            deferredResourceTarget = candidate.getLocation();
            deferredResourceMaterial = material;
            deferredRequiredPickaxeTier = requiredTier;
            deferredResourceFromMine = miningTask;
            toolPlanStage = ToolPlanStage.NONE;
            nextToolPlanTick = 0L;
            speakAction(toolUpgradePlanDescription(material, requiredTier));
            remember("I preserved a " + pretty(material) + " discovery at "
                    + shortLocation(candidate.getLocation()) + " while obtaining " + requiredToolLabel(requiredTier) + ".");
            save();
        }
    }

    private String toolUpgradePlanDescription(Material material, int requiredTier) {
        String resource = pretty(material);
        if (requiredTier == 4) {
            return "I found " + resource + ". I'm marking this spot, securing an iron pickaxe if needed, mining three diamonds, crafting a diamond pickaxe, then returning here.";
        }
        if (requiredTier == 3) {
            return "I found " + resource + ". I'm marking this spot, getting a stone pickaxe if needed, collecting enough iron, building a furnace, finding fuel, smelting the iron, crafting an iron pickaxe, then returning for it.";
        }
        if (requiredTier == 2) {
            return "I found " + resource + ". I'm marking it, obtaining wood and cobblestone for a stone pickaxe, then coming straight back.";
        }
        return "I found " + resource + ". I'm marking it, gathering enough wood to make a pickaxe, then returning to harvest it.";
    }

    private boolean advanceDeferredResourcePlan(Player owner) {
        if (deferredResourceTarget == null || deferredResourceMaterial == null || bot == null || !bot.isValid()) return false;
        World world = deferredResourceTarget.getWorld();
        if (world == null) { clearDeferredResourcePlan(); return false; }
        if (bot.getWorld() != world) return false;
        Block target = world.getBlockAt(deferredResourceTarget);
        if (target.getType() != deferredResourceMaterial) {
            speakAction("The " + pretty(deferredResourceMaterial) + " I marked is gone, so I cleared that resource plan.");
            clearDeferredResourcePlan(); return false;
        }
        int currentTier = toolTier(bestOwnedTool("_PICKAXE"));
        if (currentTier >= deferredRequiredPickaxeTier) {
            Location work = blockWorkSpot(target);
            if (work == null) work = target.getLocation().add(0.5, 1.0, 0.5);
            if (bot.getLocation().distanceSquared(work) > 9.0) { smartMoveTo(work, 1.1); return true; }
            if (!canSeeWorkBlock(target)) { smartMoveTo(work, 1.1); return true; }
            if (Bukkit.getCurrentTick() < nextActionTick) return true;
            Material completedMaterial = deferredResourceMaterial;
            boolean resumeMine = deferredResourceFromMine;
            clearDeferredResourcePlan();
            int previousRemaining = gatherRemaining;
            gatherRemaining = Math.max(1, gatherRemaining);
            breakBlock(target);
            gatherRemaining = previousRemaining;
            speakAction("Dependency plan complete—I returned and safely harvested the marked " + pretty(completedMaterial) + ".");
            if (resumeMine) beginStripMine(owner); else setMode(Mode.FOLLOW);
            save();
            return true;
        }
        if (Bukkit.getCurrentTick() < nextToolPlanTick) return false;
        nextToolPlanTick = Bukkit.getCurrentTick() + 20;
        if (toolPlanStage != ToolPlanStage.NONE) {
            if (toolPlanStage == ToolPlanStage.SMELT_IRON && mode == Mode.SMELT) return false;
            if (mode == Mode.GATHER && !toolPlanStageSatisfied()) return false;
            if (mode == Mode.GATHER) setMode(Mode.FOLLOW);
            toolPlanStage = ToolPlanStage.NONE;
        }
        if (deferredRequiredPickaxeTier >= 2 && currentTier < 2) {
            if (count(Material.COBBLESTONE) >= 3 && performCraft(Material.STONE_PICKAXE, false)) {
                equipmentDirty = true;
                speakAction("Stone pickaxe ready. I'm continuing the prerequisite chain for the marked " + pretty(deferredResourceMaterial) + ".");
                return true;
            }
            if (currentTier < 1) {
                if ((totalPlanks() + woodCount() * 4) >= 5 && performCraft(Material.WOODEN_PICKAXE, false)) {
                    equipmentDirty = true;
                    speakAction("Wooden pickaxe ready. Next I need cobblestone for the stone upgrade.");
                    return true;
                }
                return startToolPlanGather("WOOD", Math.max(2, 2 - woodCount()), ToolPlanStage.GATHER_WOOD,
                        "I need wood first, so I'm harvesting a small batch for a starter pickaxe.");
            }
            return startToolPlanGather("STONE", Math.max(3, 3 - count(Material.COBBLESTONE)), ToolPlanStage.GATHER_STONE,
                    "I'm collecting cobblestone for the stone pickaxe that unlocks iron.");
        }
        if (deferredRequiredPickaxeTier >= 3 && currentTier < 3) {
            if (count(Material.IRON_INGOT) >= 3 && performCraft(Material.IRON_PICKAXE, false)) {
                equipmentDirty = true;
                speakAction("Iron pickaxe crafted. I'm returning to the valuable block I marked.");
                return true;
            }
            int smeltableIron = count(Material.RAW_IRON) + count(Material.IRON_ORE) + count(Material.DEEPSLATE_IRON_ORE);
            int ironNeeded = Math.max(0, 3 - count(Material.IRON_INGOT));
            if (smeltableIron < ironNeeded) {
                return startToolPlanGather("IRON_ORE", ironNeeded - smeltableIron, ToolPlanStage.GATHER_IRON,
                        "I need " + (ironNeeded - smeltableIron) + " more iron for the pickaxe, so I'm collecting it before smelting.");
            }
            if (nearestFurnace(24) == null && count(Material.FURNACE) <= 0 && count(Material.COBBLESTONE) < 8) {
                return startToolPlanGather("STONE", 8 - count(Material.COBBLESTONE), ToolPlanStage.GATHER_FURNACE_STONE,
                        "I have the iron, but need cobblestone to build its furnace. I'm getting that now.");
            }
            if (fuelCapacity() < ironNeeded) {
                return startToolPlanGather("WOOD", ironNeeded - fuelCapacity(), ToolPlanStage.GATHER_FUEL,
                        "I have iron to smelt but no safe fuel, so I'm gathering spare wood instead of burning progression items.");
            }
            if (beginSmelt("iron")) {
                toolPlanStage = ToolPlanStage.SMELT_IRON;
                speakAction("The prerequisites are ready. I'm placing or using a furnace and smelting the iron for my pickaxe.");
                return false;
            }
        }
        if (deferredRequiredPickaxeTier >= 4 && currentTier < 4) {
            if (count(Material.DIAMOND) >= 3 && performCraft(Material.DIAMOND_PICKAXE, false)) {
                equipmentDirty = true;
                speakAction("Diamond pickaxe crafted. I'm returning for the block that required it.");
                return true;
            }
            return startToolPlanGather("DIAMOND_ORE", Math.max(1, 3 - count(Material.DIAMOND)), ToolPlanStage.GATHER_DIAMOND,
                    "I need diamonds for the final pickaxe upgrade, so I'm collecting them with my iron pickaxe first.");
        }
        return false;
    }

    private boolean startToolPlanGather(String target, int amount, ToolPlanStage stage, String message) {
        if (!beginGather(target)) return false;
        gatherContinuous = false;
        gatherRemaining = Math.max(1, amount);
        toolPlanStage = stage;
        speakAction(message);
        return false;
    }

    private boolean toolPlanStageSatisfied() {
        return switch (toolPlanStage) {
            case NONE, SMELT_IRON -> true;
            case GATHER_WOOD -> (totalPlanks() + woodCount() * 4) >= 5;
            case GATHER_STONE -> count(Material.COBBLESTONE) >= 3;
            case GATHER_IRON -> count(Material.RAW_IRON) + count(Material.IRON_ORE) + count(Material.DEEPSLATE_IRON_ORE)
                    >= Math.max(1, 3 - count(Material.IRON_INGOT));
            case GATHER_FURNACE_STONE -> count(Material.COBBLESTONE) >= 8;
            case GATHER_FUEL -> fuelCapacity() >= Math.max(1, 3 - count(Material.IRON_INGOT));
            case GATHER_DIAMOND -> count(Material.DIAMOND) >= 3;
        };
    }

    private void clearDeferredResourcePlan() {
        deferredResourceTarget = null;
        deferredResourceMaterial = null;
        deferredRequiredPickaxeTier = 0;
        deferredResourceFromMine = false;
        toolPlanStage = ToolPlanStage.NONE;
        nextToolPlanTick = 0L;
    }

    private String shortLocation(Location location) {
        return location.getBlockX() + ", " + location.getBlockY() + ", " + location.getBlockZ();
    }

    private int requiredPickaxeTier(Material block) {
        String name = block.name();
        if (name.contains("OBSIDIAN") || name.equals("ANCIENT_DEBRIS")) return 4;
        if (name.equals("NETHER_GOLD_ORE")) return 1;
        if (name.contains("DIAMOND") || name.contains("EMERALD")
                || name.contains("GOLD") || name.contains("REDSTONE")) return 3;
        if (name.contains("IRON_ORE") || name.contains("COPPER_ORE") || name.contains("LAPIS")) return 2;
        if (name.endsWith("_ORE") || name.contains("STONE") || name.contains("DEEPSLATE")
                || name.equals("TUFF") || name.equals("CALCITE") || name.equals("NETHERRACK")
                || name.equals("BASALT") || name.equals("END_STONE")) return 1;
        return 0;
    }

    private int toolTier(Material tool) {
        if (tool == null || tool.isAir()) return 0;
        String name = tool.name();
        if (name.startsWith("NETHERITE_")) return 5;
        if (name.startsWith("DIAMOND_")) return 4;
        if (name.startsWith("IRON_")) return 3;
        if (name.startsWith("STONE_")) return 2;
        if (name.startsWith("WOODEN_") || name.startsWith("GOLDEN_")) return 1;
        return 0;
    }

    private String requiredToolLabel(int tier) {
        return switch (tier) {
            case 4 -> "a diamond-or-better pickaxe";
            case 3 -> "an iron-or-better pickaxe";
            case 2 -> "a stone-or-better pickaxe";
            default -> "a pickaxe";
        };
    }

    private void acquireImmediateThreat() {
        if (bot == null || Bukkit.getCurrentTick() < combatRetreatUntilTick) return;
        double radius = Math.max(3.0, plugin.getConfig().getDouble("ai.focused-task-defense-radius", 6.0));
        LivingEntity target = bot.getNearbyEntities(radius, radius, radius).stream()
                .filter(entity -> entity instanceof LivingEntity living
                        && living instanceof Enemy && living != bot)
                .filter(entity -> plugin.companions()==null || !plugin.companions().isCompanion(entity))
                .map(entity -> (LivingEntity) entity)
                .filter(LivingEntity::isValid)
                .filter(this::canSeeHostile)
                .filter(this::isImmediateThreat)
                .min(Comparator.comparingDouble(this::hostileThreatScore))
                .orElse(null);
        rememberHostile(target);
    }

    private boolean isImmediateThreat(LivingEntity hostile) {
        if (hostile == null) return false;
        LivingEntity victim = hostile instanceof Mob mob ? mob.getTarget() : null;
        Player owner = owner();
        if (victim == bot || (owner != null && victim == owner)) return true;
        double radius = Math.max(3.0, plugin.getConfig().getDouble("ai.focused-task-defense-radius", 6.0));
        return hostile.getLocation().distanceSquared(bot.getLocation()) <= radius * radius;
    }

    private void acquireHostile() {
        if (bot == null || (mode != Mode.GUARD && mode != Mode.FOLLOW && mode != Mode.EXPLORE
                && mode != Mode.SCAVENGE && mode != Mode.SURVIVE && mode != Mode.STRIP_MINE && mode != Mode.ROAD)
                || Bukkit.getCurrentTick() < combatRetreatUntilTick) return;
        if (hasRememberedVisibleTarget()) return;
        int radius = hostilePreference == null
                ? Math.max(6, plugin.getConfig().getInt("actions.combat-radius", 18))
                : Math.max(18, plugin.getConfig().getInt("actions.explicit-hostile-search-radius", 48));
        LivingEntity target = bot.getNearbyEntities(radius, Math.min(64.0, radius), radius).stream()
                .filter(entity -> entity instanceof LivingEntity living
                        && living instanceof Enemy && living != bot)
                .filter(entity -> plugin.companions()==null || !plugin.companions().isCompanion(entity))
                .map(entity -> (LivingEntity) entity)
                .filter(LivingEntity::isValid)
                .filter(entity -> hostilePreference == null || entity.getType() == hostilePreference)
                .filter(this::canSeeHostile)
                .filter(entity -> !focusedWorkMode() || mode == Mode.RAID || isImmediateThreat(entity))
                .min(Comparator.comparingDouble(this::hostileThreatScore))
                .orElse(null);
        rememberHostile(target);
    }

    private void applyCombatTactics(Player owner) {
        if (bot == null || owner == null || mode == Mode.RAID) return;
        if (bot.getHealth() <= bot.getMaxHealth() * 0.28 && bot.getTarget() != null) {
            bot.setTarget(null);
            rememberedHostileId = null;
            combatRetreatUntilTick = Bukkit.getCurrentTick() + 100;
            Location retreat = nightShelter != null ? nightShelter : findSafeDestination(workAnchor(owner), 5);
            if (retreat != null) smartMoveTo(retreat, 1.28);
            return;
        }
        LivingEntity target = bot.getTarget();
        if (target != null && canSeeHostile(target) && tryRangedAttack(target)) return;
        if (target != null && target.getType() == EntityType.CREEPER && bot.hasLineOfSight(target)
                && target.getLocation().distanceSquared(bot.getLocation()) <= 36.0) {
            Vector away = bot.getLocation().toVector().subtract(target.getLocation().toVector()).setY(0);
            if (away.lengthSquared() < 0.1) away = bot.getLocation().getDirection().multiply(-1).setY(0);
            away.normalize().multiply(8.0);
            Location retreat = findSafeDestination(bot.getLocation().clone().add(away), 5);
            bot.setTarget(null); rememberedHostileId = null;
            combatRetreatUntilTick = Bukkit.getCurrentTick() + 35;
            if (retreat != null) smartMoveTo(retreat, 1.32);
        }
    }

    private boolean tryRangedAttack(LivingEntity target) {
        long now = Bukkit.getCurrentTick();
        double distanceSquared = target.getLocation().distanceSquared(bot.getLocation());
        double maximumRange = hostilePreference == null ? 22.0 : 40.0;
        if (now < nextRangedAttackTick || count(Material.BOW) <= 0 || count(Material.ARROW) <= 0) return false;
        if (distanceSquared < 49.0 || distanceSquared > maximumRange * maximumRange) return false;
        Location eye = bot.getEyeLocation();
        Vector aim = target.getEyeLocation().toVector().subtract(eye.toVector());
        double distance = aim.length();
        if (distance < 0.1 || !clearRangedShot(eye, aim.clone().normalize(), distance, target)) return false;
        Arrow arrow = bot.launchProjectile(Arrow.class);
        arrow.setShooter(bot);
        arrow.setVelocity(aim.normalize().multiply(2.55));
        remove(Material.ARROW, 1);
        damageOwnedItem(Material.BOW, 1);
        ItemStack bow = bestOwnedStack(Material.BOW);
        if (mannequin != null && mannequin.isValid()) mannequin.getEquipment().setItemInMainHand(bow == null ? new ItemStack(Material.BOW) : singleCopy(bow));
        heldItemSnapshot = null;
        swingMainHand();
        bot.getWorld().playSound(bot.getLocation(), Sound.ENTITY_ARROW_SHOOT, 0.8f, 0.95f + random.nextFloat()*0.12f);
        nextRangedAttackTick = now + 28L + random.nextInt(9);
        return true;
    }

    private boolean clearRangedShot(Location eye, Vector direction, double distance, LivingEntity intended) {
        RayTraceResult blocks = bot.getWorld().rayTraceBlocks(eye, direction, distance,
                FluidCollisionMode.NEVER, true);
        if (blocks != null && blocks.getHitPosition().distanceSquared(eye.toVector()) < distance*distance - 0.5) return false;
        RayTraceResult entities = bot.getWorld().rayTraceEntities(eye, direction, distance, 0.45,
                entity -> entity instanceof LivingEntity && entity != bot && entity != mannequin);
        return entities == null || entities.getHitEntity() == intended;
    }

    private void beginHostileHunt(String requestedType) {
        EntityType requested = null;
        if (requestedType != null && !requestedType.isBlank()) {
            try { requested = EntityType.valueOf(requestedType.trim().toUpperCase(Locale.ROOT)); }
            catch (IllegalArgumentException ignored) { }
        }
        if (mode != Mode.GUARD || hostilePreference != requested) setMode(Mode.GUARD);
        hostilePreference = requested;
        acquireHostile();
    }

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
            if (!place.isPassable() || place.getType() == Material.TORCH || !place.getRelative(0, -1, 0).getType().isSolid()) continue;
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
        plugin.performanceStats.recordRoute();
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

    private ItemStack singleCopy(ItemStack stack) {
        ItemStack copy = stack == null ? new ItemStack(Material.AIR) : stack.clone();
        copy.setAmount(1);
        return copy;
    }

    public void openInventory(Player player) {
        if (ownerId != null && !ownerId.equals(player.getUniqueId()) && !player.hasPermission("aiplayer.admin")) {
            player.sendMessage(Component.text("Only " + name() + "'s owner can open this pack.", NamedTextColor.RED));
            return;
        }
        if (inventoryViewerId != null) {
            Player current = Bukkit.getPlayer(inventoryViewerId);
            boolean stillOpen = current != null && current.isOnline()
                    && current.getOpenInventory().getTopInventory().getHolder() instanceof CompanionInventoryHolder holder
                    && id.equals(holder.companionId);
            if (stillOpen) {
                player.sendMessage(Component.text(name() + "'s pack is already open. Try again after it is closed.", NamedTextColor.YELLOW));
                return;
            }
            inventoryViewerId = null;
        }
        int configured = plugin.getConfig().getInt("actions.inventory-size", 54);
        int size = Math.max(9, Math.min(54, ((configured + 8) / 9) * 9));
        CompanionInventoryHolder holder = new CompanionInventoryHolder(player.getUniqueId());
        holder.view = Bukkit.createInventory(holder, size, Component.text(name() + "'s Pack", NamedTextColor.AQUA));
        for (ItemStack stored : inventory) {
            if (holder.view.firstEmpty() >= 0) holder.view.addItem(stored.clone());
            else holder.overflow.add(stored.clone());
        }
        inventoryViewerId = player.getUniqueId();
        player.openInventory(holder.view);
    }

    private void syncInventory(CompanionInventoryHolder holder) {
        inventory.clear();
        for (ItemStack stack : holder.view.getStorageContents()) {
            if (stack != null && !stack.getType().isAir()) addStack(stack);
        }
        for (ItemStack stack : holder.overflow) addStack(stack);
        save();
    }

    public String observation(Player requester) {
        if (bot == null || !bot.isValid()) return "Nova is not currently summoned.";
        Location location = bot.getLocation();
        String nearbyPlayers = bot.getNearbyEntities(20, 12, 20).stream()
                .filter(Player.class::isInstance)
                .map(entity -> entity.getName() + "@" + Math.round(entity.getLocation().distance(location)) + "m")
                .limit(6)
                .collect(Collectors.joining(", "));
        String nearbyMobs = bot.getNearbyEntities(16, 10, 16).stream()
                .filter(LivingEntity.class::isInstance)
                .filter(entity -> entity != bot && !(entity instanceof Player))
                .map(entity -> entity.getType().key().value())
                .collect(Collectors.groupingBy(value -> value, Collectors.counting()))
                .entrySet().stream()
                .sorted(Map.Entry.<String, Long>comparingByValue().reversed())
                .limit(8)
                .map(entry -> entry.getKey() + " x" + entry.getValue())
                .collect(Collectors.joining(", "));
        int light = location.getBlock().getLightLevel();
        boolean openSky = hasOpenSky(location);
        long visibleHostiles = visibleHostileCount(24);
        String hazards = nearbyHazardSummary(6);
        long day = location.getWorld().getFullTime() / 24000L;
        long time = location.getWorld().getTime();
        String weather = location.getWorld().isThundering() ? "thunderstorm" : location.getWorld().hasStorm() ? "rain" : "clear";
        double requesterDistance = requester == null || requester.getWorld() != location.getWorld()
                ? -1 : requester.getLocation().distance(location);
        return name() + " state: " + mode + (mode == Mode.RAID ? " targeting " + raidTargetName : "")
                + ", health " + Math.round(bot.getHealth()) + "/" + Math.round(bot.getMaxHealth()) + ". "
                + "World: " + location.getWorld().getName() + " (" + location.getWorld().getEnvironment()
                + "), coordinates " + location.getBlockX() + "," + location.getBlockY() + "," + location.getBlockZ()
                + ", biome " + location.getBlock().getBiome().key().value()
                + ", standing on " + location.getBlock().getRelative(0, -1, 0).getType() + ". "
                + "Situation: day " + day + ", world time " + time + ", weather " + weather
                + ", light " + light + ", " + (openSky ? "open sky" : "overhead cover")
                + ", visible hostiles " + visibleHostiles + ", nearby hazards " + hazards + ". "
                + "Requester: " + (requester == null ? "none" : requester.getName())
                + (requesterDistance < 0 ? "" : " at " + Math.round(requesterDistance) + "m") + ". "
                + "Nearby players: " + (nearbyPlayers.isBlank() ? "none" : nearbyPlayers) + ". "
                + "Nearby creatures: " + (nearbyMobs.isBlank() ? "none" : nearbyMobs) + ". "
                + "Inventory: " + inventorySummary() + ". "
                + "Current task: " + taskStatus() + ". "
                + "Player-named locations: " + waypointSummary() + ". "
                + "Mind: " + mindSummary() + ". "
                + "Needs: " + needsSummary() + " "
                + "Assessment: " + situationalAdvice();
    }

    private boolean hasOpenSky(Location location) {
        return location.getWorld().getHighestBlockYAt(location.getBlockX(), location.getBlockZ()) <= location.getBlockY();
    }

    private long visibleHostileCount(double radius) {
        return bot.getNearbyEntities(radius, Math.min(24, radius), radius).stream()
                .filter(Enemy.class::isInstance)
                .filter(bot::hasLineOfSight)
                .count();
    }

    private String nearbyHazardSummary(int radius) {
        Block origin = bot.getLocation().getBlock();
        Map<String, Integer> hazards = new LinkedHashMap<>();
        for (int x = -radius; x <= radius; x++) for (int y = -3; y <= 3; y++) for (int z = -radius; z <= radius; z++) {
            if ((x * x) + (z * z) > radius * radius) continue;
            Material type = origin.getRelative(x, y, z).getType();
            String label = switch (type) {
                case LAVA -> "lava";
                case FIRE, SOUL_FIRE, CAMPFIRE, SOUL_CAMPFIRE -> "fire";
                case CACTUS, SWEET_BERRY_BUSH -> "contact hazard";
                case POWDER_SNOW -> "powder snow";
                case MAGMA_BLOCK -> "magma";
                default -> "";
            };
            if (!label.isBlank()) hazards.merge(label, 1, Integer::sum);
        }
        if (hazards.isEmpty()) return "none detected";
        return hazards.entrySet().stream()
                .map(entry -> entry.getKey() + " x" + entry.getValue())
                .collect(Collectors.joining(", "));
    }

    public String situationalAdvice() {
        if (bot == null || !bot.isValid()) return "I can't assess the area while dismissed.";
        Location at = bot.getLocation();
        String hazards = nearbyHazardSummary(6);
        long hostiles = visibleHostileCount(24);
        boolean night = at.getWorld().getEnvironment() == World.Environment.NORMAL
                && at.getWorld().getTime() >= 12500 && at.getWorld().getTime() < 23500;
        if (bot.isInLava() || at.getY() < at.getWorld().getMinHeight() + 5) {
            return "Immediate danger: I need to escape the current hazard before doing anything else.";
        }
        if (hostiles > 0) return "I can see " + hostiles + " hostile mob" + (hostiles == 1 ? "" : "s")
                + "; terrain, line of sight, health, and an escape route matter more than chasing blindly.";
        if (bot.getHealth() < bot.getMaxHealth() * 0.45) {
            return "My health is low; food, cover, and disengagement should come before exploration or construction.";
        }
        if (!hazards.equals("none detected")) return "The immediate area contains " + hazards + "; I should route around it and keep the build footprint clear.";
        if ((night || at.getWorld().isThundering()) && hasOpenSky(at)) {
            return "We're exposed during " + (at.getWorld().isThundering() ? "a thunderstorm" : "the night")
                    + "; shelter, lighting, and a defensible route are the sensible priorities.";
        }
        if (at.getBlock().getLightLevel() <= 7 && count(Material.TORCH) > 0) {
            return "This area is poorly lit; placing light would improve navigation and reduce ambush risk.";
        }
        if (foodCount() < 4) return "Food reserves are low, so a safe supply run should precede a long expedition.";
        if (!hasTool("_PICKAXE") || !hasTool("_AXE")) {
            return "My tool coverage is incomplete; basic equipment is the next practical upgrade.";
        }
        return "No immediate visible danger stands out. We have room to explore, gather, build, or pursue the current plan.";
    }

    public String inventorySummary() {
        if (inventory.isEmpty()) return "empty";
        return inventory.stream()
                .collect(Collectors.groupingBy(ItemStack::getType, () -> new EnumMap<>(Material.class), Collectors.summingInt(ItemStack::getAmount)))
                .entrySet().stream().sorted(Map.Entry.<Material, Integer>comparingByValue().reversed())
                .limit(10).map(entry -> entry.getKey().name().toLowerCase(Locale.ROOT) + " x" + entry.getValue())
                .collect(Collectors.joining(", "));
    }

    private void starterInventory() {
        if (!inventory.isEmpty()) return;
        add(Material.TORCH, 24);
        add(Material.BREAD, 12);
        add(Material.OAK_PLANKS, 128);
        add(Material.COBBLESTONE, 64);
        add(Material.IRON_SWORD, 1);
        add(Material.IRON_PICKAXE, 1);
        add(Material.IRON_AXE, 1);
        add(Material.IRON_SHOVEL, 1);
    }

    public void remember(String line) {
        if (line == null || line.isBlank()) return;
        if (sensitiveMemory(line)) return; // secrets/personal details are never persisted
        int cap = Math.max(6, plugin.getConfig().getInt("ai.memory-lines", 24));
        memory.addLast(line.length() > 220 ? line.substring(0, 220) : line);
        while (memory.size() > cap) memory.removeFirst();
        save();
    }

    private boolean sensitiveMemory(String line) {
        String text = line.toLowerCase(Locale.ROOT);
        if (text.matches(".*sk-(?:proj-)?[a-z0-9_-]{8,}.*")) return true;
        if (text.matches(".*[a-z0-9._%+-]+@[a-z0-9.-]+\\.[a-z]{2,}.*")) return true;
        return text.contains("my password") || text.contains("my passcode") || text.contains("my pin is")
                || text.contains("my address") || text.contains("i live at") || text.contains("my phone number")
                || text.contains("my email") || text.contains("my full name") || text.contains("my school is")
                || text.contains("here is my password") || text.contains("here is my address")
                || text.contains("api key") || text.contains("secret key");
    }

    public List<String> memorySnapshot() {
        return List.copyOf(memory);
    }

    private void add(Material material, int amount) {
        if (material.isAir() || amount <= 0) return;
        addStack(new ItemStack(material, amount));
    }

    private void addStack(ItemStack incoming) {
        if (incoming == null || incoming.getType().isAir() || incoming.getAmount() <= 0) return;
        if (isEquipment(incoming.getType())) equipmentDirty = true;
        ItemStack remaining = incoming.clone();
        for (ItemStack stored : inventory) {
            if (stored.isSimilar(remaining) && stored.getAmount() < stored.getMaxStackSize()) {
                int moved = Math.min(remaining.getAmount(), stored.getMaxStackSize() - stored.getAmount());
                stored.setAmount(stored.getAmount() + moved);
                remaining.setAmount(remaining.getAmount() - moved);
                if (remaining.getAmount() == 0) return;
            }
        }
        while (remaining.getAmount() > 0) {
            int amount = Math.min(remaining.getAmount(), remaining.getMaxStackSize());
            ItemStack part = remaining.clone();
            part.setAmount(amount);
            inventory.add(part);
            remaining.setAmount(remaining.getAmount() - amount);
        }
    }

    private boolean isEquipment(Material material) {
        String name = material.name();
        return armorSlot(material) != null || name.endsWith("_SWORD") || name.endsWith("_PICKAXE")
                || name.endsWith("_AXE") || name.endsWith("_SHOVEL") || name.endsWith("_HOE")
                || material == Material.BOW || material == Material.CROSSBOW || material == Material.SHIELD;
    }

    private int count(Material material) {
        return inventory.stream().filter(stack -> stack.getType() == material).mapToInt(ItemStack::getAmount).sum();
    }

    private void remove(Material material, int amount) {
        int remaining = Math.max(0, amount);
        Iterator<ItemStack> iterator = inventory.iterator();
        while (iterator.hasNext() && remaining > 0) {
            ItemStack stack = iterator.next();
            if (stack.getType() != material) continue;
            int taken = Math.min(remaining, stack.getAmount());
            stack.setAmount(stack.getAmount() - taken);
            remaining -= taken;
            if (stack.getAmount() <= 0) iterator.remove();
        }
    }

    private ItemStack takeOne(Material material) {
        Iterator<ItemStack> iterator = inventory.iterator();
        while (iterator.hasNext()) {
            ItemStack stack = iterator.next();
            if (stack.getType() != material) continue;
            ItemStack result = stack.clone();
            result.setAmount(1);
            stack.setAmount(stack.getAmount() - 1);
            if (stack.getAmount() <= 0) iterator.remove();
            return result;
        }
        return null;
    }

    private Material toolFor(Material material) {
        String type = material.name();
        if (type.endsWith("_LOG") || type.endsWith("_WOOD")) return bestOwnedTool("_AXE");
        if (type.equals("DIRT") || type.equals("SAND") || type.equals("GRAVEL") || type.equals("CLAY")) return bestOwnedTool("_SHOVEL");
        return bestOwnedTool("_PICKAXE");
    }

    private boolean safeGatherMaterial(Material material) {
        String name = material.name();
        return name.endsWith("_LOG") || name.endsWith("_WOOD") || name.endsWith("_ORE")
                || name.equals("ANCIENT_DEBRIS") || name.equals("STONE") || name.equals("COBBLESTONE")
                || name.equals("DEEPSLATE") || name.equals("OBSIDIAN") || name.equals("DIRT")
                || name.equals("SAND") || name.equals("GRAVEL") || name.equals("CLAY")
                || name.equals("NETHERRACK") || name.equals("END_STONE") || name.equals("BASALT")
                || name.equals("BLACKSTONE") || name.equals("CALCITE") || name.equals("TUFF");
    }

    private boolean safeBuildingMaterial(Material material) {
        if (material == null || !material.isBlock() || !material.isSolid() || material.hasGravity()) return false;
        String name = material.name();
        return !name.contains("TNT") && !name.contains("COMMAND") && !name.contains("BEDROCK")
                && !name.contains("PORTAL") && !name.contains("SPAWNER") && !name.contains("INFESTED")
                && !name.contains("BARRIER") && !name.contains("STRUCTURE") && !name.contains("JIGSAW")
                && !name.contains("CHEST") && !name.contains("SHULKER") && !name.contains("FURNACE")
                && !name.contains("HOPPER") && !name.contains("DISPENSER") && !name.contains("DROPPER")
                && !name.contains("BARREL");
    }

    private Material preferredBuildingMaterial() {
        return inventory.stream()
                .map(ItemStack::getType)
                .filter(this::safeBuildingMaterial)
                .filter(material -> count(material) > 0)
                .max(Comparator.comparingInt(this::count))
                .orElse(null);
    }

    // Maps a free-form build request to a known design name; the first matching keyword wins.
    private String normalizeDesign(String value) {
        String text = value == null ? "" : value.toLowerCase(Locale.ROOT).trim();
        if (text.contains("castle")) return "castle";
        if (text.contains("blacksmith") || text.contains("smithy") || text.contains("forge")) return "forge";
        if (text.contains("manor") || text.contains("mansion") || text.contains("estate house")) return "manor";
        if (text.contains("library") || text.contains("book hall") || text.contains("archive")) return "library";
        if (text.contains("town hall") || text.contains("meeting hall") || text.contains("council hall")) return "town_hall";
        if (text.contains("barracks") || text.contains("guard house") || text.contains("guardhouse")) return "barracks";
        if (text.contains("windmill") || text.contains("wind mill")) return "windmill";
        if (text.contains("fishing hut") || text.contains("fisher hut") || text.contains("boathouse")) return "fishing_hut";
        if (text.contains("gazebo") || text.contains("pavilion")) return "gazebo";
        if (text.contains("monument") || text.contains("obelisk") || text.contains("memorial")) return "monument";
        if (text.contains("arena") || text.contains("colosseum") || text.contains("amphitheater") || text.contains("amphitheatre")) return "arena";
        if (text.contains("tavern") || text.contains("inn") || text.contains("pub")) return "tavern";
        if (text.contains("market") || text.contains("booth") || text.contains("vendor stall")) return "market_booth";
        if (text.contains("lodge")) return "lodge";
        if (text.contains("cabin") || text.contains("cottage")) return "cabin";
        if (text.contains("barn") || text.contains("stable")) return "barn";
        if (text.contains("gatehouse")) return "gatehouse";
        if (text.contains("lighthouse") || text.contains("beacon tower")) return "lighthouse";
        if (text.contains("dock") || text.contains("pier") || text.contains("jetty")) return "dock";
        if (text.contains("well")) return "well";
        if (text.contains("chapel") || text.contains("church") || text.contains("shrine")) return "chapel";
        if (text.contains("warehouse") || text.contains("storehouse")) return "warehouse";
        if (text.contains("house") || text.contains("hut") || text.contains("base")
                || text.contains("room") || text.contains("bunker")) return "shelter";
        if (text.contains("fort") || text.contains("watchtower")) return "tower";
        if (text.contains("pen") || text.contains("enclosure") || text.contains("courtyard")) return "enclosure";
        if (text.contains("stairs") || text.contains("steps")) return "staircase";
        if (text.contains("foundation")) return "foundation";
        if (text.contains("deck") || text.contains("floor")) return "platform";
        for (String design : BUILD_DESIGNS) if (text.contains(design)) return design;
        return text;
    }

    private String pretty(Material material) {
        return material.name().toLowerCase(Locale.ROOT).replace('_', ' ');
    }

    public String buildStatus() {
        if (mode != Mode.BUILD) {
            return "I'm not building anything right now";
        }
        return "I'm building a "
                + buildWidth + " by " + buildLength + " by " + buildHeight + " "
                + buildDesign + " from "
                + (buildMaterial == null ? "available materials" : pretty(buildMaterial))
                + "; I've placed " + buildPlaced + " blocks and about " + buildQueue.size()
                + " blueprint steps remain";
    }

    public String taskStatus() {
        String immediate = switch (mode) {
            case GATHER -> "I'm gathering " + (gatherLabel.isBlank() ? "materials" : gatherLabel)
                    + (gatherContinuous && gatherAnyWood
                       ? "; I have " + woodCount() + " raw wood toward my " + Math.max(64, plugin.getConfig().getInt("actions.wood-stock-goal", 192)) + "-block stock goal"
                       : gatherContinuous ? " until my stock is healthy"
                       : "; roughly " + Math.max(0, gatherRemaining) + " blocks remain in this order");
            case SCAVENGE -> "I'm on a mixed-material supply run with about " + Math.max(0, gatherRemaining) + " harvests remaining";
            case CRAFT -> "I'm crafting " + (craftTarget == null ? "an item" : pretty(craftTarget));
            case SMELT -> "I'm smelting " + (smeltInput == null ? "materials" : pretty(smeltInput));
            case LIGHT_AREA -> "I'm lighting this area with up to " + Math.max(0, lightingRemaining) + " more torches";
            case FARM -> "I'm harvesting and replanting crops; up to " + Math.max(0, farmRemaining) + " plants remain";
            case BUILD -> buildStatus();
            case ROAD -> "I'm shaping a road; I've changed " + roadChanged + " blocks and " + roadQueue.size() + " surface blocks remain";
            case STRIP_MINE -> "I'm in the " + minePhase.name().toLowerCase(Locale.ROOT).replace('_', ' ')
                    + " phase at Y " + bot.getLocation().getBlockY() + " (target Y " + miningTargetY()
                    + "); the main gallery is " + mineMainProgress + " blocks long and this branch is "
                    + mineBranchProgress + " blocks in";
            case HUNT -> "I'm hunting " + (huntType == null ? "suitable adult animals" : huntType.key().value())
                    + "; " + Math.max(0, huntRemaining) + " targets remain";
            default -> "I'm currently in " + mode.name().toLowerCase(Locale.ROOT).replace('_', ' ') + " mode";
        };
        return immediate + (longTermGoal == LongTermGoal.NONE ? "" : ". " + mindSummary());
    }

    public String mindSummary() {
        if (longTermGoal == LongTermGoal.NONE) return "I don't have a saved long-term objective.";
        String goal = longTermGoal.name().toLowerCase(Locale.ROOT).replace('_', ' ');
        String stage = goalStage.name().toLowerCase(Locale.ROOT).replace('_', ' ');
        String next = taskStack.isEmpty() ? "no queued subtask" : taskStack.peekFirst().label();
        return "Long-term goal: " + goal + " (" + goalState.name().toLowerCase(Locale.ROOT)
                + "), milestone " + stage + ", next subtask " + next + ". Reason: " + lastPlanReason;
    }

    public String needsSummary() {
        String energy = fatigue >= 80 ? "very tired" : fatigue >= 55 ? "tiring" : fatigue >= 25 ? "steady" : "fresh";
        return "Health " + Math.round(bot == null ? 0 : bot.getHealth())
                + ", food reserve " + foodCount() + ", energy " + energy
                + " (" + fatigue + "/100 fatigue). Personality: curiosity " + curiosity
                + ", caution " + caution + ", sociability " + sociability + ".";
    }

    public String worldMemorySummary() {
        if (worldMemory.isEmpty()) return "I haven't confirmed any useful landmarks yet.";
        return "I remember " + worldMemory.entrySet().stream().limit(10).map(e -> {
            Location l = e.getValue().location();
            String label = e.getKey().startsWith("waypoint_")
                    ? "named place " + e.getKey().substring("waypoint_".length()).replace('_', ' ')
                    : e.getKey().replace('_', ' ');
            return label + " at " + l.getBlockX() + "," + l.getBlockY() + "," + l.getBlockZ() + " in " + l.getWorld().getName();
        }).collect(Collectors.joining("; ")) + ".";
    }

    private String normalizeMaterial(String requested) {
        return requested == null ? "" : requested.trim().toUpperCase(Locale.ROOT).replace(' ', '_').replace('-', '_');
    }

    private Player owner() {
        Player owner = ownerId == null ? null : Bukkit.getPlayer(ownerId);
        if (owner != null && owner.isOnline()) return owner;
        if (civilizationCenter == null || civilizationCenter.getWorld() == null) return null;
        return Bukkit.getOnlinePlayers().stream()
                .filter(OfflinePlayer::isOnline)
                .filter(p -> p.getWorld() == civilizationCenter.getWorld())
                .min(Comparator.comparingDouble(p -> p.getLocation().distanceSquared(civilizationCenter)))
                .orElse(null);
    }

    private Location workAnchor(Player owner) {
        return civilizationCenter != null && civilizationCenter.getWorld() == bot.getWorld()
                ? civilizationCenter
                : owner != null && owner.getWorld() == bot.getWorld()
                        ? owner.getLocation()
                        : worldMemory.entrySet().stream()
                                .filter(e -> !e.getKey().equals("danger"))
                                .filter(e -> e.getValue().location().getWorld() == bot.getWorld())
                                .map(Map.Entry::getValue)
                                .max(Comparator.comparingInt(RememberedPlace::confidence))
                                .map(RememberedPlace::location)
                                .orElseGet(() -> bot.getLocation().clone());
    }

    public UUID ownerId() {
        return ownerId;
    }

    public Player ownerPlayer() {
        return owner();
    }

    public Zombie bot() {
        return bot;
    }

    public Mannequin visual() {
        return mannequin;
    }

    public Mode mode() {
        return mode;
    }

    public boolean summoned() {
        return bot != null && bot.isValid() && !bot.isDead();
    }

    public String id() { return id; }

    public String name() { return companionName; }

    public int animalKills() { return animalKills; }

    public int blocksHarvested() { return blocksHarvested; }

    public int deaths() { return deaths; }

    public String statisticsSummary() {
        return "I've defeated " + hostileKills + " hostile mob" + (hostileKills == 1 ? "" : "s")
                + ", responsibly hunted " + animalKills + " adult animal" + (animalKills == 1 ? "" : "s")
                + ", harvested " + blocksHarvested + " block" + (blocksHarvested == 1 ? "" : "s")
                + ", placed " + blocksPlacedLifetime + ", and been defeated " + deaths
                + " time" + (deaths == 1 ? "" : "s") + ".";
    }

    public String readinessSummary() {
        return "I have " + foodCount() + " food item" + (foodCount() == 1 ? "" : "s")
                + ", " + woodCount() + " raw wood, " + totalPlanks() + " planks, "
                + count(Material.TORCH) + " torches, and my best weapon is "
                + pretty(bestOwnedWeapon()) + ".";
    }

    private Location safeNear(Location location) {
        Location destination = findSafeDestination(location, 8);
        if (destination != null) return destination;
        World world = location.getWorld();
        int x = location.getBlockX();
        int z = location.getBlockZ();
        int start = Math.max(world.getMinHeight() + 2, Math.min(world.getMaxHeight() - 3, location.getBlockY()));
        for (int dy = 0; dy <= 8; dy++) {
            int y = start + dy;
            if (safeStandingBlock(world, x, y, z)) return new Location(world, x + 0.5, y, z + 0.5);
        }
        int y = world.getHighestBlockYAt(x, z) + 1;
        return new Location(world, x + 0.5, y, z + 0.5);
    }

    private Location findSafeDestination(Location desired, int radius) {
        if (desired == null || desired.getWorld() == null) return null;
        World world = desired.getWorld();
        int cx = desired.getBlockX();
        int cz = desired.getBlockZ();
        // Search outward ring by ring, checking only the edge of each ring
        for (int r = 0; r <= Math.max(0, radius); r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (r > 0 && Math.abs(dx) != r && Math.abs(dz) != r) continue;
                    int x = cx + dx;
                    int z = cz + dz;
                    int highestY = world.getHighestBlockYAt(x, z);
                    int topSafe = Math.min(world.getMaxHeight() - 2, highestY + 1);
                    int startY = Math.max(world.getMinHeight() + 1, Math.min(world.getMaxHeight() - 2, desired.getBlockY()));
                    for (int dy = 0; dy <= 12; dy++) {
                        int up = startY + dy;
                        if (safeStandingBlock(world, x, up, z)) {
                            return new Location(world, x + 0.5, up, z + 0.5);
                        }
                        int down = startY - dy;
                        if (dy > 0 && safeStandingBlock(world, x, down, z)) {
                            return new Location(world, x + 0.5, down, z + 0.5);
                        }
                    }
                    if (safeStandingBlock(world, x, topSafe, z)) {
                        return new Location(world, x + 0.5, topSafe, z + 0.5);
                    }
                }
            }
        }
        return null;
    }

    private boolean safeStandingBlock(World world, int x, int y, int z) {
        if (y <= world.getMinHeight() || y >= world.getMaxHeight() - 1) return false;
        Block feet = world.getBlockAt(x, y, z);
        Block head = world.getBlockAt(x, y + 1, z);
        Block floor = world.getBlockAt(x, y - 1, z);
        if (!feet.isPassable()
                || !head.isPassable()
                || feet.isLiquid()
                || head.isLiquid()
                || !floor.getType().isSolid()) return false;
        return !List.of(Material.LAVA, Material.FIRE, Material.SOUL_FIRE, Material.CACTUS,
                        Material.MAGMA_BLOCK, Material.CAMPFIRE, Material.SOUL_CAMPFIRE,
                        Material.SWEET_BERRY_BUSH, Material.POWDER_SNOW).contains(feet.getType())
                && !List.of(Material.LAVA, Material.FIRE, Material.SOUL_FIRE, Material.CACTUS,
                        Material.POWDER_SNOW).contains(head.getType())
                && !List.of(Material.MAGMA_BLOCK, Material.CAMPFIRE, Material.SOUL_CAMPFIRE,
                        Material.CACTUS).contains(floor.getType()) && !floor.getType().name().endsWith("_LEAVES");
    }

    private void setAttribute(Mob mob, Attribute attribute, double value) {
        if (mob.getAttribute(attribute) != null) mob.getAttribute(attribute).setBaseValue(value);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onTarget(EntityTargetLivingEntityEvent event) {
        if (!isBot(event.getEntity())) return;
        if (event.getTarget() == null) return;
        if (isRaidTarget(event.getTarget()) || isHungerGamesTarget(event.getTarget())) return;
        if (mode == Mode.HUNT && event.getTarget() instanceof Animals animal
                && huntTargetId != null && huntTargetId.equals(animal.getUniqueId()) && validHuntAnimal(animal)) return;
        if (!(event.getTarget() instanceof Player) && event.getTarget() instanceof Enemy && canSeeHostile(event.getTarget())) return;
        event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onDamage(EntityDamageByEntityEvent event) {
        if (event.isCancelled()) return;
        if (isVisual(event.getEntity())) {
            Entity source = event.getDamager() instanceof Projectile p && p.getShooter() instanceof Entity e ? e : event.getDamager();
            CompanionManager attacker = plugin.companions() == null ? null : plugin.companions().findByEntity(source);
            if (attacker != null && (attacker == this || !attacker.isActivelyRaiding(event.getEntity()))) {
                event.setCancelled(true);
                return;
            }
            Player playerAttacker = attackingPlayer(event.getDamager());
            if (playerAttacker != null
                    && !inHungerGames()
                    && (playerAttacker.getUniqueId().equals(ownerId)
                        || !plugin.getConfig().getBoolean("companion.other-players-can-damage", true))) {
                event.setCancelled(true);
                return;
            }
            // Forward the final damage to the logic entity and cancel the hit on the visual
            double amount = Math.max(0, event.getFinalDamage());
            event.setCancelled(true);
            if (bot != null && bot.isValid() && event.getDamager() != bot) bot.damage(amount, event.getDamager());
            return;
        }
        if (isBot(event.getEntity())) {
            Entity source = event.getDamager() instanceof Projectile p && p.getShooter() instanceof Entity e ? e : event.getDamager();
            CompanionManager attacker = plugin.companions() == null ? null : plugin.companions().findByEntity(source);
            if (attacker != null && (attacker == this || !attacker.isActivelyRaiding(event.getEntity()))) {
                event.setCancelled(true);
                return;
            }
        }
        Player attacker = attackingPlayer(event.getDamager());
        if (isBot(event.getEntity()) && attacker != null && !inHungerGames()
                && (attacker.getUniqueId().equals(ownerId)
                    || !plugin.getConfig().getBoolean("companion.other-players-can-damage", true))) {
            event.setCancelled(true);
            return;
        }
        if (isBot(event.getEntity())) tryShieldBlock(event);
        boolean botAttack = isBotDamage(event.getDamager());
        boolean friendly = plugin.companions() != null && plugin.companions().isCompanion(event.getEntity());
        if (botAttack && (event.getEntity() instanceof Player || friendly) && !isRaidTarget(event.getEntity()) && !isHungerGamesTarget(event.getEntity())) {
            event.setCancelled(true);
        } else if (isBot(event.getDamager())) {
            swingMainHand();
            damageOwnedItem(bestOwnedWeapon(), 1);
        }
        if (isBot(event.getEntity())) {
            playVisualHurt(event.getDamager().getYaw());
            if (event.getFinalDamage() > 0) damageEquippedArmor(Math.max(1, (int) Math.ceil(event.getFinalDamage() / 4.0)));
        }
        if (isBot(event.getEntity()) && event.getDamager() instanceof LivingEntity hostile && hostile instanceof Enemy && bot != null) {
            rememberHostile(hostile);
        }
        if (event.getEntity() instanceof Player player && player.getUniqueId().equals(ownerId)
                && event.getDamager() instanceof LivingEntity hostile && hostile instanceof Enemy && bot != null
                && bot.getWorld() == player.getWorld()) {
            rememberHostile(hostile);
        }
        if (event.getDamager() instanceof Player player && player.getUniqueId().equals(ownerId)
                && event.getEntity() instanceof LivingEntity hostile && hostile instanceof Enemy && bot != null
                && bot.getWorld() == player.getWorld()) {
            rememberHostile(hostile);
        }
    }

    private boolean tryShieldBlock(EntityDamageByEntityEvent event) {
        if (bot == null || count(Material.SHIELD) <= 0 || Bukkit.getCurrentTick() < nextShieldBlockTick) {
            return false;
        }
        Entity source = event.getDamager();
        Vector toSource = source.getLocation().toVector().subtract(bot.getLocation().toVector()).setY(0);
        Vector facing = bot.getLocation().getDirection().setY(0);
        if (toSource.lengthSquared() < 0.01 || facing.lengthSquared() < 0.01) return false;
        double alignment = facing.normalize().dot(toSource.normalize());
        if (alignment < -0.15) return false;
        event.setDamage(event.getDamage() * 0.35);
        damageOwnedItem(Material.SHIELD, 1);
        syncEquippedArmor();
        bot.getWorld().playSound(bot.getLocation(), Sound.ITEM_SHIELD_BLOCK, 0.8f, 0.95f + random.nextFloat() * 0.1f);
        nextShieldBlockTick = Bukkit.getCurrentTick() + 10;
        return true;
    }

    private Player attackingPlayer(Entity damager) {
        if (damager instanceof Player p) return p;
        if (damager instanceof Projectile p && p.getShooter() instanceof Player player) return player;
        return null;
    }

    private boolean isBotDamage(Entity damager) {
        if (isBot(damager)) return true;
        return damager instanceof Projectile p && p.getShooter() instanceof Entity shooter && isBot(shooter);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onHazardDamage(EntityDamageEvent event) {
        if (isVisual(event.getEntity())) {
            if (!(event instanceof EntityDamageByEntityEvent)) event.setCancelled(true);
            return;
        }
        if (!isBot(event.getEntity())) return;
        if (event.getCause() == EntityDamageEvent.DamageCause.FIRE
                || event.getCause() == EntityDamageEvent.DamageCause.FIRE_TICK) {
            event.setCancelled(true);
            event.getEntity().setFireTicks(0);
            return;
        }
        if (!(event instanceof EntityDamageByEntityEvent)) playVisualHurt(bot.getYaw());
        if (!plugin.getConfig().getBoolean("companion.hazard-rescue", true)) return;
        if (event.getCause() != EntityDamageEvent.DamageCause.VOID
                && event.getCause() != EntityDamageEvent.DamageCause.LAVA) return;
        rememberPlace("danger", bot.getLocation(), 100, "experienced " + event.getCause().name().toLowerCase(Locale.ROOT));
        Player owner = owner();
        if (owner == null) return;
        event.setCancelled(true);
        Location destination = hazardRescueDestination(owner);
        bot.teleport(destination);
        bot.setFireTicks(0);
    }

    private void playVisualHurt(float attackYaw) {
        if (mannequin == null || !mannequin.isValid()) return;
        mannequin.playHurtAnimation(attackYaw);
        mannequin.getWorld().playSound(mannequin.getLocation(), Sound.ENTITY_PLAYER_HURT,
                0.55f, 0.9f + random.nextFloat() * 0.15f);
    }

    @EventHandler(priority=EventPriority.HIGHEST, ignoreCancelled=true) public void onCombust(EntityCombustEvent e){ if(!isBot(e.getEntity())&&!isVisual(e.getEntity())) return; e.setCancelled(true); e.getEntity().setFireTicks(0); e.getEntity().setVisualFire(false);}    

    @EventHandler(priority=EventPriority.HIGHEST) public void onDeath(EntityDeathEvent e){ Entity killer=e.getDamageSource().getCausingEntity(); if(!isBot(e.getEntity())&&isBot(killer)){ if(e.getEntity() instanceof Enemy)hostileKills++; else if(e.getEntity() instanceof Animals)animalKills++; if(e.getEntity().getType()==EntityType.ENDER_DRAGON&&longTermGoal==LongTermGoal.BEAT_GAME){goalState=GoalState.COMPLETE;goalStage=GoalStage.COMPLETE;taskStack.clear();lastPlanReason="Verified the Ender Dragon's defeat by this companion.";speakAction("We did it—the Ender Dragon is defeated. Minecraft completion goal verified.");} save(); }
        if(mode==Mode.HUNT&&huntTargetId!=null&&huntTargetId.equals(e.getEntity().getUniqueId())){huntTargetId=null; if(isBot(killer)) huntRemaining=Math.max(0,huntRemaining-1); save(); if(bot!=null&&bot.isValid()) bot.setTarget(null); if(huntRemaining<=0) Bukkit.getScheduler().runTaskLater(plugin,()->{if(mode==Mode.HUNT&&huntRemaining<=0){boolean resumeSurvival=resumeSurviveAfterHunt;setMode(resumeSurvival?Mode.SURVIVE:Mode.FOLLOW);speak("The hunt is complete. I gathered what I could, left enough animals to breed, and "+(resumeSurvival?"returned to my survival plan.":"returned."));}},30L); else nextHuntScanTick=Bukkit.getCurrentTick()+20;}
        if(!isBot(e.getEntity())) return; deaths++; e.getDrops().clear(); e.setDroppedExp(0); bot=null; if(mannequin!=null&&mannequin.isValid())mannequin.remove(); mannequin=null;
        if(mode==Mode.HUNGER_GAMES){respawnPending=false;String killerName="";if(killer instanceof Player playerKiller)killerName=playerKiller.getName();else if(plugin.companions()!=null){CompanionManager killerCompanion=plugin.companions().findByEntity(killer);if(killerCompanion!=null)killerName=killerCompanion.name();}String finalKillerName=killerName;Bukkit.getScheduler().runTask(plugin,()->plugin.companions().hungerGamesEliminated(this,finalKillerName));return;}
        long delay=Math.max(20L,plugin.getConfig().getLong("companion.respawn-delay-ticks",100L)); respawnPending=true; respawnEligibleTick=Bukkit.getCurrentTick()+delay; save(); Bukkit.getScheduler().runTaskLater(plugin,this::attemptPendingRespawn,delay);}

    @EventHandler(priority=EventPriority.HIGH, ignoreCancelled=true) public void onInteract(PlayerInteractEntityEvent e){ if(!isBot(e.getRightClicked())&&!isVisual(e.getRightClicked())) return; e.setCancelled(true); openInventory(e.getPlayer());}

    @EventHandler public void onInventoryClose(InventoryCloseEvent e){ if(!(e.getInventory().getHolder() instanceof CompanionInventoryHolder holder)||!id.equals(holder.companionId)||!holder.viewerId.equals(e.getPlayer().getUniqueId())) return; if(inventoryViewerId!=null&&inventoryViewerId.equals(holder.viewerId)) inventoryViewerId=null; syncInventory(holder); }

    @EventHandler(priority=EventPriority.MONITOR) public void onEntitiesLoad(EntitiesLoadEvent e){ boolean adoptedController=false; for(Entity entity:e.getEntities()){ if(isBot(entity)&&entity instanceof Zombie loaded){ if(bot!=null&&bot.isValid()){ if(!bot.getUniqueId().equals(loaded.getUniqueId())) loaded.remove(); } else { bot=loaded; respawnPending=false; configure(bot); adoptedController=true; } } if(isVisual(entity)&&entity instanceof Mannequin loaded){ if(mannequin!=null&&mannequin.isValid()){ if(!mannequin.getUniqueId().equals(loaded.getUniqueId())) loaded.remove(); } else { mannequin=loaded; configureMannequin(mannequin); } } } if(adoptedController) Bukkit.getScheduler().runTask(plugin,()->{ if(bot==null||!bot.isValid()) return; if(mannequin==null||!mannequin.isValid()) mannequin=spawnMannequin(bot.getLocation()); syncEquippedArmor(); save(); }); }

    private boolean isBot(Entity e){return e!=null&&e.getPersistentDataContainer().has(botKey);}private boolean isVisual(Entity e){return e!=null&&e.getPersistentDataContainer().has(visualKey);}    private boolean loadBuildState(YamlConfiguration data){
        World world=Bukkit.getWorld(data.getString("task.build-world","")); Material material=Material.matchMaterial(data.getString("task.build-material","")); String design=data.getString("task.build-design","");
        if(world==null||material==null||!safeBuildingMaterial(material)||!BUILD_DESIGNS.contains(design)) return false;
        int limit=Math.min(4096,Math.max(128,plugin.getConfig().getInt("actions.maximum-build-blocks",768)+256));
        buildQueue.clear();
        sitePreparationQueue.clear();
        plannedBuildDoors.clear();
        // each entry is "x,y,z,attempts"
        for(String serialized:data.getStringList("task.build-queue")){
            if(buildQueue.size()>=limit) break;
            String[] parts=serialized.split(",",-1);
            if(parts.length!=4) continue;
            try{
                int x=Integer.parseInt(parts[0]),y=Integer.parseInt(parts[1]),z=Integer.parseInt(parts[2]);
                int attempts=Math.max(0,Math.min(6,Integer.parseInt(parts[3])));
                if(!validBlockCoordinates(world,x,y,z)) continue;
                buildQueue.addLast(new BuildStep(world.getBlockAt(x,y,z),attempts));
            }catch(NumberFormatException ignored){}
        }
        if(buildQueue.isEmpty()) return false;
        int prepLimit=Math.min(4096,limit*2);
        // each entry is "x,y,z,action,attempts"
        for(String serialized:data.getStringList("task.build-site-preparation")){
            if(sitePreparationQueue.size()>=prepLimit) break;
            String[] parts=serialized.split(",",-1);
            if(parts.length!=5) continue;
            try{
                int x=Integer.parseInt(parts[0]),y=Integer.parseInt(parts[1]),z=Integer.parseInt(parts[2]);
                PrepAction action=PrepAction.valueOf(parts[3]);
                int attempts=Math.max(0,Math.min(6,Integer.parseInt(parts[4])));
                if(validBlockCoordinates(world,x,y,z)) sitePreparationQueue.addLast(new SitePrepStep(world.getBlockAt(x,y,z),action,attempts));
            }catch(IllegalArgumentException ignored){}
        }
        buildMaterial=material;buildDesign=design;buildPlaced=Math.max(0,data.getInt("task.build-placed"));
        buildWidth=Math.max(1,Math.min(17,data.getInt("task.build-width",5)));
        buildLength=Math.max(1,Math.min(24,data.getInt("task.build-length",7)));
        buildHeight=Math.max(1,Math.min(12,data.getInt("task.build-height",4)));
        buildBaseY=Math.max(world.getMinHeight(),Math.min(world.getMaxHeight()-1,data.getInt("task.build-base-y",buildQueue.peekFirst().block().getY())));
        buildAccessSteps=Math.max(0,Math.min(buildQueue.size(),data.getInt("task.build-access-steps")));
        buildWorkPositions.clear();
        // each entry is "key|x,y,z"
        for(String serialized:data.getStringList("task.build-work-positions")){
            String[] parts=serialized.split("[|,]",-1);
            if(parts.length==4&&buildWorkPositions.size()<limit){
                try{
                    double x=Double.parseDouble(parts[1]),y=Double.parseDouble(parts[2]),z=Double.parseDouble(parts[3]);
                    if(validLocationCoordinates(world,x,y,z)) buildWorkPositions.put(parts[0],new Location(world,x,y,z));
                }catch(NumberFormatException ignored){}
            }
        }
        buildAccessLandings.clear();
        for(String serialized:data.getStringList("task.build-access-landings")){
            Location landing=parseSavedLocation(world,serialized);
            if(landing!=null&&buildAccessLandings.size()<64) buildAccessLandings.add(landing);
        }
        for(String serialized:data.getStringList("task.build-doors")){
            String[] parts=serialized.split(",",-1);
            if(parts.length==6&&plannedBuildDoors.size()<4){
                try{
                    int x=Integer.parseInt(parts[0]),y=Integer.parseInt(parts[1]),z=Integer.parseInt(parts[2]);
                    if(!validBlockCoordinates(world,x,y,z)) continue;
                    plannedBuildDoors.add(new DoorPlan(world.getBlockAt(x,y,z),BlockFace.valueOf(parts[3]),Door.Hinge.valueOf(parts[4])));
                }catch(IllegalArgumentException ignored){}
            }
        }
        activeBuildShelter=parseSavedLocation(world,data.getString("task.build-shelter",""));
        String resident=data.getString("task.build-resident","");
        try{
            activeResidenceId=resident.isBlank()?null:UUID.fromString(resident);
        }catch(IllegalArgumentException ignored){
            activeResidenceId=null;
        }
        unavailableBuildMaterials.clear();
        for(String value:data.getStringList("task.build-unavailable-materials")){
            Material unavailable=Material.matchMaterial(value);
            if(unavailable!=null) unavailableBuildMaterials.add(unavailable);
        }
        buildResupplyEmptyScans=Math.max(0,Math.min(100,data.getInt("task.build-resupply-empty-scans")));
        return true;
    }

    private boolean loadRoadState(YamlConfiguration data){
        World world=Bukkit.getWorld(data.getString("task.road-world",""));
        if(world==null) return false;
        roadQueue.clear();
        int limit=Math.min(4096,Math.max(128,plugin.getConfig().getInt("actions.maximum-build-blocks",768)*3));
        for(String serialized:data.getStringList("task.road-queue")){
            if(roadQueue.size()>=limit) break;
            String[] parts=serialized.split(",",-1);
            if(parts.length!=3) continue;
            try{
                int x=Integer.parseInt(parts[0]),y=Integer.parseInt(parts[1]),z=Integer.parseInt(parts[2]);
                if(validBlockCoordinates(world,x,y,z)) roadQueue.addLast(world.getBlockAt(x,y,z));
            }catch(NumberFormatException ignored){}
        }
        roadChanged=Math.max(0,data.getInt("task.road-changed"));
        return !roadQueue.isEmpty();
    }

    private void saveRoadState(YamlConfiguration data){World world=roadQueue.peekFirst().getWorld();data.set("task.road-world",world.getName());data.set("task.road-changed",roadChanged);data.set("task.road-queue",roadQueue.stream().filter(block->block.getWorld()==world).map(block->block.getX()+","+block.getY()+","+block.getZ()).toList());}

    private void saveBuildState(YamlConfiguration data){World world=buildQueue.peekFirst().block().getWorld();data.set("task.build-world",world.getName());data.set("task.build-material",buildMaterial.name());data.set("task.build-design",buildDesign);data.set("task.build-placed",buildPlaced);data.set("task.build-width",buildWidth);data.set("task.build-length",buildLength);data.set("task.build-height",buildHeight);data.set("task.build-base-y",buildBaseY);data.set("task.build-access-steps",buildAccessSteps);data.set("task.build-queue",buildQueue.stream().filter(step->step.block().getWorld()==world).map(step->step.block().getX()+","+step.block().getY()+","+step.block().getZ()+","+step.attempts()).toList());data.set("task.build-site-preparation",sitePreparationQueue.stream().filter(step->step.block().getWorld()==world).map(step->step.block().getX()+","+step.block().getY()+","+step.block().getZ()+","+step.action().name()+","+step.attempts()).toList());data.set("task.build-unavailable-materials",unavailableBuildMaterials.stream().map(Enum::name).toList());data.set("task.build-resupply-empty-scans",buildResupplyEmptyScans);data.set("task.build-work-positions",buildWorkPositions.entrySet().stream().filter(entry->entry.getValue().getWorld()==world).map(entry->entry.getKey()+"|"+serializeLocation(entry.getValue())).toList());data.set("task.build-access-landings",buildAccessLandings.stream().filter(location->location.getWorld()==world).map(this::serializeLocation).toList());data.set("task.build-doors",plannedBuildDoors.stream().filter(plan->plan.lower().getWorld()==world).map(plan->plan.lower().getX()+","+plan.lower().getY()+","+plan.lower().getZ()+","+plan.facing().name()+","+plan.hinge().name()+",door").toList());if(activeBuildShelter!=null&&activeBuildShelter.getWorld()==world)data.set("task.build-shelter",serializeLocation(activeBuildShelter));if(activeResidenceId!=null)data.set("task.build-resident",activeResidenceId.toString());}

    private String serializeLocation(Location location){return location.getX()+","+location.getY()+","+location.getZ();}

    private Location parseSavedLocation(World world,String serialized){if(world==null||serialized==null||serialized.isBlank())return null;String[] parts=serialized.split(",",-1);if(parts.length!=3)return null;try{double x=Double.parseDouble(parts[0]),y=Double.parseDouble(parts[1]),z=Double.parseDouble(parts[2]);return validLocationCoordinates(world,x,y,z)?new Location(world,x,y,z):null;}catch(NumberFormatException ignored){return null;}}    private boolean validBlockCoordinates(World world,int x,int y,int z){return world!=null&&Math.abs((long)x)<=29_999_984L&&Math.abs((long)z)<=29_999_984L&&y>=world.getMinHeight()&&y<world.getMaxHeight();}

    private boolean validLocationCoordinates(World world,double x,double y,double z){return world!=null&&Double.isFinite(x)&&Double.isFinite(y)&&Double.isFinite(z)&&Math.abs(x)<=29_999_984.0&&Math.abs(z)<=29_999_984.0&&y>=world.getMinHeight()-64.0&&y<=world.getMaxHeight()+64.0;}

    private void load() {
        if (!dataFile.exists()) {
            return;
        }
        YamlConfiguration data = YamlConfiguration.loadConfiguration(dataFile);
        String storedName = data.getString("name");
        if (validName(storedName)) {
            companionName = storedName;
        }
        String owner = data.getString("owner");
        if (owner != null) {
            try {
                ownerId = UUID.fromString(owner);
            } catch (IllegalArgumentException ignored) {
            }
        }
        respawnPending = data.getBoolean("respawn-pending", false);
        if (respawnPending) {
            respawnEligibleTick = Bukkit.getCurrentTick() + 20L;
        }
        try {
            mode = Mode.valueOf(data.getString("mode", "FOLLOW"));
        } catch (IllegalArgumentException ignored) {
            mode = Mode.FOLLOW;
        }
        World deferredWorld = Bukkit.getWorld(data.getString("tool-plan.world", ""));
        Material deferredMaterial = Material.matchMaterial(data.getString("tool-plan.material", ""));
        double deferredX = data.getDouble("tool-plan.x");
        double deferredY = data.getDouble("tool-plan.y");
        double deferredZ = data.getDouble("tool-plan.z");
        if (deferredMaterial != null && validLocationCoordinates(deferredWorld, deferredX, deferredY, deferredZ)) {
            deferredResourceTarget = new Location(deferredWorld, deferredX, deferredY, deferredZ);
            deferredResourceMaterial = deferredMaterial;
            deferredRequiredPickaxeTier = Math.max(1, Math.min(4, data.getInt("tool-plan.required-tier")));
            deferredResourceFromMine = data.getBoolean("tool-plan.from-mine");
            try {
                toolPlanStage = ToolPlanStage.valueOf(data.getString("tool-plan.stage", "NONE"));
            } catch (IllegalArgumentException ignored) {
                toolPlanStage = ToolPlanStage.NONE;
            }
        }
        // Short-lived modes are not resumed after a reload.
        if (List.of(Mode.CRAFT, Mode.SMELT, Mode.LIGHT_AREA, Mode.FARM, Mode.UTILITY, Mode.HUSBANDRY).contains(mode)) {
            mode = Mode.FOLLOW;
        }
        String raidPlayer = data.getString("raid-player");
        if (raidPlayer != null) {
            try {
                raidPlayerId = UUID.fromString(raidPlayer);
            } catch (IllegalArgumentException ignored) {
            }
        }
        raidCompanionId = data.getString("raid-companion", "");
        raidTargetName = data.getString("raid-target-name", "");
        if (mode == Mode.RAID && raidPlayerId == null && raidCompanionId.isBlank()) {
            mode = Mode.GUARD;
        }
        if (mode == Mode.NAVIGATE) {
            World world = Bukkit.getWorld(data.getString("navigation-world", ""));
            if (world != null && data.contains("navigation-x") && data.contains("navigation-y") && data.contains("navigation-z")) {
                double x = data.getDouble("navigation-x");
                double y = data.getDouble("navigation-y");
                double z = data.getDouble("navigation-z");
                if (validLocationCoordinates(world, x, y, z)) {
                    navigationTarget = new Location(world, x, y, z);
                } else {
                    mode = Mode.STAY;
                }
            } else {
                mode = Mode.STAY;
            }
            navigationLabel = data.getString("navigation-label", "saved destination");
            if (navigationLabel.length() > 120) {
                navigationLabel = navigationLabel.substring(0, 120);
            }
        }
        if (mode == Mode.GATHER) {
            gatherAnyWood = data.getBoolean("task.gather-any-wood");
            gatherLabel = data.getString("task.gather-label", gatherAnyWood ? "wood" : "materials");
            gatherRemaining = Math.max(1, data.getInt("task.gather-remaining", Integer.MAX_VALUE));
            gatherContinuous = data.getBoolean("task.gather-continuous", true);
            resumeSurviveAfterGather = data.getBoolean("task.resume-survive-after-gather");
            resumeBuildAfterGather = data.getBoolean("task.resume-build-after-gather");
            String material = data.getString("task.gather-target", "");
            gatherTarget = material.isBlank() ? null : Material.matchMaterial(material);
            if (!gatherAnyWood && (gatherTarget == null || !safeGatherMaterial(gatherTarget))) {
                mode = Mode.FOLLOW;
            }
        }
        if (mode == Mode.BUILD || resumeBuildAfterGather) {
            boolean restoredBuild = loadBuildState(data);
            if (!restoredBuild && mode == Mode.BUILD) {
                mode = Mode.FOLLOW;
            }
            if (!restoredBuild) {
                resumeBuildAfterGather = false;
            }
        }
        if (mode == Mode.ROAD && !loadRoadState(data)) {
            mode = Mode.SURVIVE;
        }
        if (mode == Mode.SCAVENGE) {
            gatherRemaining = Math.max(1, data.getInt("task.scavenge-remaining",
                    plugin.getConfig().getInt("actions.scavenge-stock-goal", 160)));
            gatherLabel = "mixed useful materials";
        }
        if (mode == Mode.STRIP_MINE) {
            World mineWorld = Bukkit.getWorld(data.getString("task.mine-world", ""));
            if (mineWorld != null && data.contains("task.mine-x") && data.contains("task.mine-y") && data.contains("task.mine-z")) {
                double mineX = data.getDouble("task.mine-x");
                double mineY = data.getDouble("task.mine-y");
                double mineZ = data.getDouble("task.mine-z");
                if (!validLocationCoordinates(mineWorld, mineX, mineY, mineZ)) {
                    mode = Mode.FOLLOW;
                    stripCursor = null;
                } else {
                    stripCursor = new Location(mineWorld, mineX, mineY, mineZ);
                }
                if (stripCursor != null) {
                double originX = data.getDouble("task.mine-origin-x", stripCursor.getX());
                double originY = data.getDouble("task.mine-origin-y", stripCursor.getY());
                double originZ = data.getDouble("task.mine-origin-z", stripCursor.getZ());
                mineOrigin = validLocationCoordinates(mineWorld, originX, originY, originZ)
                        ? new Location(mineWorld, originX, originY, originZ) : stripCursor.clone();
                stripX = data.getInt("task.mine-direction-x", 1);
                stripZ = data.getInt("task.mine-direction-z", 0);
                // The mining direction must be a single axis-aligned unit step.
                if (Math.abs(stripX) + Math.abs(stripZ) != 1) {
                    stripX = 1;
                    stripZ = 0;
                }
                mineMainProgress = Math.max(0, Math.min(1_000_000, data.getInt("task.mine-main-progress")));
                mineBranchProgress = Math.max(0, Math.min(10_000, data.getInt("task.mine-branch-progress")));
                mineBranchLeft = data.getBoolean("task.mine-branch-left", true);
                try {
                    minePhase = MinePhase.valueOf(data.getString("task.mine-phase", "DESCEND"));
                } catch (IllegalArgumentException ignored) {
                    minePhase = MinePhase.DESCEND;
                }
                if (data.contains("task.mine-junction-x") && data.contains("task.mine-junction-y")
                        && data.contains("task.mine-junction-z")) {
                    mineBranchJunction = parseSavedLocation(mineWorld, data.getDouble("task.mine-junction-x") + ","
                            + data.getDouble("task.mine-junction-y") + "," + data.getDouble("task.mine-junction-z"));
                }
                mineReturnTrail.clear();
                for (String point : data.getStringList("task.mine-return-trail")) {
                    String[] coordinates = point.split(",", -1);
                    if (coordinates.length != 3) {
                        continue;
                    }
                    try {
                        double x = Double.parseDouble(coordinates[0]);
                        double y = Double.parseDouble(coordinates[1]);
                        double z = Double.parseDouble(coordinates[2]);
                        if (validLocationCoordinates(mineWorld, x, y, z) && mineReturnTrail.size() < 512) {
                            mineReturnTrail.addLast(new Location(mineWorld, x, y, z));
                        }
                    } catch (NumberFormatException ignored) {
                    }
                }
                // A branch phase cannot continue without a known junction to return to.
                if ((minePhase == MinePhase.BRANCH_OUT || minePhase == MinePhase.BRANCH_RETURN)
                        && mineBranchJunction == null) {
                    minePhase = MinePhase.MAIN;
                }
                }
            } else {
                mode = Mode.FOLLOW;
            }
        }
        if (mode == Mode.HUNT) {
            String type = data.getString("task.hunt-type", "");
            try {
                huntType = type.isBlank() ? null : EntityType.valueOf(type);
            } catch (IllegalArgumentException ignored) {
                huntType = null;
            }
            huntRemaining = Math.max(1, Math.min(1000, data.getInt("task.hunt-remaining", 1)));
            resumeSurviveAfterHunt = data.getBoolean("task.resume-survive-after-hunt");
            huntTargetId = null;
        }
        for (Object value : data.getList("inventory-stacks", List.of())) {
            if (value instanceof ItemStack stack) {
                addStack(stack);
            }
        }
        // Fall back to the material-count inventory section when no item stacks were saved.
        if (inventory.isEmpty()) {
            for (String key : data.getConfigurationSection("inventory") == null ? List.<String>of() : data.getConfigurationSection("inventory").getKeys(false)) {
                Material material = Material.matchMaterial(key);
                if (material != null) {
                    add(material, data.getInt("inventory." + key));
                }
            }
        }
        equippedHelmet = data.getItemStack("equipment.helmet");
        equippedChestplate = data.getItemStack("equipment.chestplate");
        equippedLeggings = data.getItemStack("equipment.leggings");
        equippedBoots = data.getItemStack("equipment.boots");
        for (Object value : data.getList("hunger-games.saved-inventory", List.of())) {
            if (value instanceof ItemStack stack) {
                hungerGamesSavedInventory.add(stack.clone());
            }
        }
        hungerGamesSavedHelmet = data.getItemStack("hunger-games.saved-equipment.helmet");
        hungerGamesSavedChestplate = data.getItemStack("hunger-games.saved-equipment.chestplate");
        hungerGamesSavedLeggings = data.getItemStack("hunger-games.saved-equipment.leggings");
        hungerGamesSavedBoots = data.getItemStack("hunger-games.saved-equipment.boots");
        World returnWorld = Bukkit.getWorld(data.getString("hunger-games.return-world", ""));
        hungerGamesReturnLocation = parseSavedLocation(returnWorld, data.getString("hunger-games.return-location", ""));
        hostileKills = Math.max(0, data.getInt("statistics.hostile-kills"));
        animalKills = Math.max(0, data.getInt("statistics.animal-kills"));
        blocksHarvested = Math.max(0, data.getInt("statistics.blocks-harvested"));
        blocksPlacedLifetime = Math.max(0, data.getInt("statistics.blocks-placed"));
        deaths = Math.max(0, data.getInt("statistics.deaths"));
        try {
            longTermGoal = LongTermGoal.valueOf(data.getString("mind.goal", "NONE"));
        } catch (IllegalArgumentException ignored) {
            longTermGoal = LongTermGoal.NONE;
        }
        String savedStage = data.getString("mind.stage", "NONE");
        // Map stage names that no longer exist onto IRON_PICKAXE.
        if (savedStage.equals("IRON_GEAR") || savedStage.equals("ESSENTIAL_IRON")) {
            savedStage = "IRON_PICKAXE";
        }
        try {
            goalStage = GoalStage.valueOf(savedStage);
        } catch (IllegalArgumentException ignored) {
            goalStage = GoalStage.NONE;
        }
        try {
            goalState = GoalState.valueOf(data.getString("mind.state", "INACTIVE"));
        } catch (IllegalArgumentException ignored) {
            goalState = GoalState.INACTIVE;
        }
        goalDetail = data.getString("mind.detail", "");
        lastPlanReason = data.getString("mind.reason", "No long-term plan is active.");
        fatigue = Math.max(0, Math.min(100, data.getInt("mind.fatigue")));
        taskStack.clear();
        // Tasks are stored as "kind|target|amount|label".
        for (String serialized : data.getStringList("mind.tasks")) {
            if (taskStack.size() >= 32) {
                break;
            }
            String[] parts = serialized.split("\\|", 4);
            if (parts.length != 4) {
                continue;
            }
            try {
                String target = parts[1].length() > 64 ? parts[1].substring(0, 64) : parts[1];
                String label = parts[3].length() > 160 ? parts[3].substring(0, 160) : parts[3];
                taskStack.addLast(new PlannedTask(TaskKind.valueOf(parts[0]), target,
                        Math.max(1, Math.min(10_000, Integer.parseInt(parts[2]))), label, 0));
            } catch (IllegalArgumentException ignored) {
            }
        }
        worldMemory.clear();
        for (Object value : data.getList("mind.place-data", List.of())) {
            if (!(value instanceof Map<?, ?> place)
                    || worldMemory.size() >= Math.max(8, plugin.getConfig().getInt("ai.world-memory-places", 24))) {
                continue;
            }
            String key = String.valueOf(place.containsKey("kind") ? place.get("kind") : "");
            World world = Bukkit.getWorld(String.valueOf(place.containsKey("world") ? place.get("world") : ""));
            try {
                double x = Double.parseDouble(String.valueOf(place.get("x")));
                double y = Double.parseDouble(String.valueOf(place.get("y")));
                double z = Double.parseDouble(String.valueOf(place.get("z")));
                int confidence = Math.max(0, Math.min(100, Integer.parseInt(String.valueOf(
                        place.containsKey("confidence") ? place.get("confidence") : "50"))));
                String note = String.valueOf(place.containsKey("note") ? place.get("note") : "remembered landmark");
                if (!key.isBlank() && key.length() <= 48 && validLocationCoordinates(world, x, y, z)) {
                    worldMemory.put(key, new RememberedPlace(new Location(world, x, y, z), confidence,
                            Bukkit.getCurrentTick(), note.length() > 160 ? note.substring(0, 160) : note));
                }
            } catch (NumberFormatException ignored) {
            }
        }
        // Fall back to the pipe-separated place list when no structured place data was loaded.
        if (worldMemory.isEmpty()) {
            for (String serialized : data.getStringList("mind.places")) {
                if (worldMemory.size() >= Math.max(8, plugin.getConfig().getInt("ai.world-memory-places", 24))) {
                    break;
                }
                String[] parts = serialized.split("\\|", 8);
                if (parts.length < 7) {
                    continue;
                }
                World world = Bukkit.getWorld(parts[1]);
                try {
                    double x = Double.parseDouble(parts[2]);
                    double y = Double.parseDouble(parts[3]);
                    double z = Double.parseDouble(parts[4]);
                    int confidence = Math.max(0, Math.min(100, Integer.parseInt(parts[5])));
                    String note = parts.length == 8 ? parts[7] : "remembered landmark";
                    if (!parts[0].isBlank() && parts[0].length() <= 48 && validLocationCoordinates(world, x, y, z)) {
                        worldMemory.put(parts[0], new RememberedPlace(new Location(world, x, y, z), confidence,
                                Bukkit.getCurrentTick(), note.length() > 160 ? note.substring(0, 160) : note));
                    }
                } catch (NumberFormatException ignored) {
                }
            }
        }
        int memoryCap = Math.max(6, plugin.getConfig().getInt("ai.memory-lines", 24));
        List<String> savedMemory = data.getStringList("memory");
        savedMemory.stream().skip(Math.max(0, savedMemory.size() - memoryCap)).map(line -> line.length() > 220 ? line.substring(0, 220) : line).forEach(memory::addLast);
    }

    public void save() {
        YamlConfiguration data = new YamlConfiguration();
        if (ownerId != null) {
            data.set("owner", ownerId.toString());
        }
        data.set("name", companionName);
        if (bot != null && bot.isValid()) {
            data.set("entity-uuid", bot.getUniqueId().toString());
        }
        if (mannequin != null && mannequin.isValid()) {
            data.set("visual-uuid", mannequin.getUniqueId().toString());
        }
        data.set("mode", mode.name());
        data.set("respawn-pending", respawnPending);
        if (deferredResourceTarget != null && deferredResourceMaterial != null) {
            data.set("tool-plan.world", deferredResourceTarget.getWorld().getName());
            data.set("tool-plan.x", deferredResourceTarget.getX());
            data.set("tool-plan.y", deferredResourceTarget.getY());
            data.set("tool-plan.z", deferredResourceTarget.getZ());
            data.set("tool-plan.material", deferredResourceMaterial.name());
            data.set("tool-plan.required-tier", deferredRequiredPickaxeTier);
            data.set("tool-plan.from-mine", deferredResourceFromMine);
            data.set("tool-plan.stage", toolPlanStage.name());
        }
        if (mode == Mode.RAID) {
            if (raidPlayerId != null) {
                data.set("raid-player", raidPlayerId.toString());
            }
            if (!raidCompanionId.isBlank()) {
                data.set("raid-companion", raidCompanionId);
            }
            data.set("raid-target-name", raidTargetName);
        }
        if (mode == Mode.NAVIGATE && navigationTarget != null) {
            data.set("navigation-world", navigationTarget.getWorld().getName());
            data.set("navigation-x", navigationTarget.getX());
            data.set("navigation-y", navigationTarget.getY());
            data.set("navigation-z", navigationTarget.getZ());
            data.set("navigation-label", navigationLabel);
        }

        if (mode == Mode.GATHER) {
            if (gatherTarget != null) {
                data.set("task.gather-target", gatherTarget.name());
            }
            data.set("task.gather-any-wood", gatherAnyWood);
            data.set("task.gather-label", gatherLabel);
            data.set("task.gather-remaining", gatherRemaining);
            data.set("task.gather-continuous", gatherContinuous);
            data.set("task.resume-survive-after-gather", resumeSurviveAfterGather);
            data.set("task.resume-build-after-gather", resumeBuildAfterGather);
        }
        if ((mode == Mode.BUILD || resumeBuildAfterGather)
                && buildMaterial != null && !buildQueue.isEmpty()) {
            saveBuildState(data);
        }
        if (mode == Mode.ROAD && !roadQueue.isEmpty()) {
            saveRoadState(data);
        }

        if (mode == Mode.SCAVENGE) {
            data.set("task.scavenge-remaining", gatherRemaining);
        }

        if (mode == Mode.STRIP_MINE && stripCursor != null) {
            data.set("task.mine-world", stripCursor.getWorld().getName());
            data.set("task.mine-x", stripCursor.getX());
            data.set("task.mine-y", stripCursor.getY());
            data.set("task.mine-z", stripCursor.getZ());
            if (mineOrigin != null) {
                data.set("task.mine-origin-x", mineOrigin.getX());
                data.set("task.mine-origin-y", mineOrigin.getY());
                data.set("task.mine-origin-z", mineOrigin.getZ());
            }
            data.set("task.mine-direction-x", stripX);
            data.set("task.mine-direction-z", stripZ);
            data.set("task.mine-phase", minePhase.name());
            data.set("task.mine-main-progress", mineMainProgress);
            data.set("task.mine-branch-progress", mineBranchProgress);
            data.set("task.mine-branch-left", mineBranchLeft);
            if (mineBranchJunction != null) {
                data.set("task.mine-junction-x", mineBranchJunction.getX());
                data.set("task.mine-junction-y", mineBranchJunction.getY());
                data.set("task.mine-junction-z", mineBranchJunction.getZ());
            }
            data.set("task.mine-return-trail", mineReturnTrail.stream()
                    .map(point -> point.getX() + "," + point.getY() + "," + point.getZ()).toList());
        }

        if (mode == Mode.HUNT) {
            if (huntType != null) {
                data.set("task.hunt-type", huntType.name());
            }
            data.set("task.hunt-remaining", huntRemaining);
            data.set("task.resume-survive-after-hunt", resumeSurviveAfterHunt);
        }

        data.set("inventory-stacks", inventory.stream().map(ItemStack::clone).toList());
        data.set("equipment.helmet", copyOrNull(equippedHelmet));
        data.set("equipment.chestplate", copyOrNull(equippedChestplate));
        data.set("equipment.leggings", copyOrNull(equippedLeggings));
        data.set("equipment.boots", copyOrNull(equippedBoots));
        if (!hungerGamesSavedInventory.isEmpty() || mode == Mode.HUNGER_GAMES) {
            data.set("hunger-games.saved-inventory", hungerGamesSavedInventory.stream().map(ItemStack::clone).toList());
            data.set("hunger-games.saved-equipment.helmet", copyOrNull(hungerGamesSavedHelmet));
            data.set("hunger-games.saved-equipment.chestplate", copyOrNull(hungerGamesSavedChestplate));
            data.set("hunger-games.saved-equipment.leggings", copyOrNull(hungerGamesSavedLeggings));
            data.set("hunger-games.saved-equipment.boots", copyOrNull(hungerGamesSavedBoots));
            if (hungerGamesReturnLocation != null && hungerGamesReturnLocation.getWorld() != null) {
                data.set("hunger-games.return-world", hungerGamesReturnLocation.getWorld().getName());
                data.set("hunger-games.return-location", serializeLocation(hungerGamesReturnLocation));
            }
        }
        data.set("statistics.hostile-kills", hostileKills);
        data.set("statistics.animal-kills", animalKills);
        data.set("statistics.blocks-harvested", blocksHarvested);
        data.set("statistics.blocks-placed", blocksPlacedLifetime);
        data.set("statistics.deaths", deaths);
        data.set("mind.goal", longTermGoal.name());
        data.set("mind.stage", goalStage.name());
        data.set("mind.state", goalState.name());
        data.set("mind.detail", goalDetail);
        data.set("mind.reason", lastPlanReason);
        data.set("mind.fatigue", fatigue);
        data.set("mind.personality",
                "curiosity=" + curiosity + ", caution=" + caution + ", sociability=" + sociability);
        data.set("mind.tasks", taskStack.stream()
                .map(task -> task.kind().name() + "|" + task.target() + "|" + task.requiredAmount()
                        + "|" + task.label().replace('|', '/'))
                .toList());
        data.set("mind.place-data", worldMemory.entrySet().stream().map(entry -> {
            Location place = entry.getValue().location();
            Map<String, Object> saved = new LinkedHashMap<>();
            saved.put("kind", entry.getKey());
            saved.put("world", place.getWorld().getName());
            saved.put("x", place.getX());
            saved.put("y", place.getY());
            saved.put("z", place.getZ());
            saved.put("confidence", entry.getValue().confidence());
            saved.put("note", entry.getValue().note());
            return saved;
        }).toList());
        data.set("memory", new ArrayList<>(memory));

        // Write to a temporary file first, then move it over the real data file.
        File temporary = new File(dataFile.getParentFile(), dataFile.getName() + ".tmp");
        try {
            data.save(temporary);
            try {
                Files.move(temporary.toPath(), dataFile.toPath(), StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (AtomicMoveNotSupportedException ignored) {
                Files.move(temporary.toPath(), dataFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            mindDirty = false;
            nextMindSaveTick = Bukkit.getCurrentTick() + 600;
        } catch (IOException exception) {
            plugin.getLogger().warning("Could not safely save " + name() + "'s data: " + exception.getMessage());
            if (temporary.exists() && !temporary.delete()) {
                temporary.deleteOnExit();
            }
        }
    }
}
