// Part of the stand-in for the Paper server API (paper-api is not served here).
package org.bukkit;

import java.util.Locale;
import java.util.Set;
import org.bukkit.block.data.BlockData;

/**
 * The materials that the plugin names, and the wood families it builds by name. Each property
 * follows a plain rule on the material's name, as the plugin asks it.
 */
public enum Material {
    ACACIA_DOOR, ACACIA_LOG, ACACIA_PLANKS, AIR, ANCIENT_DEBRIS, ANDESITE, APPLE, ARROW, BAKED_POTATO,
    BAMBOO_BLOCK, BAMBOO_DOOR, BAMBOO_PLANKS, BARREL, BASALT, BEDROCK, BEEF, BEETROOTS, BEETROOT_SEEDS,
    BEETROOT_SOUP, BIRCH_DOOR, BIRCH_LEAVES, BIRCH_LOG, BIRCH_PLANKS, BLACKSTONE, BLAST_FURNACE,
    BLAZE_POWDER, BLAZE_ROD, BOW, BREAD, BRICKS, BUCKET, CACTUS, CALCITE, CAMPFIRE, CARROT, CARROTS,
    CHAINMAIL_CHESTPLATE, CHAINMAIL_LEGGINGS, CHARCOAL, CHERRY_DOOR, CHERRY_LOG, CHERRY_PLANKS, CHEST,
    CHICKEN, CLAY, COAL, COAL_ORE, COARSE_DIRT, COBBLED_DEEPSLATE, COBBLESTONE, COBWEB, COD,
    COOKED_BEEF, COOKED_CHICKEN, COOKED_COD, COOKED_MUTTON, COOKED_PORKCHOP, COOKED_RABBIT,
    COOKED_SALMON, COPPER_INGOT, COPPER_ORE, CRAFTING_TABLE, CRIMSON_DOOR, CRIMSON_PLANKS,
    CRIMSON_STEM, CROSSBOW, DARK_OAK_DOOR, DARK_OAK_LOG, DARK_OAK_PLANKS, DEEPSLATE, DEEPSLATE_BRICKS,
    DEEPSLATE_COPPER_ORE, DEEPSLATE_GOLD_ORE, DEEPSLATE_IRON_ORE, DIAMOND, DIAMOND_CHESTPLATE,
    DIAMOND_ORE, DIAMOND_PICKAXE, DIAMOND_SHOVEL, DIAMOND_SWORD, DIORITE, DIRT, DIRT_PATH, EMERALD,
    EMERALD_ORE, ENCHANTED_GOLDEN_APPLE, ENDER_EYE, ENDER_PEARL, END_PORTAL, END_PORTAL_FRAME,
    END_STONE, FEATHER, FIRE, FLINT, FLINT_AND_STEEL, FURNACE, GLASS, GLOW_BERRIES, GOLDEN_APPLE,
    GOLDEN_CARROT, GOLDEN_CHESTPLATE, GOLDEN_SHOVEL, GOLDEN_SWORD, GOLD_BLOCK, GOLD_INGOT, GOLD_ORE,
    GRANITE, GRASS_BLOCK, GRAVEL, IRON_AXE, IRON_BARS, IRON_BOOTS, IRON_CHESTPLATE, IRON_DOOR,
    IRON_HELMET, IRON_HOE, IRON_INGOT, IRON_LEGGINGS, IRON_ORE, IRON_PICKAXE, IRON_SHOVEL, IRON_SWORD,
    JUNGLE_DOOR, JUNGLE_LOG, JUNGLE_PLANKS, LAPIS_LAZULI, LAPIS_ORE, LAVA, LEATHER_BOOTS,
    LEATHER_CHESTPLATE, LEATHER_LEGGINGS, MAGMA_BLOCK, MANGROVE_DOOR, MANGROVE_LOG, MANGROVE_PLANKS,
    MELON_SLICE, MUD, MUSHROOM_STEW, MUTTON, MYCELIUM, NETHERITE_PICKAXE, NETHERITE_SHOVEL,
    NETHERITE_SWORD, NETHERRACK, NETHER_GOLD_ORE, NETHER_PORTAL, NETHER_QUARTZ_ORE, OAK_DOOR,
    OAK_LEAVES, OAK_LOG, OAK_PLANKS, OBSIDIAN, PALE_OAK_DOOR, PALE_OAK_LOG, PALE_OAK_PLANKS, PODZOL,
    PORKCHOP, POTATO, POTATOES, POWDER_SNOW, RABBIT, RABBIT_STEW, RAW_COPPER, RAW_GOLD, RAW_IRON,
    REDSTONE, REDSTONE_ORE, RED_SAND, ROOTED_DIRT, SALMON, SAND, SHEARS, SHIELD, SMOKER, SNOW_BLOCK,
    SOUL_CAMPFIRE, SOUL_FIRE, SOUL_SAND, SOUL_SOIL, SPRUCE_DOOR, SPRUCE_LOG, SPRUCE_PLANKS, STICK,
    STONE, STONE_AXE, STONE_BRICKS, STONE_HOE, STONE_PICKAXE, STONE_SHOVEL, STONE_SWORD, STRING,
    SWEET_BERRIES, SWEET_BERRY_BUSH, TORCH, TUFF, WARPED_DOOR, WARPED_PLANKS, WARPED_STEM, WATER,
    WHEAT, WHEAT_SEEDS, WOODEN_AXE, WOODEN_HOE, WOODEN_PICKAXE, WOODEN_SHOVEL, WOODEN_SWORD;

