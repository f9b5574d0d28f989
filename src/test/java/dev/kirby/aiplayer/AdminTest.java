/*
 * Drives the admin /ai commands through the server harness with one summoned companion named Nova,
 * matching on output text for help, player and console status, and performance. It then runs /ai
 * selftest and checks that the world's entity count, the companion's body, its inventory summary
 * and its save file are the same afterwards.
 */
package dev.kirby.aiplayer;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J15: /ai help, status (player and console), performance and selftest. */
class AdminTest {
    @TempDir File dir;

    @Test
    void helpStatusPerformanceAndSelftest() throws Exception {
        try (StandinServerHarness h = new StandinServerHarness(dir)) {
            h.command("/ai summon Nova");
            // Gives the summon time to settle before status reports follow mode.
            h.tick(20);
            CompanionManager nova = h.companion("Nova");
            assertTrue(h.command("/ai help").contains("Rename with /change name <current> to <new>"));
            assertTrue(h.command("/ai status").contains("Nova: I'm currently in follow mode; companions: 1 summoned / 1 saved"));
            // The console has no selected companion, so its status line names none.
            String console = h.since(() -> h.server.dispatchCommand(h.server.getConsoleSender(), "ai status"));
            assertTrue(console.contains("[console] none selected; companions: 1 summoned / 1 saved"));
            // The counter must be at least 1, since the pattern allows no leading zero.
            assertTrue(h.command("/ai performance").matches("(?s).*performance since startup: [1-9]\\d* behavior calls.*"));

            File save = h.dataFile("companions/" + nova.id() + ".yml");
            // These snapshots are compared after the self-test.
            int entities = h.player.getWorld().getEntities().size();
            var body = nova.bot();
            String pack = nova.inventorySummary();
            assertTrue(h.command("/ai selftest").contains("self-test: PASS"));
            // Lets the server remove anything the self-test spawned before counting entities
            // again.
            h.tick(5);
            assertEquals(entities, h.player.getWorld().getEntities().size(), "probe entities removed");
            assertSame(body, nova.bot());
            assertTrue(nova.summoned());
            assertEquals(pack, nova.inventorySummary());
            // The save file must still point at the same body entity.
            assertTrue(Files.readString(save.toPath()).contains("entity-uuid: " + body.getUniqueId()));
        }
    }
}
