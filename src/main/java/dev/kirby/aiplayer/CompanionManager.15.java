package dev.kirby.aiplayer;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.TileState;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;

public final class CompanionManager implements Listener {

    public enum Mode {
        FOLLOW, STAY, NAVIGATE, GUARD, EXPLORE, GATHER, SCAVENGE, CRAFT, SMELT, LIGHT_AREA, FARM, UTILITY, BUILD, ROAD, STRIP_MINE, SURVIVE, HUSBANDRY, HUNT, RAID, HUNGER_GAMES
    }

    private final AIPlayerPlugin plugin;
    private Zombie bot;
    private Mode mode = Mode.FOLLOW;
    private Material gatherTarget;
    private String gatherLabel = "";
    private Block gatherBlock;
    private int gatherRemaining;
    private ToolPlanStage toolPlanStage = ToolPlanStage.NONE;

    private final Deque<BuildStep> buildQueue = new ArrayDeque<>();
    private final Deque<SitePrepStep> sitePreparationQueue = new ArrayDeque<>();
    private Material buildMaterial;
    private String buildDesign = "";
    private int buildPlaced, buildLength, buildBaseY, buildResupplyEmptyScans;
    private Location activeBuildShelter;
    private java.util.UUID activeResidenceId;
    private final java.util.Map<String, Location> buildWorkPositions = new java.util.HashMap<>();

    private long nextActionTick, nextScavengeScanTick, nextGatherScanTick;
    private boolean gatherContinuous, resumeBuildAfterGather;
    private Material utilityMaterial; private Location utilityAnchor; private String utilityLabel = "";
    private boolean resumeSurviveAfterGather;
    private Location civilizationCenter;
    private long lastUsefulActivityTick = Bukkit.getCurrentTick();
    private int blocksPlacedLifetime;

    private enum ToolPlanStage {
        NONE, GATHER_WOOD, GATHER_STONE, GATHER_IRON, GATHER_FURNACE_STONE, GATHER_FUEL, SMELT_IRON, GATHER_DIAMOND
    }

    private enum PrepAction {
        CLEAR, FILL
    }

    private record BuildStep(Block block, int attempts) {
    }

    private record SitePrepStep(Block block, PrepAction action, int attempts) {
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
        org.bukkit.event.entity.EntityChangeBlockEvent event = new org.bukkit.event.entity.EntityChangeBlockEvent(bot, target, material.createBlockData());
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
            setMode(Mode.FOLLOW); speak("I couldn't find any nearby " + gatherLabel + ".");
            return;
        }
        Location targetCenter = target.getLocation().add(.5, .5, .5);
        double distance = bot.getLocation().distanceSquared(targetCenter);
        if (distance > 8 || !canSeeWorkBlock(target)) {
            Location workSpot = blockWorkSpot(target);
            if (workSpot == null) { gatherBlock = null; return; }
            smartMoveTo(workSpot, 1.05);
            return;
        }
        if (Bukkit.getCurrentTick() < nextActionTick) return;
        nextActionTick = Bukkit.getCurrentTick() + 16; breakBlock(target);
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
        Location target = gatherBlock.getLocation().add(.5, .5, .5);
        if (bot.getLocation().distanceSquared(target) > 8 || !canSeeWorkBlock(gatherBlock)) {
            Location workSpot = blockWorkSpot(gatherBlock);
            if (workSpot == null) { gatherBlock = null; return; }
            smartMoveTo(workSpot, 1.05);
            return;
        }
        if (Bukkit.getCurrentTick() < nextActionTick) return;
        nextActionTick = Bukkit.getCurrentTick() + 16; breakBlock(gatherBlock);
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
            if (distance <= 100 && canSeeWorkBlock(block)) { if (score < visibleBestScore) { visibleBestScore = score; visibleBest = block; } continue; }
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
            java.util.UUID resident = activeResidenceId;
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
            org.bukkit.event.entity.EntityChangeBlockEvent event =
                    new org.bukkit.event.entity.EntityChangeBlockEvent(bot, block, Material.AIR.createBlockData());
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
        org.bukkit.event.entity.EntityChangeBlockEvent event =
                new org.bukkit.event.entity.EntityChangeBlockEvent(bot, block, buildMaterial.createBlockData());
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

}
