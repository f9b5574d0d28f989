package dev.kirby.aiplayer;
import java.util.List;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;

public final class CompanionManager implements Listener {
    private final AIPlayerPlugin plugin;






    private int buildWidth;
    private int buildLength;
    private int buildHeight;

    private void createBlueprint(String design, Player requester, Location feet) {
        int[] forward = buildForward(requester);
        int forwardX = forward[0];
        int forwardZ = forward[1];
        int rightX = -forwardZ;
        int rightZ = forwardX;
        int baseX = feet.getBlockX();
        int baseY = feet.getBlockY();
        int baseZ = feet.getBlockZ();
        int half = buildWidth / 2;
        int length = buildLength;
        int height = buildHeight;
        planBlueprintDoors(design, baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ);

        // Structures at or above the configured height threshold get access stairs.
        // Gabled designs add the roof rise to the stair height, capped at 12.
        int accessThreshold = Math.max(3, plugin.getConfig().getInt("actions.build-access-height-threshold", 4));
        if (plugin.getConfig().getBoolean("actions.build-access-stairs", true)
                && height >= accessThreshold
                && !List.of("bridge", "platform", "foundation", "enclosure", "staircase", "dock").contains(design)) {
            boolean gabled = List.of("cabin", "lodge", "tavern", "barn", "chapel", "manor", "library", "town_hall", "barracks", "fishing_hut").contains(design);
            int accessHeight = Math.min(12, height + (gabled ? half + 1 : 1));
            queueBuildAccessStairs(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, half, length, accessHeight);
        }
        switch (design) {
            case "shelter" -> {
                for (int y = 0; y < height; y++) {
                    for (int x = -half; x <= half; x++) {
                        for (int z = 0; z < length; z++) {
                            if (x == -half || x == half || z == 0 || z == length - 1) {
                                if (z == 0 && x == 0 && y < 2) continue;
                                queueLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, x, y, z);
                            }
                        }
                    }
                }
                for (int x = -half; x <= half; x++) for (int z = 0; z < length; z++) queueLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, x, height, z);
            }
            case "wall" -> {
                for (int x = -half; x <= half; x++) for (int y = 0; y < height; y++) queueLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, x, y, 0);
            }
            case "bridge" -> {
                for (int z = 0; z < length; z++) {
                    for (int x = -half; x <= half; x++) queueLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, x, -1, z);
                }
                for (int z = 0; z < length; z++) for (int x : new int[]{-half, half}) queueLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, x, 0, z);
            }
            case "platform", "foundation" -> {
                for (int x = -half; x <= half; x++) for (int z = 0; z < length; z++) queueLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, x, -1, z);
                if (design.equals("platform")) {
                    for (int x = -half; x <= half; x++) for (int z = 0; z < length; z++) if (x == -half || x == half || z == 0 || z == length - 1) queueLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, x, 0, z);
                }
            }
            case "tower" -> {
                for (int y = 0; y < height; y++) for (int x = -half; x <= half; x++) for (int z = 0; z < buildWidth; z++) if (x == -half || x == half || z == 0 || z == buildWidth - 1) {
                    if (z == 0 && x == 0 && y < 2) continue;
                    queueLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, x, y, z);
                }
                for (int x = -half; x <= half; x++) for (int z = 0; z < buildWidth; z++) queueLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, x, height, z);
                for (int y = 0; y < height; y++) queueLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, -half + 1 + y % Math.max(1, buildWidth - 2), y, 1 + (y / Math.max(1, buildWidth - 2)) % Math.max(1, buildWidth - 2));
            }
            case "enclosure" -> {
                for (int y = 0; y < Math.min(3, height); y++) for (int x = -half; x <= half; x++) for (int z = 0; z < length; z++) if (x == -half || x == half || z == 0 || z == length - 1) {
                    if (z == 0 && x == 0 && y < 2) continue;
                    queueLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, x, y, z);
                }
            }
            case "staircase" -> {
                int steps = Math.min(length, height);
                for (int step = 0; step < steps; step++) {
                    for (int x = -half; x <= half; x++) {
                        for (int fill = 0; fill <= step; fill++) queueLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, x, fill - 1, step);
                    }
                }
            }
            case "cabin" -> {
                queueFloor(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, half, length);
                queueBuildingShell(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, half, length, height, 1, true);
                queueGableRoof(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, half, length, height);
            }
            case "lodge" -> {
                queueFloor(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, half, length);
                queueBuildingShell(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, half, length, height, 1, true);
                queueGableRoof(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, half, length, height);
                for (int x : new int[]{-half + 1, half - 1}) for (int z = 2; z < length - 2; z += 3) queueLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, x, 0, z);
                for (int x = -1; x <= 1; x++) queueLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, x, 0, length - 3);
            }
            case "tavern" -> {
                queueFloor(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, half, length);
                queueBuildingShell(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, half, length, height, 1, true);
                queueGableRoof(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, half, length, height);
                for (int x = -half + 1; x <= half - 1; x++) queueLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, x, 0, length - 3);
            }
            case "market_booth" -> {
                queueFloor(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, half, length);
                for (int x : new int[]{-half, half}) for (int z : new int[]{0, length - 1}) for (int y = 0; y < height; y++) queueLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, x, y, z);
                for (int x = -half; x <= half; x++) {
                    queueLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, x, 0, 0);
                    for (int z = 0; z < length; z++) queueLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, x, height, z);
                }
            }
            case "barn" -> {
                queueFloor(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, half, length);
                queueBuildingShell(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, half, length, height, 3, true);
                queueGableRoof(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, half, length, height);
                for (int x = -half + 1; x <= half - 1; x++) for (int z = 1; z < length - 1; z++) queueLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, x, height - 1, z);
            }
            case "warehouse" -> {
                queueFloor(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, half, length);
                queueBuildingShell(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, half, length, height, 3, true);
                for (int x = -half; x <= half; x++) for (int z = 0; z < length; z++) queueLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, x, height, z);
                for (int z = 2; z < length - 2; z += 3) for (int y = 0; y < 2; y++) for (int x : new int[]{-half + 1, half - 1}) queueLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, x, y, z);
            }
            case "chapel" -> {
                queueFloor(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, half, length);
                queueBuildingShell(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, half, length, height, 1, true);
                queueGableRoof(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, half, length, height);
                for (int z = 2; z < length - 2; z += 3) for (int x : new int[]{-half + 1, half - 1}) queueLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, x, 0, z);
            }
            case "dock" -> {
                for (int z = 0; z < length; z++) for (int x = -half; x <= half; x++) queueLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, x, -1, z);
                for (int z = 0; z < length; z += 4) for (int x : new int[]{-half, half}) for (int y = -3; y <= 0; y++) queueLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, x, y, z);
            }
            case "well" -> {
                for (int x = -1; x <= 1; x++) for (int z = 1; z <= 3; z++) if (Math.abs(x) == 1 || z == 1 || z == 3) queueLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, x, -1, z);
                for (int x : new int[]{-half, half}) for (int z : new int[]{0, length - 1}) for (int y = 0; y < height; y++) queueLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, x, y, z);
                for (int x = -half; x <= half; x++) for (int z = 0; z < length; z++) queueLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, x, height, z);
            }
            case "lighthouse" -> {
                queueBuildingShell(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, half, buildWidth, height, 1, true);
                for (int y = 3; y < height; y += 3) for (int x = -half + 1; x <= half - 1; x++) for (int z = 1; z < buildWidth - 1; z++) queueLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, x, y, z);
                for (int x = -half - 1; x <= half + 1; x++) for (int z = -1; z <= buildWidth; z++) queueLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, x, height, z);
            }
            case "gatehouse" -> {
                for (int x = -half; x <= half; x++) for (int y = 0; y < height; y++) if (Math.abs(x) > 1 || y >= 3) queueLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, x, y, 0);
                for (int side : new int[]{-half, half}) for (int y = 0; y <= height; y++) for (int x = side - 1; x <= side + 1; x++) for (int z = 0; z <= 2; z++) if (x == side - 1 || x == side + 1 || z == 0 || z == 2 || y == height) queueLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, x, y, z);
            }
            case "forge" -> {
                queueFloor(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, half, length);
                queueBuildingShell(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, half, length, height, 3, true);
                for (int x = -half; x <= half; x++) for (int z = 0; z < length; z++) queueLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, x, height, z);
                for (int z = 2; z < length - 1; z++) queueLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, -half + 1, 0, z);
                for (int x = -half; x <= half; x++) queueLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, x, 3, -1);
                for (int y = 0; y < height + 3; y++) queueLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, half - 1, y, length - 2);
            }
            case "manor" -> {
                queueFloor(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, half, length);
                queueBuildingShell(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, half, length, height, 1, true);
                queueGableRoof(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, half, length, height);
                int upper = Math.max(2, height / 2);
                for (int x = -half + 1; x <= half - 1; x++) for (int z = 1; z < length - 1; z++) queueLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, x, upper, z);
                for (int x : new int[]{-half + 1, half - 1}) for (int y = 0; y < 3; y++) queueLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, x, y, -1);
                for (int x = -half; x <= half; x++) queueLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, x, 3, -1);
            }
            case "library" -> {
                queueFloor(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, half, length);
                queueBuildingShell(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, half, length, height, 1, true);
                queueGableRoof(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, half, length, height);
                for (int z = 2; z < length - 2; z += 3) for (int y = 0; y < Math.min(3, height - 1); y++) for (int x : new int[]{-half + 1, half - 1}) queueLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, x, y, z);
                for (int x = -1; x <= 1; x++) queueLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, x, 0, length - 3);
            }
            case "town_hall" -> {
                queueFloor(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, half, length);
                queueBuildingShell(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, half, length, height, 3, true);
                queueGableRoof(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, half, length, height);
                for (int x : new int[]{-half + 1, half - 1}) for (int y = 0; y < 4; y++) queueLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, x, y, -1);
                for (int x = -half; x <= half; x++) queueLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, x, 4, -1);
                for (int x = -half + 2; x <= half - 2; x++) queueLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, x, 0, length - 3);
            }
            case "barracks" -> {
                queueFloor(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, half, length);
                queueBuildingShell(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, half, length, height, 1, true);
                queueGableRoof(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, half, length, height);
                for (int z = 2; z < length - 2; z += 3) for (int x : new int[]{-half + 1, half - 1}) {
                    queueLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, x, 0, z);
                    queueLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, x, 1, z);
                }
                for (int y = 0; y < 3; y++) queueLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, 0, y, length - 2);
            }
            case "windmill" -> {
                int towerHalf = Math.min(2, half);
                for (int y = 0; y < height; y++) for (int x = -towerHalf; x <= towerHalf; x++) for (int z = 0; z <= towerHalf * 2; z++) if (Math.abs(x) == towerHalf || z == 0 || z == towerHalf * 2) {
                    if (z == 0 && x == 0 && y < 2) continue;
                    queueLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, x, y, z);
                }
                for (int x = -towerHalf; x <= towerHalf; x++) for (int z = 0; z <= towerHalf * 2; z++) queueLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, x, height, z);
                int hubY = Math.max(4, height - 2);
                for (int blade = -4; blade <= 4; blade++) {
                    queueLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, blade, hubY, -1);
                    queueLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, 0, hubY + blade, -1);
                }
            }
            case "fishing_hut" -> {
                queueFloor(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, half, length);
                int hutLength = Math.max(5, length - 3);
                queueBuildingShell(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, half, hutLength, height, 1, true);
                queueGableRoof(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, half, hutLength, height);
                for (int z = hutLength; z < length + 4; z++) for (int x = -1; x <= 1; x++) queueLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, x, -1, z);
                for (int z = hutLength; z < length + 4; z += 3) for (int x : new int[]{-1, 1}) for (int y = -2; y <= 0; y++) queueLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, x, y, z);
            }
            case "gazebo" -> {
                queueFloor(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, half, length);
                for (int x : new int[]{-half, half}) for (int z : new int[]{0, length - 1}) for (int y = 0; y < height; y++) queueLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, x, y, z);
                for (int inset = 0; inset <= Math.min(2, half); inset++) {
                    for (int x = -half + inset; x <= half - inset; x++) {
                        for (int z = inset; z < length - inset; z++) {
                            if (x == -half + inset || x == half - inset || z == inset || z == length - inset - 1) queueLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, x, height + inset, z);
                        }
                    }
                }
            }
            case "monument" -> {
                for (int layer = 0; layer < 3; layer++) for (int x = -half + layer; x <= half - layer; x++) for (int z = layer; z < length - layer; z++) queueLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, x, layer - 1, z);
                int centerZ = length / 2;
                for (int y = 2; y < height; y++) for (int x = -1; x <= 1; x++) for (int z = centerZ - 1; z <= centerZ + 1; z++) if (y < 4 || (x == 0 && z == centerZ)) queueLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, x, y, z);
            }
            case "arena" -> {
                queueFloor(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, half, length);
                for (int tier = 0; tier < Math.min(4, height); tier++) {
                    for (int x = -half + tier; x <= half - tier; x++) {
                        for (int z = tier; z < length - tier; z++) {
                            if ((x == -half + tier || x == half - tier || z == tier || z == length - tier - 1) && (z != 0 || Math.abs(x) > 1)) queueLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, x, tier, z);
                        }
                    }
                }
            }
            case "castle" -> {
                int wallHeight = Math.max(4, height - 3);
                for (int y = 0; y < wallHeight; y++) for (int x = -half; x <= half; x++) for (int z = 0; z < length; z++) if (x == -half || x == half || z == 0 || z == length - 1) {
                    if (z == 0 && Math.abs(x) <= 1 && y < 3) continue;
                    queueLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, x, y, z);
                }
                for (int cornerX : new int[]{-half, half}) for (int cornerZ : new int[]{0, length - 1}) {
                    for (int y = 0; y <= height; y++) for (int x = cornerX - 1; x <= cornerX + 1; x++) for (int z = cornerZ - 1; z <= cornerZ + 1; z++) {
                        if (x == cornerX - 1 || x == cornerX + 1 || z == cornerZ - 1 || z == cornerZ + 1 || y == height) queueLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, x, y, z);
                    }
                }
                int keepHalf = Math.min(2, half - 2);
                int keepStart = Math.max(4, length / 2);
                for (int y = 0; y < height - 1; y++) for (int x = -keepHalf; x <= keepHalf; x++) for (int z = keepStart; z < Math.min(length - 2, keepStart + 5); z++) if (x == -keepHalf || x == keepHalf || z == keepStart || z == Math.min(length - 2, keepStart + 5) - 1) {
                    if (z == keepStart && x == 0 && y < 2) continue;
                    queueLocal(baseX, baseY, baseZ, rightX, rightZ, forwardX, forwardZ, x, y, z);
                }
            }
            default -> {}
        }
    }
}
