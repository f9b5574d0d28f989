/*
 * Drives a companion with movement commands and chat and checks where it ends up after a number of
 * server ticks. One test runs the whole sequence: stay, come, mark a waypoint, go to coordinates,
 * walk north, go to the waypoint by chat, go to spawn, list and forget places, then follow again.
 * Each step starts from the position the last one left, so reordering the steps changes what the
 * distance checks measure. The save file is read directly to confirm the waypoint is written and
 * later removed.
 */
package dev.kirby.aiplayer;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import org.bukkit.Location;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J5: movement orders and named places, by command and by chat. */
class MovementTest {
    @TempDir File dir;

    /**
     * Distance on the ground plane only, ignoring height: a bot at 13.5, -5.5 is hypot(3, 4) = 5
     * blocks from 10.5, -9.5.
     */
    private static double horizontal(CompanionManager ai, double x, double z) {
        Location at = ai.bot().getLocation();
        return Math.hypot(at.getX() - x, at.getZ() - z);
    }

    @Test
    void movesOnOrdersAndRemembersPlaces() throws Exception {
        try (StandinServerHarness h = new StandinServerHarness(dir)) {
            h.command("/ai summon Nova");
            CompanionManager nova = h.companion("Nova");
            File save = h.dataFile("companions/" + nova.id() + ".yml");
            h.command("/ai stay");
            h.player.teleport(new Location(h.player.getWorld(), 10.5, 64, -9.5));
            h.tick(40);
            // The player moved about 14 blocks away, so a companion told to stay should still be
            // more than 8 blocks off after 40 ticks.
            assertTrue(horizontal(nova, 10.5, -9.5) > 8, "stays put");
            h.command("/ai come");
            h.tick(100);
            assertTrue(horizontal(nova, 10.5, -9.5) < 4, "came to the player");
            h.command("/ai mark camp");
            // The mark is written to the save file at once, stored under the waypoint_camp kind.
            assertTrue(Files.readString(save.toPath()).contains("kind: waypoint_camp"));

            // Two coordinates are rejected with a usage message; the full three-number form
            // follows.
            assertTrue(h.command("/ai goto 5 64").contains("Usage"));
            h.command("/ai goto 5 64 15");
            h.tick(160);
            // The goal is the block centre of 5 64 15, hence 5.5 and 15.5.
            assertTrue(horizontal(nova, 5.5, 15.5) < 2.5, "reached 5 64 15");
            h.command("/ai north 8");
            h.tick(80);
            // North is negative Z: from Z about 15.5, eight blocks north brings it to about 7.5,
            // under 10.
            assertTrue(nova.bot().getLocation().getZ() < 10, "went north");

            assertTrue(h.chat("Nova, go to camp").contains("I'll head to camp."));
            h.tick(200);
            assertTrue(horizontal(nova, 10.5, -9.5) < 2.5, "reached camp");
            h.command("/ai spawn");
            h.tick(120);
            assertTrue(horizontal(nova, 0.5, 0.5) < 4, "reached spawn");

            // The place is listed by block coordinates, so the player's 10.5, -9.5 is floored to
            // 10 and -10.
            assertTrue(h.command("/ai waypoints").contains("camp at 10,64,-10"));
            assertTrue(h.command("/ai forgetplace nowhere").contains("No named place"));
            h.command("/ai forgetplace camp");
            assertFalse(Files.readString(save.toPath()).contains("waypoint_camp"));
            // Once forgotten, the chat request for the same place gets the unknown-place reply.
            assertTrue(h.chat("Nova, go to camp").contains("I don't know where camp is"));
            h.command("/ai follow");
            assertEquals(CompanionManager.Mode.FOLLOW, nova.mode());
        }
    }
}
