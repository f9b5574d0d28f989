package dev.kirby.aiplayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.stream.Stream;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.Block;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mannequin;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.inventory.ItemStack;

public final class CompanionManager implements Listener {
    private final AIPlayerPlugin plugin;
    private final List<ItemStack> inventory = new ArrayList<>();
    private Zombie bot;
    private Mannequin mannequin;
    private Location mineOrigin;
    private Block craftingTable;
    private Material utilityMaterial;
    private Location utilityAnchor;
    private String utilityLabel = "";
    private ItemStack equippedHelmet, equippedChestplate, equippedLeggings, equippedBoots;
    private int blocksPlacedLifetime;

    public enum Mode { FOLLOW, STAY, NAVIGATE, GUARD, EXPLORE, GATHER, SCAVENGE, CRAFT, SMELT, LIGHT_AREA, FARM, UTILITY, BUILD, ROAD, STRIP_MINE, SURVIVE, HUSBANDRY, HUNT, RAID, HUNGER_GAMES }

    private enum ArmorSlot { HELMET, CHESTPLATE, LEGGINGS, BOOTS }

    private record CraftIngredient(String key, int amount) {}
    private record CraftPlan(Material output, int amount, List<CraftIngredient> ingredients) {}

    private CraftPlan craftPlan(Material output) {
        String name = output.name();
        ArmorSlot armor = armorSlot(output);
        if (armor != null) {
            String material = name.startsWith("LEATHER_") ? "LEATHER" : name.startsWith("IRON_") ? "IRON_INGOT" : name.startsWith("GOLDEN_") ? "GOLD_INGOT" : name.startsWith("DIAMOND_") ? "DIAMOND" : "";
            if (material.isBlank()) return null;
            int amount = switch (armor) { case HELMET -> 5; case CHESTPLATE -> 8; case LEGGINGS -> 7; case BOOTS -> 4; };
            return new CraftPlan(output, 1, List.of(new CraftIngredient(material, amount)));
        }
        if (name.endsWith("_PICKAXE") || name.endsWith("_AXE") || name.endsWith("_SHOVEL") || name.endsWith("_SWORD") || name.endsWith("_HOE")) {
            String material = name.startsWith("WOODEN_") ? "PLANKS" : name.startsWith("STONE_") ? "COBBLESTONE" : name.startsWith("IRON_") ? "IRON_INGOT" : name.startsWith("GOLDEN_") ? "GOLD_INGOT" : name.startsWith("DIAMOND_") ? "DIAMOND" : "";
            if (material.isBlank()) return null;
            int head = name.endsWith("_SHOVEL") ? 1 : name.endsWith("_SWORD") || name.endsWith("_HOE") ? 2 : 3;
            int sticks = name.endsWith("_SWORD") ? 1 : 2;
            return new CraftPlan(output, 1, List.of(new CraftIngredient(material, head), new CraftIngredient("STICK", sticks)));
        }
        return switch (output) {
            case CRAFTING_TABLE -> new CraftPlan(output, 1, List.of(new CraftIngredient("PLANKS", 4)));
            case STICK -> new CraftPlan(output, 4, List.of(new CraftIngredient("PLANKS", 2)));
            case TORCH -> new CraftPlan(output, 4, List.of(new CraftIngredient("COAL_OR_CHARCOAL", 1), new CraftIngredient("STICK", 1)));
            case FURNACE -> new CraftPlan(output, 1, List.of(new CraftIngredient("COBBLESTONE", 8)));
            case CHEST -> new CraftPlan(output, 1, List.of(new CraftIngredient("PLANKS", 8)));
            case SHIELD -> new CraftPlan(output, 1, List.of(new CraftIngredient("PLANKS", 6), new CraftIngredient("IRON_INGOT", 1)));
            case BREAD -> new CraftPlan(output, 1, List.of(new CraftIngredient("WHEAT", 3)));
            case BUCKET -> new CraftPlan(output, 1, List.of(new CraftIngredient("IRON_INGOT", 3)));
            case SHEARS -> new CraftPlan(output, 1, List.of(new CraftIngredient("IRON_INGOT", 2)));
            case BOW -> new CraftPlan(output, 1, List.of(new CraftIngredient("STICK", 3), new CraftIngredient("STRING", 3)));
            case ARROW -> new CraftPlan(output, 4, List.of(new CraftIngredient("FLINT", 1), new CraftIngredient("STICK", 1), new CraftIngredient("FEATHER", 1)));
            case FLINT_AND_STEEL -> new CraftPlan(output, 1, List.of(new CraftIngredient("FLINT", 1), new CraftIngredient("IRON_INGOT", 1)));
            case BLAZE_POWDER -> new CraftPlan(output, 2, List.of(new CraftIngredient("BLAZE_ROD", 1)));
            case ENDER_EYE -> new CraftPlan(output, 1, List.of(new CraftIngredient("ENDER_PEARL", 1), new CraftIngredient("BLAZE_POWDER", 1)));
            default -> null;
        };
    }

