package dev.kirby.aiplayer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Axis;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.StructureType;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.TileState;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Orientable;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

public final class CompanionManager implements Listener {
    private final AIPlayerPlugin plugin;
    private Zombie bot;
    private Mode mode = Mode.FOLLOW;
    private ItemStack equippedHelmet;
    private ItemStack equippedChestplate;
    private ItemStack equippedLeggings;
    private ItemStack equippedBoots;
    private boolean resumeSurviveAfterGather;
    private boolean resumeSurviveAfterHunt;

    private EntityType hostilePreference;
    private int blocksPlacedLifetime;
    private GoalStage goalStage = GoalStage.NONE;
    private GoalState goalState = GoalState.INACTIVE;
    private String lastPlanReason = "No long-term plan is active.";

    private final Deque<PlannedTask> taskStack = new ArrayDeque<>();

    private final Map<String, RememberedPlace> worldMemory = new LinkedHashMap<>();

    private long nextPlannerTick;
    private int failedPlanChecks;
    private final int curiosity;

    private final int caution;

    private boolean mindDirty;

    public enum Mode {

        FOLLOW, STAY, NAVIGATE, GUARD, EXPLORE, GATHER, SCAVENGE, CRAFT, SMELT, LIGHT_AREA, FARM, UTILITY,
        BUILD, ROAD, STRIP_MINE, SURVIVE, HUSBANDRY, HUNT, RAID, HUNGER_GAMES,
    }

    private enum GoalState { INACTIVE, ACTIVE, PAUSED, BLOCKED, COMPLETE }

    private enum GoalStage { NONE, ASSESS, FOUNDATIONS, STONE_TOOLS, IRON_PICKAXE, DIAMONDS, DIAMOND_PICKAXE,
        OBSIDIAN, NETHER_PORTAL, BLAZE_RODS, ENDER_PEARLS, EYES_OF_ENDER, END_PREPARATION, STRONGHOLD,
        END_CRYSTALS, DRAGON, COMPLETE }
    private enum TaskKind { RESOURCE, MINE, HOSTILE, ANIMAL_HUNT }

    private record PlannedTask(TaskKind kind, String target, int requiredAmount, String label, int attempts) {}

    private record RememberedPlace(Location location, int confidence, long lastSeenTick, String note) {}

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

    private boolean plannerTaskRunning(PlannedTask task) {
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

}
