/*
 * Runs the plugin through start, disable, restart and reload and checks what it writes in its data
 * folder. The first test shows that config.yml and secrets.yml are created, that a companion's
 * save file is rewritten on disable and restored as summoned with its mode, that an old config is
 * migrated on enable, and that /ai reload picks up edits. The second checks that a build started
 * before two restarts keeps its list of work positions in the save file. Both tests work on the
 * same harness across restarts, so the data folder carries state from one phase to the next.
 */
package dev.kirby.aiplayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J1: start and stop, config and secrets written, companions saved on disable and restored, migration, /ai reload. */
class PluginStartTest {
    @TempDir Path root;

    @Test
    void startSaveRestoreMigrateAndReload() throws Exception {
        try (StandinServerHarness harness = new StandinServerHarness(root.toFile())) {
            assertTrue(harness.dataFile("config.yml").isFile());
            // A fresh data folder gets a secrets.yml holding a default key text.
            assertEquals("PASTE-A-NEW-KEY-HERE", yaml(harness.dataFile("secrets.yml")).getString("openai-api-key"));
            assertNotNull(harness.companion("Nova"));

            harness.command("/ai summon Nova");
            harness.command("/ai stay");
            // Deleted on purpose, so the file read after the restart can only come from the save
            // on disable.
            Files.delete(harness.dataFile("companions/nova.yml").toPath()); // written again on disable
            harness.restart();
            YamlConfiguration saved = yaml(harness.dataFile("companions/nova.yml"));
            assertEquals("STAY", saved.getString("mode"));
            assertNotNull(saved.getString("entity-uuid"));
            CompanionManager restored = harness.companion("Nova");
            assertTrue(restored.summoned());
            assertEquals(CompanionManager.Mode.STAY, restored.mode());

            harness.server.disablePlugins();
            // An old-format config with version 0; after enable the gathering radius is expected
            // to become 36, the arena radius 64.0 and the version 256.
            Files.writeString(harness.dataFile("config.yml").toPath(),
                    "config-version: 0\nactions:\n  gathering-radius: 18\nhunger-games:\n  arena-radius: 192.0\n");
            harness.enable();
            YamlConfiguration migrated = yaml(harness.dataFile("config.yml"));
            assertEquals(36, migrated.getInt("actions.gathering-radius"));
            assertEquals(64.0, migrated.getDouble("hunger-games.arena-radius"));
            assertEquals(256, migrated.getInt("config-version"));
            // Migration must not lose the summoned companion restored from its save file.
            assertTrue(harness.companion("Nova").summoned(), "summoned companion is back after a restart");

            // Written while the plugin runs; only /ai reload makes the status report show the new
            // model.
            Files.writeString(harness.dataFile("config.yml").toPath(), "config-version: 256\nai:\n  model: reloaded-model\n");
            assertTrue(harness.command("/ai reload").contains("reloaded"));
            assertTrue(harness.command("/ai status").contains("model: reloaded-model"));
        }
    }

    @Test
    void buildInProgressKeepsItsWorkPositionsOverRestarts() throws Exception {
        try (StandinServerHarness harness = new StandinServerHarness(root.toFile())) {
            harness.command("/ai summon Nova");
            harness.command("/ai build tower cobblestone 5 5 10");
            harness.tick(60);
            harness.restart();
            harness.tick(40);
            harness.restart();
            // After about 60 ticks of building and two restarts, the save still holds the build's
            // work positions.
            assertFalse(yaml(harness.dataFile("companions/nova.yml")).getStringList("task.build-work-positions").isEmpty());
        }
    }

    private static YamlConfiguration yaml(File file) { return YamlConfiguration.loadConfiguration(file); }
}
