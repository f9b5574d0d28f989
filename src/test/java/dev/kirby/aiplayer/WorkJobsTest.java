/*
 * Drives a summoned companion named Nova through player commands on a test server harness, then
 * checks blocks, entities, Nova's pack and the printed replies after a set number of ticks. Each
 * test gets a fresh harness in its own temporary directory, with Nova summoned and 20 ticks run
 * before the test starts; the harness is closed afterwards. The pack is read the way a player sees
 * it, through /ai inventory, so every pack() call also opens and closes that inventory and runs
 * one extra server tick. Block counts and bounds scan a fixed square from -24 to 24 in x and z.
 */
package dev.kirby.aiplayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.kirby.standin.entity.StandinEntity;
import dev.kirby.standin.entity.StandinPlayer;
import dev.kirby.standin.world.StandinWorld;
import java.io.File;
import java.nio.file.Files;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.data.Ageable;
import org.bukkit.entity.Animals;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Zombie;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs J6-J10 (combat, resources, items, construction, farming and animals) as a player runs them. */
class WorkJobsTest {
    /**
     * JUnit creates a new temporary directory for each test, and a new harness is built on it.
     */
    @TempDir File dir;
    StandinServerHarness h;
    StandinWorld world;

    @BeforeEach void summon() throws Exception {
        h = new StandinServerHarness(dir);
        world = (StandinWorld) h.player.getWorld();
        h.command("/ai summon Nova");
        h.tick(20);
    }

    @AfterEach void close() { h.close(); }

    @Test void guardKillsANearbyZombie() throws Exception {
        Zombie zombie = world.spawn(new Location(world, 6, 64, 2), Zombie.class);
        h.command("/ai guard");
        h.tick(200);
        // A dead or removed zombie is no longer valid, so this checks the kill; the saved
        // companion file must also record it.
        assertFalse(zombie.isValid());
        assertTrue(Files.readString(savedFile().toPath()).contains("hostile-kills: 1"));
    }

    @Test void gatherTakesTheWholeTreeIntoThePack() {
        h.plugin.getConfig().set("actions.resource-scan-budget", 100000); // the whole volume, not a random sample of it
        String printed = h.command("/ai gather oak_log") + h.tick(1200);
        // The test expects a trunk at x 8, z 8 from y 64 to 68; all five blocks must be air, and
        // the pack must then hold at least five logs.
        for (int y = 64; y <= 68; y++) assertEquals(Material.AIR, world.getBlockAt(8, y, 8).getType(), "log at y " + y);
        assertTrue(pack(Material.OAK_LOG) >= 5);
        // command and tick each return the text printed meanwhile, so the joined string covers the
        // whole 1200-tick job.
        assertFalse(printed.contains("couldn't find"), printed);
    }

    @Test void packFromInventorySmeltedAndCrafted() throws Exception {
        // The raw iron is put in by hand, and the save file must list it before smelting starts.
        edit(pack -> pack.addItem(new ItemStack(Material.RAW_IRON, 3)));
        assertTrue(Files.readString(savedFile().toPath()).contains("type: RAW_IRON"));
        h.command("/ai smelt iron");
        h.tick(200);
        h.command("/ai craft stone_pickaxe");
        h.tick(20);
        assertEquals(3, pack(Material.IRON_INGOT));
        assertEquals(0, pack(Material.RAW_IRON));
        assertEquals(1, pack(Material.STONE_PICKAXE));
        // No item entity may be left in the world, so neither job may drop its output on the
        // ground.
        assertTrue(world.getEntities().stream().noneMatch(e -> e.getType() == EntityType.ITEM));
    }

    @Test void lightAreaPlacesEveryTorchItSpends() {
        for (int x = -6; x <= 6; x++) for (int z = -6; z <= 6; z++) world.getBlockAt(x, 67, z).setType(Material.STONE);
        int before = pack(Material.TORCH);
        h.command("/ai lightarea");
        h.tick(600);
        // Torches are counted only at y 64; every torch missing from the pack must be one of
        // these, so before minus placed must equal what remains.
        int placed = count(Material.TORCH, 64, 64);
        assertTrue(placed >= 4, "torches " + placed);
        assertEquals(before - placed, pack(Material.TORCH));
    }

