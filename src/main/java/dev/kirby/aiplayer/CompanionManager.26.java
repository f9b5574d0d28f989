package dev.kirby.aiplayer;

import com.destroystokyo.paper.entity.Pathfinder;

import java.io.File;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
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
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.type.Door;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Mannequin;
import org.bukkit.entity.Zombie;
import org.bukkit.event.Listener;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * Owns one persistent AI companion and all mutable runtime state needed to save
 * or restore it.
 */
public final class CompanionManager implements Listener {
    private final AIPlayerPlugin plugin;
    private final File dataFile;
    private final String id;
    private String companionName;

    private final List<ItemStack> inventory = new ArrayList<>();
    private final Deque<String> memory = new ArrayDeque<>();
    private final Deque<Location> mineReturnTrail = new ArrayDeque<>();
    private Zombie bot;
    private Mannequin mannequin;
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
    private final Deque<BuildStep> buildQueue = new ArrayDeque<>();
    private Material buildMaterial;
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
    private final Deque<Block> roadQueue = new ArrayDeque<>();
    private int hostileKills;
    private int animalKills;
    private int blocksHarvested;
    private int blocksPlacedLifetime;
    private int deaths;
    private boolean respawnPending;
    private LongTermGoal longTermGoal = LongTermGoal.NONE;
    private GoalStage goalStage = GoalStage.NONE;
    private GoalState goalState = GoalState.INACTIVE;
    private String goalDetail = "";
    private String lastPlanReason = "No long-term plan is active.";
    private final Deque<PlannedTask> taskStack = new ArrayDeque<>();
    private final Map<String, RememberedPlace> worldMemory = new LinkedHashMap<>();
    private final int curiosity;
    private final int caution;
    private final int sociability;
    private int fatigue;
    private boolean mindDirty;
    private long nextMindSaveTick;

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
    /** Current work assignment. */
    public enum Mode {
        FOLLOW, STAY, NAVIGATE, GUARD, EXPLORE, GATHER, SCAVENGE, CRAFT,
        SMELT, LIGHT_AREA, FARM, UTILITY, BUILD, ROAD, STRIP_MINE,
        SURVIVE, HUSBANDRY, HUNT, RAID, HUNGER_GAMES
    }

    private enum LongTermGoal {
        NONE, SURVIVE, PREPARE_GEAR, PREPARE_MINING, BEAT_GAME
    }

    private enum GoalState {INACTIVE, ACTIVE, PAUSED, BLOCKED, COMPLETE }

    private enum GoalStage {
        NONE, ASSESS, FOUNDATIONS, STONE_TOOLS, IRON_PICKAXE, DIAMONDS, DIAMOND_PICKAXE,
        OBSIDIAN, NETHER_PORTAL, BLAZE_RODS, ENDER_PEARLS, EYES_OF_ENDER, END_PREPARATION,
        STRONGHOLD, END_CRYSTALS, DRAGON, COMPLETE
    }

    /** Focused action at the top of a dependency stack. */
    private enum TaskKind {
        RESOURCE, MINE, HOSTILE, ANIMAL_HUNT
    }

    private enum MinePhase {
        DESCEND, MAIN, BRANCH_OUT, BRANCH_RETURN
    }

    private enum ToolPlanStage {
        NONE, GATHER_WOOD, GATHER_STONE, GATHER_IRON, GATHER_FURNACE_STONE, GATHER_FUEL, SMELT_IRON, GATHER_DIAMOND
    }

    private enum ArmorSlot {HELMET, CHESTPLATE, LEGGINGS, BOOTS }

    private enum PrepAction {
        CLEAR, FILL
    }

    private enum SocialTopic {SAFETY, CONSTRUCTION, RESOURCES, EQUIPMENT, SETTLEMENT, WELLBEING, DISCOVERY, PLANS, HUMOR }

    private record CraftIngredient(String key, int amount) {
    }

    private record CraftPlan(Material output, int amount, List<CraftIngredient> ingredients) {
    }

    private record SmeltPlan(Material input, Material output) {
    }

    private record RoutePlan(Location waypoint, Pathfinder.PathResult path) {
    }

    private record BuildStep(Block block, int attempts) {
    }

    /** Terrain change requested to turn a placement surface into a foundation. */
    private record SitePrepStep(Block block, PrepAction action, int attempts) {
    }

    private record DoorPlan(Block lower, org.bukkit.block.BlockFace facing, Door.Hinge hinge) {
    }

    /** Dependency-stack entry. */
    private record PlannedTask(TaskKind kind, String target, int requiredAmount, String label, int attempts) {
    }

    private record RememberedPlace(Location location, int confidence, long lastSeenTick, String note) {
    }

    private final class CompanionInventoryHolder implements InventoryHolder {
        private final List<ItemStack> overflow = new ArrayList<>();
        private final String companionId = CompanionManager.this.id;
        private final java.util.UUID viewerId;
        private Inventory view;

        private CompanionInventoryHolder(java.util.UUID viewerId) {
            this.viewerId = viewerId;
        }

        @Override
        public Inventory getInventory() {
            return view;
        }
    }

}
