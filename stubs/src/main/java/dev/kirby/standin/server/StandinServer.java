// Part of the stand-in for the Paper server API: the server behind it (not part of the API).
package dev.kirby.standin.server;

import dev.kirby.standin.entity.StandinEntity;
import dev.kirby.standin.entity.StandinInventory;
import dev.kirby.standin.entity.StandinPlayer;
import dev.kirby.standin.world.StandinWorld;
import io.papermc.paper.plugin.configuration.PluginMeta;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/** The server model: worlds, online players, ticks, scheduler, events, plugins and their commands. */
public class StandinServer implements Server {
    private static volatile StandinServer current;

    private record Meta(String getName, String getVersion) implements PluginMeta {}
    private record PluginCommand(String name, String usage, String permission, String permissionMessage, List<String> aliases, JavaPlugin plugin) {}

    private final File root;
    private final List<StandinWorld> worlds = new CopyOnWriteArrayList<>();
    private final List<StandinPlayer> players = new CopyOnWriteArrayList<>();
    private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final Map<String, Boolean> permissionDefaults = new LinkedHashMap<>();
    private final StandinScheduler scheduler = new StandinScheduler(this);
    private final StandinPluginManager pluginManager = new StandinPluginManager();
    private final CommandSender console = new Console();
    private volatile int tick;

    protected StandinServer(File root) { this.root = root.getAbsoluteFile(); }

    /** Makes the server rooted at the folder (worlds and plugins/ under it) with world "world", and sets Bukkit's server. */
    public static StandinServer start(File root) {
        StandinServer server = new StandinServer(root);
        new File(server.root, "plugins").mkdirs();
        current = server;
        Bukkit.setServer(server);
        server.worlds.add(StandinWorld.create("world", World.Environment.NORMAL));
        return server;
    }

    public static StandinServer get() { return current; }

    /** Whether a non-op holds the permission: those plugin.yml gives `default: true`. */
    public synchronized boolean defaultPermission(String permission) { return permissionDefaults.getOrDefault(permission, false); }

