package dev.kirby.aiplayer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.stream.Collectors;
import org.bukkit.Bukkit;
import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.block.Block;
import org.bukkit.block.data.Ageable;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.Tameable;
import org.bukkit.entity.Zombie;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public final class CompanionManager implements Listener {
    private final AIPlayerPlugin plugin;
    private final List<ItemStack> inventory = new ArrayList<>();
    private final Random random = new Random();

    private Zombie bot;
    private Mode mode = Mode.FOLLOW;
    private long nextActionTick;
    private long nextIndependentActionTick;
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
    private String lastIndependentChoice = "";
    private GoalState goalState = GoalState.INACTIVE;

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
        RAID,
        HUNGER_GAMES
    }

    private enum GoalState {
        INACTIVE,
        ACTIVE,
        PAUSED,
        BLOCKED,
        COMPLETE
    }

    private Location blockWorkSpot(Block target) {
        Location best = null;
        double bestScore = Double.MAX_VALUE;

        for (int yOffset = -3; yOffset <= 2; yOffset++) {
            for (int[] side : List.of(
                    new int[] {1, 0}, new int[] {-1, 0}, new int[] {0, 1}, new int[] {0, -1},
                    new int[] {1, 1}, new int[] {1, -1}, new int[] {-1, 1}, new int[] {-1, -1}
            )) {
                int x = target.getX() + side[0];
                int y = target.getY() + yOffset;
                int z = target.getZ() + side[1];
                if (!safeStandingBlock(target.getWorld(), x, y, z)) {
                    continue;
                }

                Location spot = new Location(target.getWorld(), x + 0.5, y, z + 0.5);
                double score = spot.distanceSquared(bot.getLocation()) + Math.abs(yOffset) * 2.0;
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
}
