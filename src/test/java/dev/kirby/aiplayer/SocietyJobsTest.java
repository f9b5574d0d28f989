/*
 * Checks the longer-running behaviours: independent life with a goal, a plan and remembered
 * places, the autonomous timer, talk between two companions, a coordinated civilization with
 * roles, and the Hunger Games mini-game in its own arena world. Each test summons companions,
 * gives a command, runs a few hundred ticks and then reads the save files, civilization.yml or
 * command output. Hunger Games tests also check that players are moved, protected during a grace
 * period, eliminated on death or quit, and given back their world, game mode and items afterwards,
 * including a player who rejoins later.
 */
package dev.kirby.aiplayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.kirby.standin.entity.StandinPlayer;
import java.io.File;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J11 independent life, J12 social, J13 civilization, J14 Hunger Games, and their rules. */
class SocietyJobsTest {
    @TempDir File dir;

    /**
     * Loads the save file fresh on every call, so each check sees what was last written to disk.
     */
    private YamlConfiguration saved(StandinServerHarness h, String name) {
        return YamlConfiguration.loadConfiguration(h.dataFile("companions/" + h.companion(name).id() + ".yml"));
    }

    /**
     * Sums every stack of one material across all inventory slots, skipping empty slots: stacks of
     * 2 and 1 diamonds give 3.
     */
    private static int count(StandinPlayer player, Material type) {
        return java.util.Arrays.stream(player.getInventory().getContents()).filter(i -> i != null && i.getType() == type).mapToInt(ItemStack::getAmount).sum();
    }

    /**
     * Joins the saved memory lines into one string for substring checks.
     */
    private String memory(StandinServerHarness h, String name) { return String.join("\n", saved(h, name).getStringList("memory")); }

    @Test
    void independentLifeKeepsGoalPlanAndWorldMemory() throws Exception {
        try (StandinServerHarness h = new StandinServerHarness(dir)) {
            h.command("/ai summon Nova");
            h.command("/ai survive");
            h.tick(100);
            assertTrue(h.command("/ai plan").contains("Long-term goal: survive (active)"));
            assertTrue(h.command("/ai needs").contains("Personality:"));
            assertTrue(h.command("/ai status").contains("Long-term goal: survive"));
            h.command("/ai stay");
            // An ordinary order like stay pauses the long-term goal rather than dropping it;
            // resumeplan sets it active again.
            assertEquals("PAUSED", saved(h, "Nova").getString("mind.state"));
            h.command("/ai resumeplan");
            h.tick(100);
            YamlConfiguration nova = saved(h, "Nova");
            assertEquals("SURVIVE", nova.getString("mind.goal"));
            assertEquals("ACTIVE", nova.getString("mind.state"));
            // After the resumed plan runs, the goal's world memory holds at least one remembered
            // place.
            assertFalse(nova.getList("mind.place-data").isEmpty());
            assertTrue(h.command("/ai memory").contains("I remember"));
        }
    }

    /**
     * The config asks for a 5-second interval, but the test expects none of these prompts within
     * 500 ticks (25 seconds at 20 ticks per second) and one by 650 ticks (32.5 seconds), matching
     * an interval of at least 30 seconds.
     */
    @Test
    void autonomousTimerSkipsCompanionThatDoesNotAcceptDecisions() throws Exception {
        try (StandinServerHarness h = new StandinServerHarness(dir)) {
            h.plugin.getConfig().set("ai.autonomous-interval-seconds", 5);
            h.plugin.getConfig().set("ai.prevent-unsolicited-wandering", false);
            h.plugin.getConfig().set("ai.independent-behavior", false);
            h.plugin.saveConfig();
            h.restart();
            h.command("/ai summon Nova");
            h.command("/ai follow");
            h.command("/ai summon Ava");
            // The survive order goes to Ava, summoned last, so her own active goal makes the timer
            // skip her while Nova, only following, gets the prompt.
            h.command("/ai survive");
            h.tick(500);
            assertFalse(memory(h, "Nova").contains("on your own"), "the interval is at least 30 s");
            h.tick(150);
            assertTrue(memory(h, "Nova").contains("Steve: Choose a useful, safe next action on your own."));
            assertFalse(memory(h, "Ava").contains("on your own"), "Ava's own goal is active");
        }
    }

    @Test
    void twoSummonedAIsTalk() throws Exception {
        try (StandinServerHarness h = new StandinServerHarness(dir)) {
            h.command("/ai summon Nova");
            // Socializing needs a second summoned companion close by; with only one it refuses.
            assertTrue(h.command("/ai socialize").contains("No other summoned AI is close enough"));
            h.command("/ai summon Ava");
            h.command("/ai socialize");
            h.tick(200);
            assertTrue(memory(h, "Ava").contains("with Nova"));
            assertTrue(memory(h, "Nova").contains("with Ava"));
        }
    }

    @Test
    void civilizationSettlesAssignsRolesAndBuilds() throws Exception {
        try (StandinServerHarness h = new StandinServerHarness(dir)) {
            h.command("/ai summon Nova");
            h.command("/ai summon Ava");
            h.command("/ai civilization");
            // 1300 ticks give the settlement time to assign roles, place over 50 blocks and
            // harvest at least one.
            h.tick(1300);
            YamlConfiguration civ = YamlConfiguration.loadConfiguration(h.dataFile("civilization.yml"));
            assertTrue(civ.getBoolean("active"));
            assertEquals("builder", civ.getString("roles." + h.companion("Nova").id()));
            assertEquals("lumberer", civ.getString("roles." + h.companion("Ava").id()));
            assertTrue(saved(h, "Nova").getInt("statistics.blocks-placed") > 50);
            assertTrue(saved(h, "Ava").getInt("statistics.blocks-harvested") > 0);
        }
    }

