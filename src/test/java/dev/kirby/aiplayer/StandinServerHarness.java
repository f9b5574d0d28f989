/*
 * Runs the plugin inside StandinServer for the tests: it captures standard output, starts the
 * server in a given folder, joins one op player, enables the plugin from its plugin.yml and lets
 * tests send commands, chat and ticks. command, chat and tick all go through since, which returns
 * only what was printed during that one action, so tests can assert on replies. restart disables
 * and re-enables the plugin in the same folder, so saved files carry over, and close must run to
 * put System.out back.
 */
package dev.kirby.aiplayer;

import dev.kirby.standin.entity.StandinPlayer;
import dev.kirby.standin.server.StandinServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/** The plugin as the stand-in server loads it: plugin.yml, onEnable, an op player, commands, chat and ticks. */
final class StandinServerHarness implements AutoCloseable {
    final File root;
    final StandinServer server;
    final StandinPlayer player;
    AIPlayerPlugin plugin;
    /**
     * Kept so captured text can still be echoed and the real stream restored in close.
     */
    private final PrintStream originalOut = System.out;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();

    StandinServerHarness(File root) throws Exception {
        this.root = root;
        // Redirected before the server starts, so everything printed from startup on lands in the
        // buffer.
        System.setOut(new PrintStream(output, true, StandardCharsets.UTF_8));
        server = StandinServer.start(root);
        player = server.join("Steve", true);
        enable();
    }

    void enable() throws Exception {
        // Each call makes a new plugin instance and replaces the field, so earlier references go
        // stale; two ticks follow so work scheduled during enable gets to run.
        plugin = (AIPlayerPlugin) server.enable(AIPlayerPlugin.class, AIPlayerPlugin.class.getResource("/plugin.yml"));
        server.tick(2);
    }

    void restart() throws Exception {
        server.disablePlugins();
        enable();
    }

    /**
     * Resolved against the current plugin's data folder, so it still works after a restart.
     */
    File dataFile(String name) { return new File(plugin.getDataFolder(), name); }

    CompanionManager companion(String name) { return plugin.companions().find(name); }

    /** Runs the player's command and returns what was printed meanwhile. */
    String command(String line) { return since(() -> { server.dispatchCommand(player, line); server.tick(1); }); }

    /**
     * Chat gets two ticks rather than one, so a reply produced a tick after the message is still
     * caught.
     */
    String chat(String line) { return since(() -> { player.chat(line); server.tick(2); }); }

    String tick(int ticks) { return since(() -> server.tick(ticks)); }

    /**
     * Returns only the bytes written during the action: if the buffer held 120 bytes before and
     * 180 after, the last 60 are decoded. The text is also echoed to the real output so test logs
     * still show it.
     */
    String since(Runnable action) {
        int start = output.size();
        action.run();
        byte[] all = output.toByteArray();
        String printed = new String(all, start, all.length - start, StandardCharsets.UTF_8);
        originalOut.print(printed);
        return printed;
    }

    /**
     * Plugins are disabled before output is restored, so shutdown messages are still captured.
     */
    @Override public void close() {
        server.disablePlugins();
        System.setOut(originalOut);
    }
}