    private boolean performCraft(Material output, boolean announce) {
        CraftPlan plan = craftPlan(output);
        if (plan == null) return false;
        ensureCraftingComponents(plan);
        if (plan.ingredients().stream().anyMatch(ingredient -> ingredientCount(ingredient.key()) < ingredient.amount())) return false;
        for (CraftIngredient ingredient : plan.ingredients()) consumeIngredient(ingredient.key(), ingredient.amount());
        add(plan.output(), plan.amount());
        if (announce) {
            swingMainHand();
            Location at = craftingTable == null ? bot.getLocation() : craftingTable.getLocation().add(0.5, 1, 0.5);
            bot.getWorld().spawnParticle(Particle.HAPPY_VILLAGER, at, 12, .3, .25, .3, .05);
            bot.getWorld().playSound(at, Sound.ENTITY_EXPERIENCE_ORB_PICKUP, .65f, 1.35f);
        }
        save();
        return true;
    }

    private void ensureCraftingComponents(CraftPlan plan) {
        int planks = plan.ingredients().stream().filter(ingredient -> ingredient.key().equals("PLANKS")).mapToInt(CraftIngredient::amount).sum();
        int sticks = plan.ingredients().stream().filter(ingredient -> ingredient.key().equals("STICK")).mapToInt(CraftIngredient::amount).sum();
        int missingSticks = Math.max(0, sticks - count(Material.STICK));
        // every 2 planks yield 4 sticks
        int stickPlanks = ((missingSticks + 3) / 4) * 2;
        while (totalPlanks() < planks + stickPlanks) {
            ItemStack log = inventory.stream().filter(stack -> isWoodSource(stack.getType())).findFirst().orElse(null);
            if (log == null) break;
            Material result = planksForLog(log.getType());
            remove(log.getType(), 1);
            add(result, 4);
        }
        while (count(Material.STICK) < sticks && ingredientCount("PLANKS") >= 2) {
            consumeIngredient("PLANKS", 2);
            add(Material.STICK, 4);
        }
    }

    private int totalPlanks() {
        return inventory.stream().filter(stack -> stack.getType().name().endsWith("_PLANKS")).mapToInt(ItemStack::getAmount).sum();
    }

    private int ingredientCount(String key) {
        if (key.equals("PLANKS")) return totalPlanks();
        if (key.equals("COAL_OR_CHARCOAL")) return count(Material.COAL) + count(Material.CHARCOAL);
        Material material = Material.matchMaterial(key);
        return material == null ? 0 : count(material);
    }

    private void consumeIngredient(String key, int amount) {
        if (key.equals("PLANKS")) {
            int remaining = amount;
            for (ItemStack stack : new ArrayList<>(inventory)) {
                if (!stack.getType().name().endsWith("_PLANKS")) continue;
                int used = Math.min(remaining, stack.getAmount());
                remove(stack.getType(), used);
                remaining -= used;
                if (remaining == 0) break;
            }
        } else if (key.equals("COAL_OR_CHARCOAL")) {
            int coal = Math.min(amount, count(Material.COAL));
            remove(Material.COAL, coal);
            remove(Material.CHARCOAL, amount - coal);
        } else {
            Material material = Material.matchMaterial(key);
            if (material != null) remove(material, amount);
        }
    }

    private boolean equipBestArmorSlot(ArmorSlot slot) {
        ItemStack current = equippedArmor(slot);
        int currentScore = armorScore(current);
        int bestIndex = -1;
        int bestScore = currentScore;
        for (int i = 0; i < inventory.size(); i++) {
            ItemStack candidate = inventory.get(i);
            if (armorSlot(candidate.getType()) != slot) continue;
            int score = armorScore(candidate);
            if (score > bestScore) {
                bestScore = score;
                bestIndex = i;
            }
        }
        if (bestIndex < 0) return false;
        ItemStack stored = inventory.get(bestIndex);
        ItemStack equipped = stored.clone();
        equipped.setAmount(1);
        stored.setAmount(stored.getAmount() - 1);
        if (stored.getAmount() <= 0) inventory.remove(bestIndex);
        if (current != null) addStack(current);
        setEquippedArmor(slot, equipped);
        return true;
    }