    /** Advances the server n ticks: scheduler tasks, then each world's tick. */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            tick++;
            scheduler.runDue(tick);
            for (StandinWorld world : worlds) world.tick();
        }
    }

    /** Prints a line of what the server shows (messages to players, plugin log). */
    public synchronized void print(String line) {
        System.out.println(line);
        System.out.flush();
    }

    static String plain(Component component) { return PlainTextComponentSerializer.plainText().serialize(component); }

    // ---- players

    /** A player connects next to the spawn of "world": created, added to the world, online, PlayerJoinEvent. */
    public StandinPlayer join(String name, boolean op) {
        StandinWorld world = worlds.get(0);
        Location location = world.getSpawnLocation().clone().add(1, 0, 0);
        StandinPlayer player = StandinPlayer.create(world, location, name, op);
        world.addEntity(player);
        player.setOnline(true);
        players.add(player);
        print(name + " joined the game");
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    /** A player disconnects: PlayerQuitEvent, its inventory view closes, it leaves the online list and its world. */
    public void quit(StandinPlayer player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        player.closeInventory();
        player.setOnline(false);
        players.remove(player);
        if (player.getWorld() instanceof StandinWorld world) world.removeEntity(player);
        print(player.getName() + " left the game");
    }

    /**
     * This is a copy taken at call time, so it does not show later joins or quits; Paper returns
     * an unmodifiable view over the live player list.
     */
    @Override public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(players); }
    @Override public Player getPlayer(UUID id) {
        for (StandinPlayer player : players) if (player.getUniqueId().equals(id)) return player;
        return null;
    }
    @Override public Player getPlayerExact(String name) {
        for (StandinPlayer player : players) if (player.getName().equalsIgnoreCase(name)) return player;
        return null;
    }
    @Override public Entity getEntity(UUID id) {
        for (StandinWorld world : worlds) for (StandinEntity entity : world.entities()) if (entity.getUniqueId().equals(id)) return entity;
        return null;
    }

    // ---- worlds

    @Override public World getWorld(String name) {
        for (StandinWorld world : worlds) if (world.getName().equals(name)) return world;
        return null;
    }
    @Override public List<World> getWorlds() { return List.copyOf(worlds); }
    @Override public World createWorld(WorldCreator creator) {
        World existing = getWorld(creator.name());
        if (existing != null) return existing;
        StandinWorld world = StandinWorld.create(creator.name(), creator.environment());
        world.getWorldFolder().mkdirs();
        worlds.add(world);
        return world;
    }
    /**
     * The save flag is ignored and any loaded world is removed; Bukkit refuses to unload the
     * default world or a world that still has players in it.
     */
    @Override public boolean unloadWorld(World world, boolean save) { return worlds.remove(world); }
    @Override public File getWorldContainer() { return root; }

    // ---- the rest of the server

    @Override public int getCurrentTick() { return tick; }
    @Override public BukkitScheduler getScheduler() { return scheduler; }
    @Override public PluginManager getPluginManager() { return pluginManager; }
    @Override public CommandSender getConsoleSender() { return console; }
    @Override public int broadcast(Component message) {
        print("[broadcast] " + plain(message));
        for (StandinPlayer player : players) player.sendMessage(message);
        return players.size();
    }
    /**
     * The title is ignored here, while Bukkit gives the inventory view that title.
     */
    @Override public Inventory createInventory(InventoryHolder holder, int size, Component title) { return StandinInventory.create(holder, size); }

    private final class Console implements CommandSender {
        @Override public String getName() { return "CONSOLE"; }
        @Override public void sendMessage(String message) { print("[console] " + message); }
        @Override public void sendMessage(Component message) { sendMessage(plain(message)); }
        @Override public boolean hasPermission(String permission) { return true; }
        @Override public boolean isOp() { return true; }
    }

    // ---- plugins

    /** Loads the plugin jar: plugin.yml, its main class through a class loader over the jar, data folder plugins/<name>/, onEnable. */
    public JavaPlugin loadPlugin(File jar) throws IOException, ReflectiveOperationException {
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, StandinServer.class.getClassLoader());
        URL yml = loader.findResource("plugin.yml");
        if (yml == null) throw new IOException(jar + " has no plugin.yml");
        Map<String, Object> description = readYaml(yml);
        return install(Class.forName(String.valueOf(description.get("main")), true, loader), description);
    }

    /** Enables a plugin whose classes are already on the class path, described by the plugin.yml at that URL. */
    public JavaPlugin enable(Class<? extends JavaPlugin> main, URL pluginYml) throws IOException, ReflectiveOperationException {
        return install(main, readYaml(pluginYml));
    }

    private static Map<String, Object> readYaml(URL url) throws IOException {
        try (InputStream in = url.openStream()) {
            Map<String, Object> map = new Yaml().load(in);
            // Only name and main are required here, and version falls back to an empty string;
            // Bukkit rejects a plugin.yml that has no version.
            if (map == null || map.get("name") == null || map.get("main") == null) throw new IOException(url + ": plugin.yml needs name and main");
            return map;
        }
    }

    @SuppressWarnings("unchecked")
    private JavaPlugin install(Class<?> main, Map<String, Object> description) throws ReflectiveOperationException {
        if (!JavaPlugin.class.isAssignableFrom(main)) throw new ClassCastException(main + " does not extend JavaPlugin");
        String name = String.valueOf(description.get("name"));
        JavaPlugin plugin = (JavaPlugin) main.getDeclaredConstructor().newInstance();
        plugin.initialize(this, new Meta(name, String.valueOf(description.getOrDefault("version", ""))), new File(root, "plugins/" + name));
        synchronized (this) {
            if (description.get("commands") instanceof Map<?, ?> declared) declared.forEach((key, value) -> {
                Map<String, Object> c = value instanceof Map<?, ?> m ? (Map<String, Object>) m : Map.of();
                List<String> aliases = new ArrayList<>();
                if (c.get("aliases") instanceof List<?> list) list.forEach(a -> aliases.add(String.valueOf(a).toLowerCase(Locale.ROOT)));
                else if (c.get("aliases") != null) aliases.add(String.valueOf(c.get("aliases")).toLowerCase(Locale.ROOT));
                String commandName = String.valueOf(key).toLowerCase(Locale.ROOT);
                // Commands are stored only under their bare lowercase name and aliases, and a
                // later plugin with the same name replaces this entry; Bukkit also registers each
                // command as pluginname:command and keeps the first plugin's claim on the bare
                // label.
                commands.put(commandName, new PluginCommand(commandName, (String) c.get("usage"), (String) c.get("permission"),
                        (String) c.get("permission-message"), aliases, plugin));
            });
            if (description.get("permissions") instanceof Map<?, ?> declared) declared.forEach((key, value) -> {
                Object def = value instanceof Map<?, ?> m ? m.get("default") : null;
                // A default of `not op` reads as false here, but Bukkit grants such a permission
                // to every non-op; `op` and a missing default give false for non-ops in both.
                permissionDefaults.put(String.valueOf(key), def != null && "true".equalsIgnoreCase(String.valueOf(def)));
            });
        }
        plugins.add(plugin);
        plugin.setEnabled(true);
        return plugin;
    }

    /** Disables every loaded plugin (onDisable), unregisters its listeners and cancels its tasks. */
    public void disablePlugins() {
        // Plugins are disabled in load order; Bukkit disables them in reverse load order.
        for (JavaPlugin plugin : plugins) {
            try { plugin.setEnabled(false); }
            catch (Throwable error) { plugin.getLogger().log(Level.SEVERE, "Error while disabling " + plugin.getName(), error); }
            pluginManager.unregisterPlugin(plugin);
            scheduler.cancelTasks(plugin);
            synchronized (this) { commands.values().removeIf(c -> c.plugin == plugin); }
        }
        plugins.clear();
    }

    /** Runs a command line (with or without its leading '/') for the sender: permission check, onCommand, usage when it returns false. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String line = commandLine.trim();
        if (line.startsWith("/")) line = line.substring(1);
        String[] words = line.split(" +");
        String label = words[0];
        String[] args = java.util.Arrays.copyOfRange(words, 1, words.length);
        PluginCommand command = findCommand(label.toLowerCase(Locale.ROOT));
        if (command == null || !command.plugin.isEnabled()) {
            sender.sendMessage("Unknown command.");
            return false;
        }
        if (command.permission != null && !sender.hasPermission(command.permission)) {
            // The permission-message is sent exactly as written; Bukkit replaces <permission> in
            // it with the permission name.
            sender.sendMessage(command.permissionMessage != null ? command.permissionMessage : "You do not have permission to use this command.");
            return true;
        }
        try {
            if (!command.plugin.onCommand(sender, new Command(command.name), label, args) && command.usage != null && !command.usage.isEmpty())
                for (String usage : command.usage.replace("<command>", label).split("\n")) sender.sendMessage(usage);
        } catch (Throwable error) {
            command.plugin.getLogger().log(Level.SEVERE, "Unhandled exception executing command '" + label + "' in " + command.plugin.getName(), error);
            sender.sendMessage("An internal error occurred while attempting to perform this command.");
        }
        return true;
    }

    private synchronized PluginCommand findCommand(String label) {
        PluginCommand command = commands.get(label);
        if (command != null) return command;
        for (PluginCommand candidate : commands.values()) if (candidate.aliases.contains(label)) return candidate;
        return null;
    }
}