    private static final Set<String> ITEM_SUFFIXES = Set.of("_SWORD", "_PICKAXE", "_AXE", "_SHOVEL", "_HOE", "_HELMET",
            "_CHESTPLATE", "_LEGGINGS", "_BOOTS", "_INGOT", "_SEEDS", "_POWDER", "_ROD", "_APPLE", "_EYE", "_PEARL");
    private static final Set<String> ITEMS = Set.of("ARROW", "BAKED_POTATO", "BEEF", "BOW", "BREAD", "CARROT", "CHARCOAL", "CHICKEN",
            "COAL", "COD", "COOKED_BEEF", "COOKED_CHICKEN", "COOKED_COD", "COOKED_MUTTON", "COOKED_PORKCHOP", "COOKED_RABBIT",
            "COOKED_SALMON", "CROSSBOW", "DIAMOND", "EMERALD", "FEATHER", "FLINT", "FLINT_AND_STEEL", "LAPIS_LAZULI", "MUTTON",
            "PORKCHOP", "POTATO", "RABBIT", "RABBIT_STEW", "MUSHROOM_STEW", "BEETROOT_SOUP", "MELON_SLICE", "SWEET_BERRIES", "GLOW_BERRIES", "GOLDEN_CARROT", "BUCKET", "SHEARS", "RAW_COPPER", "RAW_GOLD", "RAW_IRON", "REDSTONE", "SALMON", "SHIELD", "STICK", "STRING");
    private static final Set<String> FOOD = Set.of("APPLE", "BAKED_POTATO", "BEEF", "BREAD", "CARROT", "CHICKEN", "COD", "COOKED_BEEF",
            "COOKED_CHICKEN", "COOKED_COD", "COOKED_MUTTON", "COOKED_PORKCHOP", "COOKED_RABBIT", "COOKED_SALMON", "ENCHANTED_GOLDEN_APPLE",
            "GOLDEN_APPLE", "MUTTON", "PORKCHOP", "POTATO", "RABBIT", "SALMON", "RABBIT_STEW", "MUSHROOM_STEW", "BEETROOT_SOUP",
            "MELON_SLICE", "SWEET_BERRIES", "GLOW_BERRIES", "GOLDEN_CARROT");
    private static final Set<String> NOT_SOLID = Set.of("AIR", "WATER", "LAVA", "FIRE", "SOUL_FIRE", "TORCH", "COBWEB", "WHEAT",
            "CARROTS", "POTATOES", "BEETROOTS", "SWEET_BERRY_BUSH", "NETHER_PORTAL", "END_PORTAL", "POWDER_SNOW");

    public static Material matchMaterial(String name) {
        if (name == null) return null;
        String key = name.trim().toUpperCase(Locale.ROOT).replaceFirst("^MINECRAFT:", "").replaceAll("[\\s-]+", "_");
        try { return valueOf(key); } catch (IllegalArgumentException unknown) { return null; }
    }

    public boolean isAir() { return this == AIR; }

    public boolean isItem() { return this != AIR && this != WATER && this != LAVA && this != FIRE && this != SOUL_FIRE
            && this != NETHER_PORTAL && this != END_PORTAL && this != CARROTS && this != POTATOES && this != BEETROOTS; }

    public boolean isBlock() {
        if (ITEMS.contains(name()) || FOOD.contains(name())) return false;
        return ITEM_SUFFIXES.stream().noneMatch(name()::endsWith);
    }

    /**
     * Doors are not solid here, unlike Bukkit, where isSolid is true for doors.
     */
    public boolean isSolid() { return isBlock() && !NOT_SOLID.contains(name()) && !name().endsWith("_DOOR"); }
    public boolean hasGravity() { return this == SAND || this == RED_SAND || this == GRAVEL; }
    /**
     * Stews, soups and buckets stack to 64 here, where Bukkit gives stews and soups a stack size
     * of 1 and buckets 16.
     */
    public int getMaxStackSize() { return getMaxDurability() > 0 ? 1 : name().endsWith("_PEARL") ? 16 : 64; }

    public short getMaxDurability() {
        String name = name();
        if (this == BOW) return 384;
        if (this == CROSSBOW) return 465;
        if (this == SHIELD) return 336;
        if (this == FLINT_AND_STEEL) return 64;
        if (this == SHEARS) return 238;
        int tier = name.startsWith("WOODEN_") ? 59 : name.startsWith("STONE_") ? 131 : name.startsWith("IRON_") ? 250
                : name.startsWith("GOLDEN_") ? 32 : name.startsWith("DIAMOND_") ? 1561 : name.startsWith("NETHERITE_") ? 2031 : 0;
        if (tier > 0 && (name.endsWith("_SWORD") || name.endsWith("_PICKAXE") || name.endsWith("_AXE") || name.endsWith("_SHOVEL") || name.endsWith("_HOE"))) return (short) tier;
        int armor = name.startsWith("LEATHER_") ? 5 : name.startsWith("GOLDEN_") ? 7 : name.startsWith("CHAINMAIL_") || name.startsWith("IRON_") ? 15
                : name.startsWith("DIAMOND_") ? 33 : name.startsWith("NETHERITE_") ? 37 : 0;
        int piece = name.endsWith("_HELMET") ? 11 : name.endsWith("_CHESTPLATE") ? 16 : name.endsWith("_LEGGINGS") ? 15 : name.endsWith("_BOOTS") ? 13 : 0;
        return (short) (armor * piece);
    }

    public BlockData createBlockData() { return dev.kirby.standin.world.StandinBlockData.create(this); }
}