    private ArmorSlot armorSlot(Material material) {
        String name = material.name();
        if (name.endsWith("_HELMET")) return ArmorSlot.HELMET;
        if (name.endsWith("_CHESTPLATE")) return ArmorSlot.CHESTPLATE;
        if (name.endsWith("_LEGGINGS")) return ArmorSlot.LEGGINGS;
        if (name.endsWith("_BOOTS")) return ArmorSlot.BOOTS;
        return null;
    }

    private int armorScore(ItemStack stack) {
        if (stack == null || armorSlot(stack.getType()) == null) return 0;
        String name = stack.getType().name();
        int tier = name.startsWith("NETHERITE_") ? 60 : name.startsWith("DIAMOND_") ? 50 : name.startsWith("IRON_") ? 40 : name.startsWith("CHAINMAIL_") ? 35 : name.startsWith("GOLDEN_") ? 30 : name.startsWith("LEATHER_") ? 20 : 0;
        return tier * 10000 + armorPoints(stack.getType()) * 100 + stack.getEnchantments().values().stream().mapToInt(Integer::intValue).sum() * 25 + durabilityPercent(stack);
    }

    private int armorPoints(Material material) {
        ArmorSlot slot = armorSlot(material);
        if (slot == null) return 0;
        String name = material.name();
        if (name.startsWith("LEATHER_")) return switch (slot) { case HELMET, BOOTS -> 1; case CHESTPLATE -> 3; case LEGGINGS -> 2; };
        if (name.startsWith("GOLDEN_")) return switch (slot) { case HELMET -> 2; case CHESTPLATE -> 5; case LEGGINGS -> 3; case BOOTS -> 1; };
        if (name.startsWith("CHAINMAIL_")) return switch (slot) { case HELMET -> 2; case CHESTPLATE -> 5; case LEGGINGS -> 4; case BOOTS -> 1; };
        if (name.startsWith("IRON_")) return switch (slot) { case HELMET -> 2; case CHESTPLATE -> 6; case LEGGINGS -> 5; case BOOTS -> 2; };
        if (name.startsWith("DIAMOND_") || name.startsWith("NETHERITE_")) return switch (slot) { case HELMET -> 3; case CHESTPLATE -> 8; case LEGGINGS -> 6; case BOOTS -> 3; };
        return 0;
    }

    private ItemStack equippedArmor(ArmorSlot slot) {
        return switch (slot) { case HELMET -> equippedHelmet; case CHESTPLATE -> equippedChestplate; case LEGGINGS -> equippedLeggings; case BOOTS -> equippedBoots; };
    }

    private void setEquippedArmor(ArmorSlot slot, ItemStack stack) {
        switch (slot) { case HELMET -> equippedHelmet = stack; case CHESTPLATE -> equippedChestplate = stack; case LEGGINGS -> equippedLeggings = stack; case BOOTS -> equippedBoots = stack; }
    }

    private void syncEquippedArmor() {
        if (mannequin != null && mannequin.isValid()) equip(mannequin.getEquipment());
        if (bot == null || !bot.isValid()) return;
        int armor = armorPoints(equippedHelmet == null ? Material.AIR : equippedHelmet.getType())
                + armorPoints(equippedChestplate == null ? Material.AIR : equippedChestplate.getType())
                + armorPoints(equippedLeggings == null ? Material.AIR : equippedLeggings.getType())
                + armorPoints(equippedBoots == null ? Material.AIR : equippedBoots.getType());
        double toughness = Stream.of(equippedHelmet, equippedChestplate, equippedLeggings, equippedBoots)
                .filter(Objects::nonNull).map(ItemStack::getType)
                .mapToDouble(type -> type.name().startsWith("NETHERITE_") ? 3 : type.name().startsWith("DIAMOND_") ? 2 : 0).sum();
        setAttribute(bot, Attribute.ARMOR, armor);
        setAttribute(bot, Attribute.ARMOR_TOUGHNESS, toughness);
    }

    private void consumePlanksAndAddTable() { int left = 4; for (ItemStack s : new ArrayList<>(inventory)) { if (s.getType().name().endsWith("_PLANKS")) { int n = Math.min(left, s.getAmount()); remove(s.getType(), n); left -= n; if (left == 0) break; } } if (left == 0) add(Material.CRAFTING_TABLE, 1); }