    @Test
    void civilizationStatusAndStop() throws Exception {
        try (StandinServerHarness h = new StandinServerHarness(dir)) {
            h.command("/ai summon Nova");
            h.command("/ai summon Ava");
            assertTrue(h.command("/ai civilization status").contains("No coordinated civilization is active."));
            h.command("/ai civilization");
            h.tick(40);
            // The status line counts both summoned companions as members.
            assertTrue(h.command("/ai civilization status").contains("members: 2;"));
            assertTrue(h.command("/ai civilization stop").contains("Civilization coordination stopped."));
            assertFalse(YamlConfiguration.loadConfiguration(h.dataFile("civilization.yml")).getBoolean("active"));
            // Stopping sets the project inactive in civilization.yml, returns members to FOLLOW
            // and leaves an ending line in memory.
            assertEquals("FOLLOW", saved(h, "Ava").getString("mode"));
            assertTrue(memory(h, "Ava").contains("The coordinated civilization project ended."));
            assertTrue(h.command("/ai civilization stop").contains("No coordinated civilization is currently active."));
        }
    }

    @Test
    void hungerGamesRunInAnArenaAndRestorePlayersAfter() throws Exception {
        try (StandinServerHarness h = new StandinServerHarness(dir)) {
            h.player.getInventory().addItem(new ItemStack(Material.DIAMOND, 3));
            h.command("/ai summon Nova");
            h.command("/ai summon Ava");
            h.command("/aihungergames start");
            World arena = h.player.getWorld();
            // Starting creates a new world with this name prefix and its own folder, places a gold
            // block at 0, spawn height, 0, gives the player a wooden sword in the first slot and
            // moves companions into it.
            assertTrue(arena.getName().startsWith("nova_hunger_games_"));
            assertTrue(arena.getWorldFolder().isDirectory());
            assertEquals(Material.GOLD_BLOCK, arena.getBlockAt(0, arena.getSpawnLocation().getBlockY(), 0).getType());
            assertEquals(Material.WOODEN_SWORD, h.player.getInventory().getItem(0).getType());
            assertEquals(arena, h.companion("Ava").bot().getWorld());
            assertTrue(h.command("/aihungergames bogus").contains("Usage: /aihungergames [start|status|stop]"));
            assertTrue(h.command("/aihungergames stop").contains("Stopped AI Hunger Games with 2 surviving AI."));
            // The return to the main world and the arena cleanup are checked 45 ticks after stop:
            // the world list is back to one, the folder is gone and the diamonds are back.
            h.tick(45);
            assertEquals("world", h.player.getWorld().getName());
            assertTrue(count(h.player, Material.DIAMOND) == 3);
            assertNotEquals(arena, h.companion("Ava").bot().getWorld());
            assertEquals(1, Bukkit.getWorlds().size());
            assertFalse(arena.getWorldFolder().exists());
        }
    }

    @Test
    void hungerGamesNeedTwoAIsAndCancelDamageInTheGracePeriod() throws Exception {
        try (StandinServerHarness h = new StandinServerHarness(dir)) {
            h.command("/ai summon Nova");
            // One companion is not enough, and no arena world is created when starting fails.
            assertTrue(h.command("/aihungergames start").contains("At least two saved AI companions"));
            assertEquals(1, Bukkit.getWorlds().size());
            h.command("/ai summon Ava");
            h.command("/aihungergames start");
            h.player.damage(5, h.companion("Nova").bot());
            h.companion("Ava").bot().damage(5, h.player);
            // Early in the game both hits are cancelled, leaving full health; after 100 ticks the
            // same 5 damage takes the player from 20 to 15.
            assertEquals(20.0, h.player.getHealth());
            assertEquals(h.companion("Ava").bot().getMaxHealth(), h.companion("Ava").bot().getHealth());
            h.tick(100);
            h.player.damage(5, h.companion("Nova").bot());
            assertEquals(15.0, h.player.getHealth());
        }
    }

    @Test
    void hungerGamesEliminateOnDeathOrQuitAndRestoreOnJoin() throws Exception {
        try (StandinServerHarness h = new StandinServerHarness(dir)) {
            StandinPlayer alex = h.server.join("Alex", false);
            alex.getInventory().addItem(new ItemStack(Material.EMERALD, 2));
            h.command("/ai summon Nova");
            h.command("/ai summon Ava");
            h.command("/aihungergames start");
            h.tick(100);
            // The player dies and a second player quits; both are eliminated while the two
            // companions remain, and the dead player watches in spectator mode inside the arena.
            h.player.damage(1000);
            h.server.quit(alex);
            h.tick(3);
            assertTrue(h.command("/aihungergames status").contains("2 remaining — Nova, Ava."));
            assertEquals(GameMode.SPECTATOR, h.player.getGameMode());
            assertTrue(h.player.getWorld().getName().startsWith("nova_hunger_games_"));
            h.command("/aihungergames stop");
            assertEquals(GameMode.SURVIVAL, h.player.getGameMode());
            h.tick(45);
            // A second game starts and stops while the quitter is offline; on rejoin the quitter
            // must get back the two emeralds and no arena sword.
            h.command("/aihungergames start");
            h.command("/aihungergames stop");
            StandinPlayer back = h.server.join("Alex", false);
            h.tick(2);
            assertTrue(count(back, Material.EMERALD) == 2);
            assertEquals(0, count(back, Material.WOODEN_SWORD));
        }
    }
}
