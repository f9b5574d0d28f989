// Part of the stand-in for the Paper server API: the server behind it (not part of the API).
package dev.kirby.standin.world;

import org.bukkit.Material;

/**
 * The generator every world shares, a pure function of the position (a hash, no Random state): bedrock at -64, stone
 * with ores up to 59, dirt 60-62, grass at 63, sparse oak and birch trees, and a pond with sand near spawn.
 */
final class StandinTerrain {
    /** No generated block is above this height (the tallest tree's leaves end below it). */
    static final int TOP = 70;

    /** Ores: material, lowest y, highest y, and the slice [from, to) of a 0..999 hash that makes it. */
    private static final Object[][] ORES = {
            {Material.DIAMOND_ORE, -60, -50, 0, 3}, {Material.REDSTONE_ORE, -60, -40, 3, 11},
            {Material.GOLD_ORE, -60, -10, 11, 17}, {Material.IRON_ORE, -40, 59, 17, 29},
            {Material.COPPER_ORE, 0, 59, 29, 39}, {Material.COAL_ORE, 0, 59, 39, 56}};

    private StandinTerrain() {}

    static Material at(int x, int y, int z) {
        if (y < -64 || y >= 320) return Material.AIR;
        if (y == -64) return Material.BEDROCK;
        if (y <= 59) return stone(x, y, z);
        Material pond = pond(x, y, z);
        if (pond != null) return pond;
        if (y <= 62) return Material.DIRT;
        if (y == 63) return Material.GRASS_BLOCK;
        return y <= TOP ? tree(x, y, z) : Material.AIR;
    }

    private static Material stone(int x, int y, int z) {
        int roll = (int) Long.remainderUnsigned(hash(x, y, z, 7), 1000);
        for (Object[] ore : ORES) {
            if (y >= (int) ore[1] && y <= (int) ore[2] && roll >= (int) ore[3] && roll < (int) ore[4]) return (Material) ore[0];
        }
        return Material.STONE;
    }

    /** The pond centred at (-12, 63, 10): water 1-2 deep, a ring of sand around and under it. */
    private static Material pond(int x, int y, int z) {
        int d2 = (x + 12) * (x + 12) + (z - 10) * (z - 10);
        if (d2 > 20) return null;
        return switch (y) {
            case 63 -> d2 <= 9 ? Material.WATER : Material.SAND;
            case 62 -> d2 <= 4 ? Material.WATER : d2 <= 12 ? Material.SAND : null;
            case 61 -> d2 <= 6 ? Material.SAND : null;
            default -> null;
        };
    }

    /** The tree rooted on the grass of column (x, z): 0 none, 1 oak, 2 birch. Two are fixed near spawn. */
    static int treeAt(int x, int z) {
        if (x == 8 && z == 8) return 1;
        if (x == 20 && z == -6) return 2;
        if (Math.abs(x) <= 5 && Math.abs(z) <= 5) return 0;
        if ((x + 12) * (x + 12) + (z - 10) * (z - 10) <= 49) return 0;
        if (Math.abs(x - 8) <= 4 && Math.abs(z - 8) <= 4 || Math.abs(x - 20) <= 4 && Math.abs(z + 6) <= 4) return 0;
        long roll = hash(x, 0, z, 1);
        if (Long.remainderUnsigned(roll, 150) != 0) return 0;
        return (roll >>> 40 & 1) == 0 ? 1 : 2;
    }

    /** Trunk 4-5 logs from y 64, two wide leaf layers below the trunk's top, a small layer at it and a cross above. */
    private static Material tree(int x, int y, int z) {
        Material leaves = Material.AIR;
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                int kind = treeAt(x - dx, z - dz);
                if (kind == 0) continue;
                int top = 64 + 3 + (int) (hash(x - dx, 0, z - dz, 2) & 1);
                if (dx == 0 && dz == 0 && y <= top) return kind == 1 ? Material.OAK_LOG : Material.BIRCH_LOG;
                int ax = Math.abs(dx), az = Math.abs(dz), level = y - top;
                boolean leaf = switch (level) {
                    case -2, -1 -> ax + az < 4;
                    case 0 -> ax <= 1 && az <= 1;
                    case 1 -> ax + az <= 1;
                    default -> false;
                };
                if (leaf) leaves = kind == 1 ? Material.OAK_LEAVES : Material.BIRCH_LEAVES;
            }
        }
        return leaves;
    }

    static long hash(long x, long y, long z, long salt) {
        long h = x * 0x9E3779B97F4A7C15L ^ y * 0xC2B2AE3D27D4EB4FL ^ z * 0x165667B19E3779F9L ^ salt * 0xD6E8FEB86659FD93L;
        h = (h ^ (h >>> 30)) * 0xBF58476D1CE4E5B9L;
        h = (h ^ (h >>> 27)) * 0x94D049BB133111EBL;
        return h ^ (h >>> 31);
    }
}
