package dev.kirby.aiplayer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.block.data.Ageable;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mannequin;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Owns all state and behavior for one AI player.
 */
public final class CompanionManager implements Listener {
    public enum Mode {
        FOLLOW, STAY, NAVIGATE, GUARD, EXPLORE, GATHER, SCAVENGE, CRAFT, SMELT, LIGHT_AREA, FARM, UTILITY, BUILD, ROAD,
        STRIP_MINE, SURVIVE, HUSBANDRY, HUNT, RAID, HUNGER_GAMES
    }

    /** High-level survival objective chosen by a player. */
    private enum LongTermGoal {
        NONE, SURVIVE, PREPARE_GEAR, PREPARE_MINING, BEAT_GAME
    }

    /** Player-visible state of an active survival plan. */
    private enum GoalState {
        INACTIVE, ACTIVE, PAUSED, BLOCKED, COMPLETE
    }

    /** Executable survival milestones. */
    private enum GoalStage {
        NONE, ASSESS, FOUNDATIONS, STONE_TOOLS, IRON_PICKAXE, DIAMONDS, DIAMOND_PICKAXE, OBSIDIAN, NETHER_PORTAL,
        BLAZE_RODS, ENDER_PEARLS, EYES_OF_ENDER, END_PREPARATION, STRONGHOLD, END_CRYSTALS, DRAGON, COMPLETE
    }

    private final AIPlayerPlugin plugin;
    private final String id;
    private final List<ItemStack> inventory = new ArrayList<>();

    private Zombie bot;
    private Mannequin mannequin;
    private UUID ownerId;
    private Mode mode = Mode.FOLLOW;

    private Material gatherTarget, buildMaterial;
    private Block gatherBlock;
    private Location exploreTarget;
    private int gatherRemaining;

    private final Deque<BuildStep> buildQueue = new ArrayDeque<>();

    private final Deque<SitePrepStep> sitePreparationQueue = new ArrayDeque<>();

    private final List<DoorPlan> plannedBuildDoors = new ArrayList<>();

    private final Set<Material> unavailableBuildMaterials = EnumSet.noneOf(Material.class);

    private String buildDesign = "";

    private int buildPlaced, buildWidth, buildLength, buildHeight, buildBaseY;
    private int buildAccessSteps;
    private int buildResupplyEmptyScans;
    private Location activeBuildShelter;
    private Location activeBuildRoadAnchor;

    private UUID activeResidenceId;

    private final Map<String, Location> buildWorkPositions = new HashMap<>();

    private final List<Location> buildAccessLandings = new ArrayList<>();
    private long nextActionTick;
    private boolean equipmentDirty = true;
    private boolean resumeBuildAfterGather;

    private int farmRemaining;

    private Block farmTarget;

    private ItemStack equippedHelmet, equippedChestplate, equippedLeggings, equippedBoots;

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

    private Location civilizationCenter;
    private long lastUsefulActivityTick = Bukkit.getCurrentTick();

    private boolean respawnPending;

    private LongTermGoal longTermGoal = LongTermGoal.NONE;
    private GoalStage goalStage = GoalStage.NONE;
    private GoalState goalState = GoalState.INACTIVE;
    private String goalDetail = "";

    private long nextPlannerTick;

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

}
