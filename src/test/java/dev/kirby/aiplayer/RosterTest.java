/*
 * Exercises the roster of companions: summoning several, listing, selecting one for later /ai
 * orders, renaming with /change name, and removing with /dismiss and /delete, including the allai
 * form that applies to all. Each companion's save file is named by its id, not its name, so the
 * tests find it through saveFile and can check it after renames and restarts. Restarts show that
 * renames, modes and deletions persist while dismissed companions keep their file.
 */
package dev.kirby.aiplayer;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Mannequin;
import org.bukkit.entity.Zombie;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J2: the companion roster, through /ai summon, list, select, /change name, dismiss and delete. */
class RosterTest {
    @TempDir File dir;

    /**
     * Keyed by id, so renaming a companion keeps the same file path.
     */
    private File saveFile(StandinServerHarness h, CompanionManager ai) { return h.dataFile("companions/" + ai.id() + ".yml"); }

    @Test
    void summonSelectRenameAndBackAfterRestart() throws Exception {
        try (StandinServerHarness h = new StandinServerHarness(dir)) {
            h.command("/ai summon Nova");
            h.command("/ai summon Echo");
            CompanionManager nova = h.companion("Nova"), echo = h.companion("Echo");
            // The moving body is a Zombie and what players see is a Mannequin; the server must
            // track the same Zombie under its UUID.
            assertTrue(nova.bot() instanceof Zombie && nova.visual() instanceof Mannequin);
            assertSame(nova.bot(), h.server.getEntity(nova.bot().getUniqueId()));
            assertTrue(h.command("/ai list").contains("Nova (follow), Echo (follow)"));
            // Selecting scopes later /ai orders, so the stay that follows changes the selected
            // companion only and the other keeps following.
            h.command("/ai select Nova");
            h.command("/ai stay");
            assertEquals(CompanionManager.Mode.STAY, nova.mode());
            assertEquals(CompanionManager.Mode.FOLLOW, echo.mode());
            h.command("/change name Echo to Orion");
            // The rename is saved at once; after the restart the companion is found under its new
            // name and not the old one.
            assertEquals("Orion", YamlConfiguration.loadConfiguration(saveFile(h, echo)).getString("name"));
            h.restart();
            h.tick(2);
            CompanionManager orion = h.companion("Orion");
            assertTrue(orion.summoned() && h.companion("Nova").summoned());
            assertEquals(CompanionManager.Mode.STAY, h.companion("Nova").mode());
            assertNull(h.companion("Echo"));
        }
    }

    @Test
    void changeNameRejectsInvalidNamesAndClashes() throws Exception {
        try (StandinServerHarness h = new StandinServerHarness(dir)) {
            h.command("/ai summon Nova");
            h.command("/ai summon Echo");
            // Rejected names: characters outside the allowed form, a name taken by another
            // companion in a different case, and the reserved allai, each leaving the name and
            // save file unchanged.
            assertTrue(h.command("/change name Nova to bad!name").contains("2-16 letters"));
            assertTrue(h.command("/change name Nova to echo").contains("already in use"));
            assertTrue(h.command("/change name Nova to allai").contains("already in use"));
            assertTrue(h.command("/change name Zed to Orion").contains("No AI named Zed"));
            // Without the word "to" the command is not parsed and prints its usage.
            assertTrue(h.command("/change name Nova Orion").contains("Usage"));
            assertNotNull(h.companion("Nova"));
            assertNull(h.companion("Orion"));
            assertEquals("Nova", YamlConfiguration.loadConfiguration(saveFile(h, h.companion("Nova"))).getString("name"));
        }
    }

    @Test
    void dismissAndDeleteOneAndAll() throws Exception {
        try (StandinServerHarness h = new StandinServerHarness(dir)) {
            for (String name : new String[] {"Nova", "Echo", "Orion"}) h.command("/ai summon " + name);
            CompanionManager nova = h.companion("Nova"), echo = h.companion("Echo"), orion = h.companion("Orion");
            // The body is held here because after dismissal the server should no longer know its
            // UUID.
            Zombie echoBody = echo.bot();
            h.command("/dismiss Echo");
            assertFalse(echo.summoned());
            assertNull(h.server.getEntity(echoBody.getUniqueId()));
            // Dismissing removes the body but keeps the save file; deleting removes both the file
            // and the roster entry.
            assertTrue(saveFile(h, echo).isFile());
            assertTrue(h.command("/dismiss Zed").contains("No AI named Zed"));

            File novaFile = saveFile(h, nova);
            assertTrue(h.command("/delete Nova").contains("permanently deleted"));
            assertFalse(novaFile.exists());
            assertNull(h.companion("Nova"));
            assertTrue(orion.summoned());

            // allai applies dismiss, then delete, to every companion left; after delete the roster
            // is empty and nothing returns on restart.
            h.command("/dismiss allai");
            assertFalse(orion.summoned());
            assertTrue(saveFile(h, orion).isFile());
            h.command("/delete allai");
            assertTrue(h.plugin.companions().all().isEmpty());
            assertFalse(saveFile(h, echo).exists() || saveFile(h, orion).exists());
            h.restart();
            h.tick(2);
            assertNull(h.companion("Echo"));
            assertNull(h.companion("Orion"));
        }
    }
}