    private void placeUtilityBlock(Material material) {
        Block c = bot.getLocation().getBlock();
        for (int dx=-2; dx<=2; dx++) for (int dz=-2; dz<=2; dz++) {
            Block b = c.getRelative(dx,0,dz);
            if (!b.isPassable() || !b.getRelative(0,-1,0).getType().isSolid()) continue;
            EntityChangeBlockEvent event = new EntityChangeBlockEvent(bot, b, material.createBlockData());
            Bukkit.getPluginManager().callEvent(event);
            if (!event.isCancelled()) {
                b.setType(material);
                remove(material, 1);
                blocksPlacedLifetime++;
                swingMainHand();
                return;
            }
        }
    }

    public boolean beginUtilityPlacement(String request, Player player) {
        if (bot == null || !bot.isValid() || player == null || player.getWorld() != bot.getWorld()) return false;
        if (!plugin.getConfig().getBoolean("actions.allow-block-placing", true)) return false;
        String[] parts = (request == null ? "" : request).split("\\|", 2);
        Material material = Material.matchMaterial(normalizeMaterial(parts[0]));
        if (material != Material.CRAFTING_TABLE) return false;
        if (count(material) <= 0 && !performCraft(material, false)) return false;
        String type = parts.length > 1 ? parts[1].trim().toLowerCase(Locale.ROOT) : "here";
        Location reference = switch (type) {
            case "me", "here", "house", "base" -> player.getLocation();
            case "tree" -> nearestTreeLandmark(28);
            case "water" -> nearestWaterLandmark(24);
            case "mine entrance", "mine" -> mineOrigin == null ? bot.getLocation() : mineOrigin;
            default -> player.getLocation();
        };
        if (reference == null) return false;
        Location location = nearestUtilityPlacement(reference, 4);
        if (location == null) return false;
        setMode(Mode.UTILITY);
        utilityMaterial = material;
        utilityAnchor = location;
        utilityLabel = type;
        return true;
    }

    private Location nearestTreeLandmark(int radius) {
        Block origin = bot.getLocation().getBlock();
        Block best = null; double bestDistance = Double.MAX_VALUE;
        for (int dx=-radius; dx<=radius; dx++) for (int dz=-radius; dz<=radius; dz++) {
            int x=origin.getX()+dx, z=origin.getZ()+dz;
            if (!bot.getWorld().isChunkLoaded(x>>4,z>>4)) continue;
            for (int dy=-10; dy<=14; dy++) {
                Block candidate = bot.getWorld().getBlockAt(x, origin.getY()+dy, z);
                if (!isWoodSource(candidate.getType())) continue;
                double distance = candidate.getLocation().distanceSquared(bot.getLocation());
                if (distance < bestDistance) { bestDistance = distance; best = candidate; }
            }
        }
        return best == null ? null : best.getLocation();
    }

    private Location nearestWaterLandmark(int radius) {
        Block origin = bot.getLocation().getBlock();
        Block best = null; double bestDistance = Double.MAX_VALUE;
        for (int dx=-radius; dx<=radius; dx++) for (int dz=-radius; dz<=radius; dz++) {
            int x=origin.getX()+dx, z=origin.getZ()+dz;
            if (!bot.getWorld().isChunkLoaded(x>>4,z>>4)) continue;
            for (int dy=-8; dy<=8; dy++) {
                Block candidate = bot.getWorld().getBlockAt(x, origin.getY()+dy, z);
                if (candidate.getType() != Material.WATER) continue;
                double distance = candidate.getLocation().distanceSquared(bot.getLocation());
                if (distance < bestDistance) { bestDistance = distance; best = candidate; }
            }
        }
        return best == null ? null : best.getLocation();
    }

    private Location nearestUtilityPlacement(Location reference, int radius) {
        World world = reference.getWorld();
        // scan outward ring by ring so the closest free spot wins
        for (int ring=1; ring<=radius; ring++) for (int dx=-ring; dx<=ring; dx++) for (int dz=-ring; dz<=ring; dz++) {
            if (Math.abs(dx) != ring && Math.abs(dz) != ring) continue;
            for (int dy=-3; dy<=3; dy++) {
                Block candidate = world.getBlockAt(reference.getBlockX()+dx, reference.getBlockY()+dy, reference.getBlockZ()+dz);
                if (!candidate.isPassable() || !candidate.getRelative(0,1,0).isPassable() || !candidate.getRelative(0,-1,0).getType().isSolid()) continue;
                Location location = candidate.getLocation().add(.5,.5,.5);
                if (world.getNearbyEntities(location, .48, 1, .48).stream().anyMatch(LivingEntity.class::isInstance)) continue;
                return candidate.getLocation();
            }
        }
        return null;
    }

}
