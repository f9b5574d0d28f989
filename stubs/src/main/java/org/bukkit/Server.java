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

public interface Server {
    int getCurrentTick();
    BukkitScheduler getScheduler();
    PluginManager getPluginManager();
    Collection<? extends Player> getOnlinePlayers();
    World getWorld(String name);
    List<World> getWorlds();
    World createWorld(WorldCreator creator);
    boolean unloadWorld(World world, boolean save);
    File getWorldContainer();
    Player getPlayer(UUID id);
    Player getPlayerExact(String name);
    Entity getEntity(UUID id);
    CommandSender getConsoleSender();
    int broadcast(Component message);
    Inventory createInventory(InventoryHolder holder, int size, Component title);
}
