// Part of the stand-in for the Paper server API: the server behind it (not part of the API).
package dev.kirby.standin.world;

import org.bukkit.Axis;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.SoundGroup;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Ageable;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Orientable;
import org.bukkit.block.data.type.Door;
import org.bukkit.block.data.type.EndPortalFrame;

/** Block data: the material and the few states the plugin reads and sets (age, half, facing, hinge, open, axis, eye). */
public class StandinBlockData implements BlockData {
    private final Material material;
    private int age;
    private Door.Half half = Door.Half.BOTTOM;
    private BlockFace facing = BlockFace.NORTH;
    private Door.Hinge hinge = Door.Hinge.LEFT;
    private boolean open, eye;
    private Axis axis = Axis.Y;

    protected StandinBlockData(Material material) { this.material = material; }

    /** The data for a material, of the type that material has in the game. */
    public static BlockData create(Material material) {
        String name = material.name();
        if (name.endsWith("_DOOR")) return new DoorData(material);
        if (name.endsWith("_LOG") || name.endsWith("_STEM") || material == Material.BASALT || material == Material.NETHER_PORTAL || material == Material.BAMBOO_BLOCK) return new OrientableData(material);
        if (material == Material.END_PORTAL_FRAME) return new FrameData(material);
        if (maximumAge(material) > 0) return new AgeableData(material);
        // Any material not matched above gets plain data with no type-specific interface, even
        // blocks such as stairs, slabs or chests that have their own block data types in Bukkit.
        return new StandinBlockData(material);
    }

    static int maximumAge(Material material) {
        return switch (material) {
            case WHEAT, CARROTS, POTATOES -> 7;
            case BEETROOTS, SWEET_BERRY_BUSH -> 3;
            default -> 0;
        };
    }

    @Override public Material getMaterial() { return material; }

    /**
     * The sounds are guessed from the material name, so stone sounds are the fallback for
     * everything else; in Bukkit each block has its own sound group.
     */
    @Override public SoundGroup getSoundGroup() {
        String name = material.name();
        boolean wood = name.endsWith("_LOG") || name.endsWith("_PLANKS") || name.endsWith("_DOOR") || name.endsWith("_STEM");
        boolean soft = name.contains("DIRT") || name.contains("GRASS") || name.contains("SAND") || name.endsWith("_LEAVES");
        Sound place = wood ? Sound.BLOCK_WOOD_PLACE : soft ? Sound.BLOCK_GRASS_PLACE : Sound.BLOCK_STONE_PLACE;
        Sound breaking = wood ? Sound.BLOCK_WOOD_BREAK : soft ? Sound.BLOCK_GRASS_BREAK : Sound.BLOCK_STONE_BREAK;
        return new SoundGroup() {
            public Sound getPlaceSound() { return place; }
            public Sound getBreakSound() { return breaking; }
        };
    }

    public int getAge() { return age; }
    public void setAge(int value) {
        if (value < 0 || value > getMaximumAge()) throw new IllegalArgumentException("Age " + value + " is outside 0.." + getMaximumAge());
        age = value;
    }
    public int getMaximumAge() { return maximumAge(material); }
    public Door.Half getHalf() { return half; }
    public void setHalf(Door.Half value) { half = value; }
    public BlockFace getFacing() { return facing; }
    public void setFacing(BlockFace value) { facing = value; }
    public Door.Hinge getHinge() { return hinge; }
    public void setHinge(Door.Hinge value) { hinge = value; }
    public boolean isOpen() { return open; }
    public void setOpen(boolean value) { open = value; }
    public Axis getAxis() { return axis; }
    public void setAxis(Axis value) { axis = value; }
    public boolean hasEye() { return eye; }
    public void setEye(boolean value) { eye = value; }

    @Override public StandinBlockData clone() {
        try { return (StandinBlockData) super.clone(); } catch (CloneNotSupportedException impossible) { throw new AssertionError(impossible); }
    }

    @Override public String toString() { return "BlockData{" + material + "}"; }

    private static final class DoorData extends StandinBlockData implements Door { DoorData(Material material) { super(material); } }
    private static final class OrientableData extends StandinBlockData implements Orientable { OrientableData(Material material) { super(material); } }
    private static final class FrameData extends StandinBlockData implements EndPortalFrame { FrameData(Material material) { super(material); } }
    private static final class AgeableData extends StandinBlockData implements Ageable { AgeableData(Material material) { super(material); } }
}
