package dev.kirby.aiplayer;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.event.Listener;

public final class CompanionManager implements Listener {
    private enum LongTermGoal { NONE, SURVIVE, PREPARE_GEAR, PREPARE_MINING, BEAT_GAME }
    private enum GoalState { INACTIVE, ACTIVE, PAUSED, BLOCKED, COMPLETE }
    private enum GoalStage {
        NONE, ASSESS, FOUNDATIONS, STONE_TOOLS, IRON_PICKAXE, DIAMONDS, DIAMOND_PICKAXE,
        OBSIDIAN, NETHER_PORTAL, BLAZE_RODS, ENDER_PEARLS, EYES_OF_ENDER, END_PREPARATION,
        STRONGHOLD, END_CRYSTALS, DRAGON, COMPLETE
    }
    private enum TaskKind { RESOURCE, MINE, HOSTILE, ANIMAL_HUNT }
    private record PlannedTask(TaskKind kind, String target, int requiredAmount, String label, int attempts) {}

    private final AIPlayerPlugin plugin;

    private Zombie bot;


    private Mode mode = Mode.FOLLOW;

    private Location activeBuildShelter;


    private Location mineOrigin;

    private LongTermGoal longTermGoal = LongTermGoal.NONE;

    private GoalStage goalStage = GoalStage.NONE;

    private GoalState goalState = GoalState.INACTIVE;

    private String lastPlanReason = "No long-term plan is active.";




    private final Deque<PlannedTask> taskStack = new ArrayDeque<>();




    private final Map<String, RememberedPlace> worldMemory = new LinkedHashMap<>();

    private long nextPlannerTick;

    private long nextPerceptionTick;

    private long nextCooperationTick;

    private int failedPlanChecks;

    private int fatigue;

    private boolean mindDirty;

    private long nextMindSaveTick;
    public enum Mode { FOLLOW, STAY, NAVIGATE, GUARD, EXPLORE, GATHER, SCAVENGE, CRAFT, SMELT, LIGHT_AREA,
        FARM, UTILITY, BUILD, ROAD, STRIP_MINE, SURVIVE, HUSBANDRY, HUNT, RAID, HUNGER_GAMES }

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
    private record RememberedPlace(Location location, int confidence, long lastSeenTick, String note) {}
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
            } else if (plannerTaskRunning(current)) {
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
}
