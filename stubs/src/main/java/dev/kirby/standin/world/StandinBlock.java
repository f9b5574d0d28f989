// Part of the stand-in for the Paper server API: the server behind it (not part of the API).
package dev.kirby.standin.world;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Chest;
import org.bukkit.block.TileState;
import org.bukkit.block.data.Ageable;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/** A block: a position in a world. What it holds lives in the world; two blocks at one position are equal. */
public final class StandinBlock implements Block {
    private final StandinWorld world;
    private final int x, y, z;

    public StandinBlock(StandinWorld world, int x, int y, int z) { this.world = world; this.x = x; this.y = y; this.z = z; }

    @Override public World getWorld() { return world; }
    @Override public int getX() { return x; }
    @Override public int getY() { return y; }
    @Override public int getZ() { return z; }
    @Override public Location getLocation() { return new Location(world, x, y, z); }
    @Override public Material getType() { return world.typeAt(x, y, z); }
    @Override public void setType(Material type) { world.setData(x, y, z, StandinBlockData.create(type)); }
    /**
     * applyPhysics is ignored and no neighbouring blocks are updated, unlike Bukkit, where true
     * triggers physics updates.
     */
    @Override public void setType(Material type, boolean applyPhysics) { setType(type); }
    @Override public BlockData getBlockData() { return world.dataAt(x, y, z); }
    @Override public void setBlockData(BlockData data) { world.setData(x, y, z, data); }
    @Override public void setBlockData(BlockData data, boolean applyPhysics) { setBlockData(data); }
    @Override public Block getRelative(int dx, int dy, int dz) { return new StandinBlock(world, x + dx, y + dy, z + dz); }
    @Override public Block getRelative(BlockFace face) { return getRelative(face.getModX(), face.getModY(), face.getModZ()); }
    @Override public byte getLightLevel() { return (byte) world.lightAt(x, y, z); }
    @Override public boolean isLiquid() { Material type = getType(); return type == Material.WATER || type == Material.LAVA; }
    @Override public boolean isPassable() { return !getType().isSolid(); }
    @Override public boolean isEmpty() { return getType().isAir(); }

    @Override public Biome getBiome() {
        // The biome comes only from the world's environment, so every overworld block reads as
        // plains; in Bukkit it comes from the generated terrain at that position.
        return switch (world.getEnvironment()) {
            case NETHER -> Biome.NETHER_WASTES;
            case THE_END -> Biome.THE_END;
            default -> Biome.PLAINS;
        };
    }

    /** A snapshot of the block; chests, furnaces, smokers and barrels are tile states, a chest with its contents. */
    @Override public BlockState getState() {
        BlockData data = getBlockData();
        return switch (data.getMaterial()) {
            case CHEST -> new ChestState(this, data);
            case FURNACE, BLAST_FURNACE, SMOKER, BARREL -> new TileSnapshot(this, data);
            default -> new Snapshot(this, data);
        };
    }

    @Override public Collection<ItemStack> getDrops() { return getDrops(null, null); }
    @Override public Collection<ItemStack> getDrops(ItemStack tool) { return getDrops(tool, null); }

    /** What breaking the block gives, by plain rules (tools are not checked). */
    @Override public Collection<ItemStack> getDrops(ItemStack tool, Entity entity) {
        // The tool and the entity are ignored, and counts are fixed. Bukkit drops nothing for
        // stone or ores broken without a suitable pickaxe, and it applies Fortune and Silk Touch.
        // It also rolls random counts, for example 2 to 5 raw copper or 4 to 9 lapis.
        BlockData data = getBlockData();
        Material type = data.getMaterial();
        boolean mature = data instanceof Ageable crop && crop.getAge() >= crop.getMaximumAge();
        List<ItemStack> drops = new ArrayList<>();
        switch (type) {
            case COAL_ORE -> drops.add(new ItemStack(Material.COAL));
            case IRON_ORE, DEEPSLATE_IRON_ORE -> drops.add(new ItemStack(Material.RAW_IRON));
            case COPPER_ORE, DEEPSLATE_COPPER_ORE -> drops.add(new ItemStack(Material.RAW_COPPER, 2));
            case GOLD_ORE, DEEPSLATE_GOLD_ORE -> drops.add(new ItemStack(Material.RAW_GOLD));
            case REDSTONE_ORE -> drops.add(new ItemStack(Material.REDSTONE, 4));
            case DIAMOND_ORE -> drops.add(new ItemStack(Material.DIAMOND));
            case LAPIS_ORE -> drops.add(new ItemStack(Material.LAPIS_LAZULI, 4));
            case EMERALD_ORE -> drops.add(new ItemStack(Material.EMERALD));
            case STONE -> drops.add(new ItemStack(Material.COBBLESTONE));
            case DEEPSLATE -> drops.add(new ItemStack(Material.COBBLED_DEEPSLATE));
            case GRASS_BLOCK, MYCELIUM, PODZOL, DIRT_PATH -> drops.add(new ItemStack(Material.DIRT));
            case COBWEB -> drops.add(new ItemStack(Material.STRING));
            case WHEAT -> {
                if (mature) drops.add(new ItemStack(Material.WHEAT));
                drops.add(new ItemStack(Material.WHEAT_SEEDS, mature ? 2 : 1));
            }
            case CARROTS -> drops.add(new ItemStack(Material.CARROT, mature ? 2 : 1));
            case POTATOES -> drops.add(new ItemStack(Material.POTATO, mature ? 2 : 1));
            case BEETROOTS -> drops.add(new ItemStack(Material.BEETROOT_SEEDS, mature ? 2 : 1));
            case SWEET_BERRY_BUSH -> drops.add(new ItemStack(Material.SWEET_BERRIES, mature ? 2 : 1));
            case AIR, WATER, LAVA, FIRE, SOUL_FIRE, BEDROCK, NETHER_PORTAL, END_PORTAL, END_PORTAL_FRAME, GLASS, POWDER_SNOW -> { }
            default -> { if (!type.name().endsWith("_LEAVES") && type.isItem()) drops.add(new ItemStack(type)); }
        }
        return drops;
    }

    @Override public boolean equals(Object other) {
        return other instanceof StandinBlock block && block.world == world && block.x == x && block.y == y && block.z == z;
    }

    @Override public int hashCode() { return Objects.hash(world.getName(), x, y, z); }
    @Override public String toString() { return "Block{" + world.getName() + "," + x + "," + y + "," + z + "," + getType() + "}"; }

    /** A block's state as it was when taken; update writes it back. */
    private static class Snapshot implements BlockState {
        final StandinBlock block;
        private final BlockData data;

        Snapshot(StandinBlock block, BlockData data) { this.block = block; this.data = data; }

        @Override public Block getBlock() { return block; }
        @Override public Material getType() { return data.getMaterial(); }
        @Override public BlockData getBlockData() { return data.clone(); }
        @Override public World getWorld() { return block.world; }
        @Override public Location getLocation() { return block.getLocation(); }

        @Override public boolean update(boolean force) {
            if (!force && block.getType() != data.getMaterial()) return false;
            block.setBlockData(data);
            return true;
        }
    }

    private static class TileSnapshot extends Snapshot implements TileState {
        TileSnapshot(StandinBlock block, BlockData data) { super(block, data); }
    }

    /** A chest: its inventory is the one the world keeps at that position. */
    private static final class ChestState extends TileSnapshot implements Chest, InventoryHolder {
        ChestState(StandinBlock block, BlockData data) { super(block, data); }

        @Override public Inventory getInventory() { return block.world.chestInventory(block.x, block.y, block.z, this); }
    }
}
