package dev.kirby.aiplayer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.TileState;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Door;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;

public final class CompanionManager implements Listener {
    private final AIPlayerPlugin plugin;
    private final List<ItemStack> inventory = new ArrayList<>();
    private final Random random = new Random();
    private Zombie bot;

    private Material gatherTarget;
    private boolean gatherAnyWood;
    private Block gatherBlock;
    private int gatherRemaining;
    private final Deque<BuildStep> buildQueue = new ArrayDeque<>();
    private final List<DoorPlan> plannedBuildDoors = new ArrayList<>();
    private Material buildMaterial;
    private int buildPlaced;
    private int buildAccessSteps;
    private final Map<String, Location> buildWorkPositions = new HashMap<>();
    private final List<Location> buildAccessLandings = new ArrayList<>();

    private enum ArmorSlot { HELMET, CHESTPLATE, LEGGINGS, BOOTS }

    private record BuildStep(Block block, int attempts) {}

    private record DoorPlan(Block lower, BlockFace facing, Door.Hinge hinge) {}

    private long lastUsefulActivityTick = Bukkit.getCurrentTick();
    private int blocksHarvested;
    private int blocksPlacedLifetime;

    private void queueFloor(int baseX, int y, int baseZ, int rightX, int rightZ, int forwardX, int forwardZ, int half, int length) {
        for (int side = -half; side <= half; side++) {
            for (int forward = 0; forward < length; forward++) queueLocal(baseX, y, baseZ, rightX, rightZ, forwardX, forwardZ, side, -1, forward);
        }
    }

    private void planBlueprintDoors(String design, int baseX, int baseY, int baseZ, int rightX, int rightZ, int forwardX, int forwardZ) {
        if (!shelterDesign(design)) return;
        BlockFace facing = vectorFace(-forwardX, -forwardZ);
        boolean doubleDoor = List.of("barn", "warehouse", "forge", "town_hall", "castle", "gatehouse").contains(design);
        if (doubleDoor) {
            plannedBuildDoors.add(new DoorPlan(localBlock(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, -1, 0), facing, Door.Hinge.LEFT));
            plannedBuildDoors.add(new DoorPlan(localBlock(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, 0, 0), facing, Door.Hinge.RIGHT));
        } else {
            plannedBuildDoors.add(new DoorPlan(localBlock(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, 0, 0), facing, Door.Hinge.LEFT));
        }
    }

    private BlockFace vectorFace(int x, int z) {
        if (Math.abs(x) > Math.abs(z)) return x >= 0 ? BlockFace.EAST : BlockFace.WEST;
        return z >= 0 ? BlockFace.SOUTH : BlockFace.NORTH;
    }

    private Material buildDoorMaterial() {
        if (buildMaterial == null) return Material.OAK_DOOR;
        String wood = buildMaterial.name().replace("_PLANKS", "").replace("_LOG", "").replace("_WOOD", "").replace("_STEM", "").replace("_HYPHAE", "");
        Material matching = Material.matchMaterial(wood + "_DOOR");
        return matching != null && matching.name().endsWith("_DOOR") ? matching : Material.OAK_DOOR;
    }

    private int installPlannedBuildDoors() {
        if (plannedBuildDoors.isEmpty() || !plugin.getConfig().getBoolean("actions.allow-block-placing", true)) return 0;
        Material material = buildDoorMaterial();
        int installed = 0;
        for (DoorPlan plan : plannedBuildDoors) {
            Block bottom = plan.lower(); Block top = bottom.getRelative(BlockFace.UP);
            if (bottom.getWorld() != bot.getWorld() || !bottom.isPassable() || !top.isPassable() || !bottom.getRelative(BlockFace.DOWN).getType().isSolid()) continue;
            Door lower = (Door) material.createBlockData(); lower.setHalf(Bisected.Half.BOTTOM); lower.setFacing(plan.facing()); lower.setHinge(plan.hinge()); lower.setOpen(false);
            Door upper = (Door) lower.clone(); upper.setHalf(Bisected.Half.TOP);
            EntityChangeBlockEvent lowerEvent = new EntityChangeBlockEvent(bot, bottom, lower);
            EntityChangeBlockEvent upperEvent = new EntityChangeBlockEvent(bot, top, upper);
            Bukkit.getPluginManager().callEvent(lowerEvent); Bukkit.getPluginManager().callEvent(upperEvent);
            if (lowerEvent.isCancelled() || upperEvent.isCancelled()) continue;
            bottom.setBlockData(lower, false); top.setBlockData(upper, true); installed++; blocksPlacedLifetime += 2;
            bot.getWorld().playSound(bottom.getLocation(), Sound.BLOCK_WOOD_PLACE, 0.7F, 1.0F);
        }
        plannedBuildDoors.clear(); return installed;
    }

