package dev.kirby.aiplayer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.TileState;
import org.bukkit.entity.Mannequin;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;

/*
 * This file is one section of the CompanionManager class. This section covers
 * build-material resupply and fallback choice, civilization membership handoff,
 * and preparing the ground at a build site. The members below are declared in
 * other sections and are used here:
 *
 *   public Zombie summon(Player owner)
 *   public void dismiss(boolean announce)
 *   public void setMode(Mode newMode)
 *   public void speak(String message)
 *   private int[] buildForward(Player requester)
 *   private boolean naturalBuildObstruction(Material material)
 *   private boolean isWoodSource(Material material)
 *   private void smartMoveTo(Location destination, double speed)
 *   public void remember(String line)
 *   private void add(Material material, int amount)
 *   private int count(Material material)
 *   private void remove(Material material, int amount)
 *   private boolean safeGatherMaterial(Material material)
 *   private boolean safeBuildingMaterial(Material material)
 *   private String pretty(Material material)
 *   private Location workAnchor(Player owner)
 *   public boolean summoned()
 *   public String name()
 *   private Location safeNear(Location input)
 *   private Location findSafeDestination(Location center, int radius)
 *   private boolean safeStandingBlock(World world, int x, int y, int z)
 *   public void save()
 */
public final class CompanionManager implements Listener {
    private final AIPlayerPlugin plugin;
    private final List<ItemStack> inventory = new ArrayList<>();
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
    private Location exploreTarget;

    private final Deque<SitePrepStep> sitePreparationQueue = new ArrayDeque<>();
    private final Set<Material> unavailableBuildMaterials = EnumSet.noneOf(Material.class);
    private Material buildMaterial;
    private int buildWidth;
    private int buildLength;
    private int buildHeight;
    private int buildResupplyEmptyScans;
    private long nextActionTick;
    private long nextGatherScanTick;
    private boolean gatherContinuous;
    private boolean resumeBuildAfterGather;
    private int civilizationMineAttempt;
    private Location civilizationCenter;

    private LongTermGoal longTermGoal = LongTermGoal.NONE;
    private GoalState goalState = GoalState.INACTIVE;
    private String lastPlanReason = "No long-term plan is active.";
    private long nextPlannerTick;

    public enum Mode {
        FOLLOW, STAY, NAVIGATE, GUARD, EXPLORE, GATHER, SCAVENGE, CRAFT, SMELT,
        LIGHT_AREA, FARM, UTILITY, BUILD, ROAD, STRIP_MINE, SURVIVE, HUSBANDRY,
        HUNT, RAID, HUNGER_GAMES
    }

    private enum LongTermGoal { NONE, SURVIVE, PREPARE_GEAR, PREPARE_MINING, BEAT_GAME }
    private enum GoalState { INACTIVE, ACTIVE, PAUSED, BLOCKED, COMPLETE }
    private enum PrepAction { CLEAR, FILL }
    private record SitePrepStep(Block block, PrepAction action, int attempts) {}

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

}