    @Test void farmHarvestsAndReplantsBreedFeedsAndHuntKeepsStock() {
        // Three fully grown wheat crops at x 3 to 5, z -3: the block data is read, set to its
        // maximum age and written back.
        for (int x = 3; x <= 5; x++) {
            world.getBlockAt(x, 64, -3).setType(Material.WHEAT);
            Ageable crop = (Ageable) world.getBlockAt(x, 64, -3).getBlockData();
            crop.setAge(crop.getMaximumAge());
            world.getBlockAt(x, 64, -3).setBlockData(crop);
        }
        h.command("/ai farm");
        h.tick(300);
        assertTrue(pack(Material.WHEAT) >= 3);
        // The middle crop must be replanted: still wheat, back at age 0.
        assertEquals(0, ((Ageable) world.getBlockAt(4, 64, -3).getBlockData()).getAge());
        assertEquals(Material.WHEAT, world.getBlockAt(4, 64, -3).getType());

        h.command("/ai breed cows");
        h.tick(300);
        assertEquals(2, world.getEntities().stream().filter(e -> e instanceof Animals a && a.getType() == EntityType.COW && a.isLoveMode()).count());

        for (int i = 0; i < 3; i++) world.addEntity(StandinEntity.createAnimal(world, new Location(world, i - 2, 64, -5), EntityType.COW));
        h.command("/ai follow"); // back from looking for feed, where the trees' leaves don't hide the herd
        h.tick(200);
        h.command("/ai hunt cows");
        h.tick(1200);
        assertTrue(world.getEntities().stream().filter(e -> e.getType() == EntityType.COW).count() >= 2); // the breeding stock stays
        assertTrue(pack(Material.BEEF) > 0);
    }

    @Test void raidAndHuntOfANamedPlayerNeedRaidPermission() {
        StandinPlayer alex = h.server.join("Alex", false);
        // since runs the block and returns what was printed meanwhile, which here holds both
        // refusals sent to Alex.
        String refused = h.since(() -> {
            h.server.dispatchCommand(alex, "/ai raid Steve");
            h.server.dispatchCommand(alex, "/ai hunt Steve");
            h.server.tick(100);
        });
        assertTrue(refused.contains("[to Alex] Operator raid permission is required."), refused);
        assertTrue(refused.contains("[to Alex] Operator raid permission is required to hunt a named player or AI."), refused);
        // Neither refused command may take effect: Nova stays in FOLLOW and the harness player
        // keeps 20 health.
        assertEquals(CompanionManager.Mode.FOLLOW, h.companion("Nova").mode());
        assertEquals(20.0, h.player.getHealth());

        // The same raid is accepted when the harness's own player sends it, and the output must
        // then show Alex killed.
        h.command("/ai raid Alex");
        String raid = h.tick(200);
        assertEquals(CompanionManager.Mode.RAID, h.companion("Nova").mode());
        assertTrue(raid.contains("Alex was slain by Zombie"), raid);
    }

    @Test void unknownGatherTargetAndCraftItemAreRefused() {
        // The plank count taken beforehand proves that a refused craft spent nothing.
        int planks = pack(Material.OAK_PLANKS);
        assertTrue(h.command("/ai gather unobtainium").contains("That is not an allowed gathering target."));
        assertTrue(h.command("/ai craft flux_capacitor").contains("recipe is not supported or the item name was not recognized"));
        h.tick(100);
        assertEquals(CompanionManager.Mode.FOLLOW, h.companion("Nova").mode());
        assertEquals(planks, pack(Material.OAK_PLANKS));
    }

