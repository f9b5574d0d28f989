package dev.kirby.aiplayer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Mannequin;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.event.Listener;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public final class CompanionManager implements Listener {
    private final AIPlayerPlugin plugin;
    private final String id;
    private final List<ItemStack> inventory = new ArrayList<>();
    private Zombie bot;
    private Mannequin mannequin;
    private UUID ownerId;
    private Mode mode = Mode.FOLLOW;
    private String gatherLabel = "";
    private Location deferredResourceTarget;
    private Material buildMaterial;
    private String buildDesign = "";
    private boolean equipmentDirty = true;
    private long nextIndependentActionTick;
    private long nextArmorCheckTick;
    private long nextNaturalLookTick;
    private boolean respawnPending;
    private LongTermGoal longTermGoal = LongTermGoal.NONE;
    private GoalStage goalStage = GoalStage.NONE;
    private GoalState goalState = GoalState.INACTIVE;
    private String goalDetail = "";
    private String lastPlanReason = "No long-term plan is active.";
    private final Deque<PlannedTask> taskStack = new ArrayDeque<>();
    private long nextPlannerTick;
    private int failedPlanChecks;
    private UUID inventoryViewerId;

    public enum Mode {
        FOLLOW,
        STAY,
        NAVIGATE,
        GUARD,
        EXPLORE,
        GATHER,
        SCAVENGE,
        CRAFT,
        SMELT,
        LIGHT_AREA,
        FARM,
        UTILITY,
        BUILD,
        ROAD,
        STRIP_MINE,
        SURVIVE,
        HUSBANDRY,
        HUNT,
        RAID, HUNGER_GAMES
    }

    private enum LongTermGoal {
        NONE,
        SURVIVE,
        PREPARE_GEAR,
        PREPARE_MINING,
        BEAT_GAME
    }

    private enum GoalState {
        INACTIVE,
        ACTIVE,
        PAUSED,
        BLOCKED,
        COMPLETE
    }

    private enum GoalStage {
        NONE,
        ASSESS,
        FOUNDATIONS,
        STONE_TOOLS,
        IRON_PICKAXE,
        DIAMONDS,
        DIAMOND_PICKAXE,
        OBSIDIAN,
        NETHER_PORTAL,
        BLAZE_RODS,
        ENDER_PEARLS,
        EYES_OF_ENDER,
        END_PREPARATION,
        STRONGHOLD,
        END_CRYSTALS,
        DRAGON,
        COMPLETE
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
}
