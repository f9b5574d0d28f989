// Part of the stand-in for the Paper server API (paper-api is not served here).
package org.bukkit;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/** Static access to the one running server, as the plugin reaches it. */
public final class Bukkit {
    private static Server server;

    private Bukkit() {}

    public static Server getServer() { return server; }
    /**
     * This replaces any earlier server, where Bukkit's setServer throws once a server is set.
     */
    public static void setServer(Server value) { server = value; }

    public static int getCurrentTick() { return server.getCurrentTick(); }
    public static BukkitScheduler getScheduler() { return server.getScheduler(); }
    public static PluginManager getPluginManager() { return server.getPluginManager(); }
    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
    public static World getWorld(String name) { return server.getWorld(name); }
    public static List<World> getWorlds() { return server.getWorlds(); }
    public static World createWorld(WorldCreator creator) { return server.createWorld(creator); }
    public static boolean unloadWorld(World world, boolean save) { return server.unloadWorld(world, save); }
    public static File getWorldContainer() { return server.getWorldContainer(); }
    public static Player getPlayer(UUID id) { return server.getPlayer(id); }
    public static Player getPlayerExact(String name) { return server.getPlayerExact(name); }
    public static Entity getEntity(UUID id) { return server.getEntity(id); }
    public static CommandSender getConsoleSender() { return server.getConsoleSender(); }
    public static int broadcast(Component message) { return server.broadcast(message); }
    public static Inventory createInventory(InventoryHolder holder, int size, Component title) { return server.createInventory(holder, size, title); }
}