    private void queueBuildingShell(int baseX, int y, int baseZ, int rightX, int rightZ, int forwardX, int forwardZ, int half, int length, int height, int doorWidth, boolean windows) {
        for (int level = 0; level < height; level++) {
            for (int side = -half; side <= half; side++) {
                for (int forward = 0; forward < length; forward++) {
                    if (side != -half && side != half && forward != 0 && forward != length - 1) continue;
                    if (forward == 0 && Math.abs(side) <= doorWidth / 2 && level < Math.min(3, height)) continue;
                    if (windows && level == 2 && ((Math.abs(side) == half && forward > 1 && forward < length - 2 && forward % 3 == 0)
                            || ((forward == 0 || forward == length - 1) && Math.abs(side) > 1 && Math.abs(side) % 3 == 0))) continue;
                    queueLocal(baseX, y, baseZ, rightX, rightZ, forwardX, forwardZ, side, level, forward);
                }
            }
        }
    }

    private void queueGableRoof(int baseX, int y, int baseZ, int rightX, int rightZ, int forwardX, int forwardZ, int half, int length, int wallHeight) {
        for (int side = -half - 1; side <= half + 1; side++) {
            int levelHeight = wallHeight + Math.max(0, (half + 1) - Math.abs(side));
            for (int forward = -1; forward <= length; forward++) queueLocal(baseX, y, baseZ, rightX, rightZ, forwardX, forwardZ, side, levelHeight, forward);
        }
    }

    private void queueBuildAccessStairs(int baseX, int y, int baseZ, int rightX, int rightZ, int forwardX, int forwardZ, int half, int length, int height) {
        int middleForward = Math.max(1, length / 2);
        queueAccessRun(baseX, y, baseZ, rightX, rightZ, forwardX, forwardZ, -1, -height, 0, 1, 1, 0, height);
        queueAccessRun(baseX, y, baseZ, rightX, rightZ, forwardX, forwardZ, -1, length + height - 1, 0, -1, 1, 0, height);
        queueAccessRun(baseX, y, baseZ, rightX, rightZ, forwardX, forwardZ, -half - height, middleForward, 1, 0, 0, 1, height);
        queueAccessRun(baseX, y, baseZ, rightX, rightZ, forwardX, forwardZ, half + height, middleForward, -1, 0, 0, 1, height);
    }

    private void queueAccessRun(int baseX, int baseY, int baseZ, int rightX, int rightZ, int forwardX, int forwardZ, int side, int forward, int sideStep, int forwardStep, int sideWidth, int forwardWidth, int height) {
        for (int level = 0; level < height; level++) {
            int runSide = side + sideStep * level;
            int runForward = forward + forwardStep * level;
            Location target = localLocation(baseX, baseY + level, baseZ, rightX, rightZ, forwardX, forwardZ, runSide - sideStep, runForward - forwardStep);
            for (int width = 0; width < 2; width++) {
                Block block = localBlock(baseX, baseY + level, baseZ, rightX, rightZ, forwardX, forwardZ,
                        runSide + sideWidth * width, runForward + forwardWidth * width);
                buildQueue.addLast(new BuildStep(block, 0));
                buildWorkPositions.put(buildBlockKey(block), target);
                buildAccessSteps++;
                if (level == height - 1) buildAccessLandings.add(block.getLocation().add(0.5, 1.0, 0.5));
            }
        }
    }

    private Block localBlock(int baseX, int y, int baseZ, int rightX, int rightZ, int forwardX, int forwardZ, int side, int forward) {
        int x = baseX + rightX * side + forwardX * forward;
        int z = baseZ + rightZ * side + forwardZ * forward;
        return bot.getWorld().getBlockAt(x, y, z);
    }

