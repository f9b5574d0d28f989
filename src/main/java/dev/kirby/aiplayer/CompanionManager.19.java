package dev.kirby.aiplayer;
import java.util.Comparator;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;
import org.bukkit.Bukkit;
import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Enemy;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mannequin;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public final class CompanionManager implements Listener {
    public enum Mode { FOLLOW, STAY, NAVIGATE, GUARD, EXPLORE, GATHER, SCAVENGE, CRAFT, SMELT, LIGHT_AREA, FARM, UTILITY, BUILD, ROAD, STRIP_MINE, SURVIVE, HUSBANDRY, HUNT, RAID, HUNGER_GAMES }

    private final AIPlayerPlugin plugin;
    private final Random random = new Random();
    private Zombie bot;
    private Mannequin mannequin;
    private Mode mode = Mode.FOLLOW;
    private Block gatherBlock;
    private int gatherRemaining;
    private Location deferredResourceTarget;
    private Material deferredResourceMaterial;
    private int deferredRequiredPickaxeTier;
    private boolean deferredResourceFromMine;
    private ToolPlanStage toolPlanStage = ToolPlanStage.NONE;
    private long nextToolPlanTick;
    private long nextActionTick;
    private long nextRangedAttackTick;
    private ItemStack heldItemSnapshot;
    private boolean equipmentDirty = true;
    private boolean gatherContinuous;
    private Block mineOreTarget;
    private EntityType hostilePreference;
    private UUID rememberedHostileId;
    private Location nightShelter;
    private long combatRetreatUntilTick;

    private enum ToolPlanStage {
        NONE, GATHER_WOOD, GATHER_STONE, GATHER_IRON, GATHER_FURNACE_STONE, GATHER_FUEL, SMELT_IRON, GATHER_DIAMOND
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
        String destination = pretty(material);
        if (requiredTier == 4) {
            return "I found " + destination + ". I'm marking this spot, securing an iron pickaxe if needed, mining three diamonds, crafting a diamond pickaxe, then returning here.";
        }
        if (requiredTier == 3) {
            return "I found " + destination + ". I'm marking this spot, getting a stone pickaxe if needed, collecting enough iron, building a furnace, finding fuel, smelting the iron, crafting an iron pickaxe, then returning for it.";
        }
        if (requiredTier == 2) {
            return "I found " + destination + ". I'm marking it, obtaining wood and cobblestone for a stone pickaxe, then coming straight back.";
        }
        return "I found " + destination + ". I'm marking it, gathering enough wood to make a pickaxe, then returning to harvest it.";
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

}