    @Test void buildWithDefaultMaterialThenWithMaterialAndSizes() {
        // Planks already standing between y 63 and 70 are subtracted, so only the new wall is
        // counted.
        int planks = pack(Material.OAK_PLANKS), placedPlanks = count(Material.OAK_PLANKS, 63, 70);
        h.command("/ai build wall");
        h.tick(1000);
        int wall = count(Material.OAK_PLANKS, 63, 70) - placedPlanks;
        assertTrue(wall > 10, "wall " + wall);
        // Every plank placed must have come out of the pack.
        assertEquals(planks - wall, pack(Material.OAK_PLANKS));

        int cobble = pack(Material.COBBLESTONE);
        // The material comes first and the sizes after it; the check below relies only on the
        // first two sizes giving a 5 by 5 footprint at y 64.
        h.command("/ai build platform cobblestone 5 5 3");
        h.tick(1000);
        assertEquals(cobble - count(Material.COBBLESTONE, 60, 70), pack(Material.COBBLESTONE));
        // bounds returns min x, max x, min z and max z, so a side length is max minus min plus
        // one, e.g. -2 to 2 gives 5.
        int[] box = bounds(Material.COBBLESTONE, 64);
        assertEquals(5, box[1] - box[0] + 1);
        assertEquals(5, box[3] - box[2] + 1);
    }

    @Test void smeltingWithoutInputOrFuelIsReported() {
        assertTrue(h.command("/ai smelt iron").contains("Nova needs a supported smelting input in its pack."));
        // Cobblestone is not among the fuels named in the reply, so the second smelt must fail on
        // fuel and leave the iron raw.
        edit(pack -> { pack.clear(); pack.addItem(new ItemStack(Material.RAW_IRON, 2), new ItemStack(Material.COBBLESTONE, 8)); });
        String printed = h.command("/ai smelt iron") + h.tick(200);
        assertTrue(printed.contains("I don't have enough coal, charcoal, or spare wood for fuel"), printed);
        assertEquals(2, pack(Material.RAW_IRON));
        assertEquals(0, pack(Material.IRON_INGOT));
    }

    /**
     * listFiles gives no set order, so this relies on Nova's file being the only one in the
     * companions folder.
     */
    private File savedFile() { return h.dataFile("companions").listFiles()[0]; }

    /** Opens Nova's pack as the player does, changes it and closes it. */
    private void edit(java.util.function.Consumer<Inventory> change) {
        // Opening the pack through the command makes it the player's top inventory.
        h.command("/ai inventory");
        change.accept(h.player.getOpenInventory().getTopInventory());
        // The close and the one server tick run inside since, whose captured text is discarded
        // here.
        h.since(() -> { h.player.closeInventory(); h.server.tick(1); });
    }

    /** How many of the material Nova's pack shows when the player opens it. */
    private int pack(Material material) {
        // A one-element array, because the lambda can only capture effectively final locals.
        int[] total = {0};
        edit(pack -> { for (ItemStack stack : pack.getContents()) if (stack != null && stack.getType() == material) total[0] += stack.getAmount(); });
        return total[0];
    }

    private int count(Material material, int fromY, int toY) {
        int found = 0;
        // With the range 63 to 70 this reads 49 × 49 × 8 = 19208 blocks.
        for (int x = -24; x <= 24; x++) for (int z = -24; z <= 24; z++) for (int y = fromY; y <= toY; y++)
            if (world.getBlockAt(x, y, z).getType() == material) found++;
        return found;
    }

    private int[] bounds(Material material, int y) {
        // Starting min at 99 and max at -99 lets the first match set all four values; with no
        // match the box stays inverted and a side works out to -99 - 99 + 1 = -197.
        int[] box = {99, -99, 99, -99};
        for (int x = -24; x <= 24; x++) for (int z = -24; z <= 24; z++) if (world.getBlockAt(x, y, z).getType() == material) {
            box[0] = Math.min(box[0], x); box[1] = Math.max(box[1], x); box[2] = Math.min(box[2], z); box[3] = Math.max(box[3], z);
        }
        return box;
    }
}
