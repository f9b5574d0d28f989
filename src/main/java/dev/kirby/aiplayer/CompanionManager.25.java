package dev.kirby.aiplayer;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.EntityType;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;

public final class CompanionManager implements Listener {

    public enum Mode {
        FOLLOW, STAY, NAVIGATE, GUARD, EXPLORE, GATHER, SCAVENGE, CRAFT, SMELT, LIGHT_AREA, FARM, UTILITY,
        BUILD, ROAD, STRIP_MINE, SURVIVE, HUSBANDRY, HUNT, RAID, HUNGER_GAMES
    }

    private enum LongTermGoal { NONE, SURVIVE, PREPARE_GEAR, PREPARE_MINING, BEAT_GAME }
    private enum GoalState { INACTIVE, ACTIVE, PAUSED, BLOCKED, COMPLETE }
    private enum GoalStage { NONE, ASSESS, FOUNDATIONS, STONE_TOOLS, IRON_PICKAXE, DIAMONDS, DIAMOND_PICKAXE, OBSIDIAN, NETHER_PORTAL, BLAZE_RODS, ENDER_PEARLS, EYES_OF_ENDER, END_PREPARATION, STRONGHOLD, END_CRYSTALS, DRAGON, COMPLETE }
    private enum TaskKind { RESOURCE, MINE, HOSTILE, ANIMAL_HUNT }
    private enum MinePhase { DESCEND, MAIN, BRANCH_OUT, BRANCH_RETURN }
    private enum ToolPlanStage { NONE, GATHER_WOOD, GATHER_STONE, GATHER_IRON, GATHER_FURNACE_STONE, GATHER_FUEL, SMELT_IRON, GATHER_DIAMOND }

    private record PlannedTask(TaskKind kind, String target, int requiredAmount, String label, int attempts) {}
    private record RememberedPlace(Location location, int confidence, long lastSeenTick, String note) {}

    private final AIPlayerPlugin plugin;
    private final File dataFile;
    private String companionName;
    private final List<ItemStack> inventory = new ArrayList<>();
    private final Deque<String> memory = new ArrayDeque<>();
    private final Deque<Location> mineReturnTrail = new ArrayDeque<>();
    private UUID ownerId;
    private Mode mode = Mode.FOLLOW;
    private Material gatherTarget;
    private boolean gatherAnyWood;
    private String gatherLabel = "";
    private int gatherRemaining;
    private Location deferredResourceTarget;
    private Material deferredResourceMaterial;
    private int deferredRequiredPickaxeTier;
    private boolean deferredResourceFromMine;
    private ToolPlanStage toolPlanStage = ToolPlanStage.NONE;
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
    private ItemStack equippedHelmet;
    private ItemStack equippedChestplate;
    private ItemStack equippedLeggings;
    private ItemStack equippedBoots;
    private EntityType huntType;
    private UUID huntTargetId;
    private int huntRemaining;
    private boolean resumeSurviveAfterGather;
    private boolean resumeSurviveAfterHunt;
    private UUID raidPlayerId;
    private String raidCompanionId = "";
    private String raidTargetName = "";
    private final List<ItemStack> hungerGamesSavedInventory = new ArrayList<>();
    private ItemStack hungerGamesSavedHelmet;
    private ItemStack hungerGamesSavedChestplate;
    private ItemStack hungerGamesSavedLeggings;
    private ItemStack hungerGamesSavedBoots;
    private Location hungerGamesReturnLocation;
    private Location navigationTarget;
    private String navigationLabel = "";
    private int hostileKills;
    private int animalKills;
    private int blocksHarvested;
    private int blocksPlacedLifetime;
    private int deaths;
    private boolean respawnPending;
    private long respawnEligibleTick;
    private LongTermGoal longTermGoal = LongTermGoal.NONE;
    private GoalStage goalStage = GoalStage.NONE;
    private GoalState goalState = GoalState.INACTIVE;
    private String goalDetail = "";
    private String lastPlanReason = "No long-term plan is active.";
    private final Deque<PlannedTask> taskStack = new ArrayDeque<>();
    private final Map<String, RememberedPlace> worldMemory = new LinkedHashMap<>();
    private int fatigue;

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

}