    private Location localLocation(int baseX, int y, int baseZ, int rightX, int rightZ, int forwardX, int forwardZ, int side, int forward) {
        return localBlock(baseX, y, baseZ, rightX, rightZ, forwardX, forwardZ, side, forward).getLocation().add(0.5, 0.0, 0.5);
    }

    private String buildBlockKey(Block block) {
        return block.getX() + ":" + block.getY() + ":" + block.getZ();
    }

    private Location nearestBuildLanding(Location target) {
        return buildAccessLandings.stream().filter(landing -> landing.getWorld() == target.getWorld())
                .min(Comparator.comparingDouble(landing -> landing.distanceSquared(target))).orElse(null);
    }

    private void queueLocal(int baseX, int y, int baseZ, int rightX, int rightZ, int forwardX, int forwardZ, int side, int height, int forward) {
        int x = baseX + rightX * side + forwardX * forward; int z = baseZ + rightZ * side + forwardZ * forward;
        int maximum = Math.max(64, plugin.getConfig().getInt("actions.maximum-build-blocks", 768));
        if (buildQueue.size() < maximum + buildAccessSteps) buildQueue.addLast(new BuildStep(bot.getWorld().getBlockAt(x, y + height, z), 0));
    }

    private boolean placeBuildBlock(Block block, Player owner) {
        if (buildMaterial == null) return true;
        if (block.getType() == buildMaterial) return true;
        if (block.getState() instanceof TileState) return true;
        Location blockCenter = block.getLocation().add(0.5, 0.5, 0.5);
        boolean occupied = block.getWorld().getNearbyEntities(blockCenter, 0.46D, 0.90D, 0.46D)
                .stream().anyMatch(LivingEntity.class::isInstance);
        if (occupied) return false;
        if (!block.isPassable()) {
            if (!plugin.getConfig().getBoolean("actions.allow-build-site-clearing", true)
                    || !naturalBuildObstruction(block.getType())) return true;
            EntityChangeBlockEvent clear = new EntityChangeBlockEvent(bot, block, Material.AIR.createBlockData());
            Bukkit.getPluginManager().callEvent(clear);
            if (clear.isCancelled()) return false;
            ItemStack clearingTool = new ItemStack(toolFor(block.getType()));
            for (ItemStack drop : block.getDrops(clearingTool, bot)) addStack(drop);
            block.setType(Material.AIR, true);
            swingMainHand();
        }
        EntityChangeBlockEvent event = new EntityChangeBlockEvent(bot, block, buildMaterial.createBlockData());
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) return false;
        block.setType(buildMaterial, true); remove(buildMaterial, 1); buildPlaced++; blocksPlacedLifetime++;
        lastUsefulActivityTick = Bukkit.getCurrentTick(); swingMainHand();
        bot.getWorld().playSound(block.getLocation(), block.getBlockData().getSoundGroup().getPlaceSound(), 0.45F, 1.1F); return true;
    }

    private boolean naturalBuildObstruction(Material material) {
        String name = material.name();
        if (name.endsWith("_LOG") || name.endsWith("_WOOD") || name.endsWith("_LEAVES")) return true;
        return List.of(Material.GRASS_BLOCK, Material.DIRT, Material.COARSE_DIRT, Material.ROOTED_DIRT,
                Material.PODZOL, Material.MYCELIUM, Material.MUD, Material.STONE, Material.DEEPSLATE,
                Material.ANDESITE, Material.DIORITE, Material.GRANITE, Material.TUFF, Material.CALCITE,
                Material.SAND, Material.RED_SAND, Material.GRAVEL, Material.CLAY, Material.SNOW_BLOCK,
                Material.NETHERRACK, Material.END_STONE, Material.BLACKSTONE, Material.BASALT).contains(material);
    }
    private Block nearestGatherBlock(int radius, Player owner) {
        Block visibleResource = null;
        double visibleDistance = Double.MAX_VALUE;
        Block fallbackResource = null;
        double fallbackDistance = Double.MAX_VALUE;
        int verticalRadius = Math.min(8, radius);
        double roamRadius = Math.max(radius, plugin.getConfig().getDouble("companion.maximum-roam-distance", 72.0D));
        int span = radius * 2 + 1;
        int verticalSpan = verticalRadius * 2 + 1;
        long possibleBlocks = (long) span * span * verticalSpan;
        int configuredBudget = plugin.getConfig().getInt("actions.resource-scan-budget", 18000);
        int scanBudget = (int) Math.max(2000L, Math.min((int) Math.min(Integer.MAX_VALUE, possibleBlocks), configuredBudget));
        Location anchor = workAnchor(owner);
        for (Block block : resourceSearchBlocks(radius, verticalRadius, scanBudget)) {
            if (!matchesGatherTarget(block.getType()) || !adjacentToMineAir(block)) continue;
            if (block.getLocation().distanceSquared(anchor) > roamRadius * roamRadius
                    && bot.getLocation().distanceSquared(anchor) <= roamRadius * roamRadius) continue;
            double distance = block.getLocation().distanceSquared(bot.getLocation());
            // Nearby blocks in sight take priority over ones that first need a work spot.
            if (distance <= 100.0D && canSeeWorkBlock(block)) {
                if (distance < visibleDistance) {
                    visibleDistance = distance;
                    visibleResource = block;
                }
            } else if (blockWorkSpot(block) != null && distance < fallbackDistance) {
                fallbackDistance = distance;
                fallbackResource = block;
            }
        }
        return visibleResource == null ? fallbackResource : visibleResource;
    }
    /**
     * Collects candidate blocks: loaded blocks within the guaranteed nearby radius first, then a
     * strided sample of the rest of the search volume, up to the scan budget.
     */
    private List<Block> resourceSearchBlocks(int radius, int verticalRadius, int scanBudget) {
        Block rootBlock = bot.getLocation().getBlock();
        World world = bot.getWorld(); int span = radius * 2 + 1; int verticalSpan = verticalRadius * 2 + 1;
        long possible = (long) span * span * verticalSpan;
        int limit = Math.max(1, (int) Math.min(scanBudget, Math.min(Integer.MAX_VALUE, possible)));
        List<Block> result = new ArrayList<>(limit);
        int nearRadius = Math.max(3, Math.min(radius, plugin.getConfig().getInt("actions.resource-guaranteed-nearby-radius", 8)));
        int nearVertical = Math.min(verticalRadius, nearRadius);
        for (int ring = 0; ring <= nearRadius && result.size() < limit; ring++) {
            for (int x = -ring; x <= ring && result.size() < limit; x++) {
                for (int z = -ring; z <= ring && result.size() < limit; z++) {
                    if (ring > 0 && Math.abs(x) != ring && Math.abs(z) != ring) continue;
                    for (int y = -nearVertical; y <= nearVertical && result.size() < limit; y++) {
                        if (x * x + y * y + z * z > nearRadius * nearRadius) continue;
                        int blockX = rootBlock.getX() + x; int blockZ = rootBlock.getZ() + z;
                        if (world.isChunkLoaded(blockX >> 4, blockZ >> 4)) result.add(world.getBlockAt(blockX, rootBlock.getY() + y, blockZ));
                    }
                }
            }
        }
        if (result.size() >= limit || possible <= 1L) {
            plugin.performanceStats.candidates(result.size());
            return result;
        }
        // Walk the volume from a random start with a stride coprime to its size, so no index repeats.
        long stride = Math.max(1L, possible / Math.max(1, limit - result.size()));
        while (greatestCommonDivisor(stride, possible) != 1L) stride++;
        long start = Math.floorMod(random.nextLong(), possible);
        int inspected = 0;
        int maximumInspections = (int) Math.min(Integer.MAX_VALUE, Math.max(limit * 3, limit));
        while (result.size() < limit && inspected < maximumInspections) {
            long index = Math.floorMod(start + stride * inspected++, possible);
            int x = (int) (index / (span * verticalSpan)) - radius;
            int remainder = (int) (index % (span * verticalSpan));
            int z = remainder / verticalSpan - radius; int y = remainder % verticalSpan - verticalRadius;
            int distanceSquared = x * x + y * y + z * z;
            if (distanceSquared > radius * radius || distanceSquared <= nearRadius * nearRadius) continue;
            int blockX = rootBlock.getX() + x; int blockZ = rootBlock.getZ() + z;
            if (world.isChunkLoaded(blockX >> 4, blockZ >> 4)) result.add(world.getBlockAt(blockX, rootBlock.getY() + y, blockZ));
        }
        plugin.performanceStats.candidates(result.size());
        return result;
    }

    private long greatestCommonDivisor(long first, long second) {
        first = Math.abs(first); second = Math.abs(second);
        while (second != 0L) { long next = first % second; first = second; second = next; }
        return first;
    }
    private boolean matchesGatherTarget(Material material) {
        return gatherAnyWood ? isWoodSource(material) : material == gatherTarget;
    }
    private boolean isWoodSource(Material material) {
        String name = material.name();
        return name.endsWith("_LOG") || name.endsWith("_WOOD") || name.endsWith("_STEM") || name.endsWith("_HYPHAE");
    }
    private void breakBlock(Block block) {
        if (!plugin.getConfig().getBoolean("actions.allow-block-breaking", true)) return;
        if (block.getState() instanceof TileState) return;
        if (!ensureWorkTool(block.getType(), false)) return;
        EntityChangeBlockEvent event = new EntityChangeBlockEvent(bot, block, Material.AIR.createBlockData());
        Bukkit.getPluginManager().callEvent(event); if (event.isCancelled()) return;
        BlockData original = block.getBlockData().clone();
        Material tool = toolFor(block.getType());
        ItemStack ownedTool = ownedStack(tool);
        // Drops are computed against the owned tool when the companion has one.
        Collection<ItemStack> drops = block.getDrops(ownedTool == null ? new ItemStack(tool) : ownedTool.clone(), bot);
        block.setType(Material.AIR, true); blocksHarvested++; damageOwnedItem(tool, 1);
        for (ItemStack drop : drops) add(drop.getType(), drop.getAmount());
        gatherRemaining--; gatherBlock = null; lastUsefulActivityTick = Bukkit.getCurrentTick(); swingMainHand();
        bot.getWorld().spawnParticle(Particle.BLOCK, block.getLocation().add(0.5D, 0.5D, 0.5D), 14, 0.30D, 0.30D, 0.30D, original);
        bot.getWorld().playSound(block.getLocation(), original.getSoundGroup().getBreakSound(), 0.7F, 1.0F);
        if (blocksHarvested % 16 == 0) save();
    }

    private ItemStack ownedStack(Material material) {
        return inventory.stream().filter(item -> item.getType() == material)
                .max(Comparator.comparingInt(this::toolScore)).orElse(null);
    }

    private void damageOwnedItem(Material material, int amount) {
        if (material == null || material.isAir() || material.getMaxDurability() <= 0) return;
        ItemStack item = ownedStack(material);
        if (!(item != null && item.getItemMeta() instanceof Damageable damageable)) return;
        damageable.setDamage(damageable.getDamage() + Math.max(1, amount));
        if (damageable.getDamage() >= material.getMaxDurability()) {
            inventory.remove(item);
            bot.getWorld().playSound(bot.getLocation(), Sound.ENTITY_ITEM_BREAK, 0.7F, 1.0F);
            speakAction("My " + pretty(material) + " broke. I'll replace it before attempting work that requires it.");
        } else item.setItemMeta(damageable);
    }

    private ItemStack damageArmorPiece(ItemStack item, int amount) {
        if (item == null || item.getType().getMaxDurability() <= 0 || !(item.getItemMeta() instanceof Damageable damageable)) return item;
        damageable.setDamage(damageable.getDamage() + Math.max(1, amount));
        if (damageable.getDamage() >= item.getType().getMaxDurability()) {
            bot.getWorld().playSound(bot.getLocation(), Sound.ENTITY_ITEM_BREAK, 0.55F, 0.9F);
            return null;
        }
        item.setItemMeta(damageable);
        return item;
    }

    private void damageEquippedArmor(int amount) {
        ArmorSlot slot = ArmorSlot.values()[random.nextInt(ArmorSlot.values().length)];
        setEquippedArmor(slot, damageArmorPiece(equippedArmor(slot), amount));
        syncEquippedArmor();
    }

}
