/*
 * Checks that chat lines and /ai ask reach the companions, get spoken replies and are carried out
 * or only answered. The helpers read the companion's saved inventory and search the blocks around
 * its body for a placed torch, so a test can tell whether an order was actually carried out. Other
 * tests check that messages holding private details are blocked and never stored, that allai
 * reaches only summoned companions, and that questions leave mode and surroundings unchanged.
 */
package dev.kirby.aiplayer;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J3: chat lines and /ai ask turn into the offline brain's decision, spoken and carried out. */
class TalkingTest {
    @TempDir File dir;

    private static File saveFile(StandinServerHarness h, CompanionManager ai) { return h.dataFile("companions/" + ai.id() + ".yml"); }

    private static int torches(StandinServerHarness h, CompanionManager ai) {
        // Saved inventory entries come back as ItemStack objects, so each is cast before summing
        // the torch amounts.
        List<?> pack = YamlConfiguration.loadConfiguration(saveFile(h, ai)).getList("inventory-stacks");
        return pack.stream().map(ItemStack.class::cast).filter(s -> s.getType() == Material.TORCH).mapToInt(ItemStack::getAmount).sum();
    }

    /**
     * Looks for a torch within a 7 by 5 by 7 box around the body's block.
     */
    private static boolean torchNear(StandinServerHarness h, CompanionManager ai) {
        var at = ai.bot().getLocation();
        for (int x = -3; x <= 3; x++) for (int y = -2; y <= 2; y++) for (int z = -3; z <= 3; z++)
            if (at.getWorld().getBlockAt(at.getBlockX() + x, at.getBlockY() + y, at.getBlockZ() + z).getType() == Material.TORCH) return true;
        return false;
    }

    @Test
    void chatOrderIsSpokenAndCarriedOut() throws Exception {
        try (StandinServerHarness h = new StandinServerHarness(dir)) {
            h.command("/ai summon Nova");
            CompanionManager nova = h.companion("Nova");
            // The count before the order, so exactly one torch must be used by placing it.
            int before = torches(h, nova);
            assertTrue(h.chat("Nova, place a torch").contains("<Nova> I'll place a torch."));
            h.tick(40);
            assertTrue(torchNear(h, nova));
            assertEquals(before - 1, torches(h, nova));
            assertTrue(h.command("/ai ask how do I craft a furnace").contains("Blast furnaces smelt ores"));
            String saved = Files.readString(saveFile(h, nova).toPath());
            // Both requests reach the companion's memory in the save file with the speaker's name
            // in front.
            assertTrue(saved.contains("Steve: place a torch") && saved.contains("Steve: how do I craft a furnace"));
        }
    }

    @Test
    void privateInformationIsBlockedAndNothingSent() throws Exception {
        try (StandinServerHarness h = new StandinServerHarness(dir)) {
            h.command("/ai summon Nova");
            CompanionManager nova = h.companion("Nova");
            String out = h.chat("Nova, my password is hunter22");
            // A blocked message is neither shown as the player's chat nor answered by the
            // companion.
            assertTrue(out.contains("blocked that message"));
            assertFalse(out.contains("<Steve>") || out.contains("<Nova>"));
            // The same blocking applies to allai chat and to /ai ask, whose reply says the text
            // was not sent.
            assertTrue(h.chat("allai, email me at kid@example.com").contains("blocked that message"));
            assertTrue(h.command("/ai ask my key is sk-proj-abcdefghijkl").contains("not sent to the AI"));
            h.command("/ai stay");
            String saved = Files.readString(saveFile(h, nova).toPath());
            // None of the blocked text may appear in the save file or in the companion's in-memory
            // snapshot.
            assertFalse(saved.contains("hunter22") || saved.contains("example.com") || saved.contains("sk-proj"));
            assertTrue(nova.memorySnapshot().stream().noneMatch(line -> line.contains("hunter22")));
        }
    }

    @Test
    void allaiReachesEverySummonedAi() throws Exception {
        try (StandinServerHarness h = new StandinServerHarness(dir)) {
            for (String name : new String[] {"Nova", "Echo", "Orion"}) h.command("/ai summon " + name);
            // A dismissed companion does not answer allai and keeps its state, while every
            // summoned one switches to STAY.
            h.command("/dismiss Orion");
            String out = h.chat("allai, stay here");
            assertTrue(out.contains("<Nova> I'll stay here.") && out.contains("<Echo> I'll stay here."));
            assertEquals(CompanionManager.Mode.STAY, h.companion("Nova").mode());
            assertEquals(CompanionManager.Mode.STAY, h.companion("Echo").mode());
            assertFalse(h.companion("Orion").summoned());
            assertFalse(out.contains("<Orion>"));
        }
    }

    @Test
    void questionIsAnsweredNotActedOn() throws Exception {
        try (StandinServerHarness h = new StandinServerHarness(dir)) {
            h.command("/ai summon Nova");
            CompanionManager nova = h.companion("Nova");
            assertTrue(h.chat("Nova, do you know how to build a house?").contains("Yes, I can."));
            assertTrue(h.chat("Nova, what should we build?").contains("A cabin or a stone tower"));
            // A how-to question about placing a torch gets a reply, and 40 ticks later no torch
            // has been placed and the companion still follows, also in its saved mode.
            assertTrue(h.chat("Nova, how do I place a torch?").contains("<Nova>"));
            h.tick(40);
            assertEquals(CompanionManager.Mode.FOLLOW, nova.mode());
            assertFalse(torchNear(h, nova));
            assertTrue(Files.readString(saveFile(h, nova).toPath()).contains("mode: FOLLOW"));
        }
    }
}
