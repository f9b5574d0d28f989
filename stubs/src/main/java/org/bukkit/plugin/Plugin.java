// Part of the stand-in for the Paper server API (paper-api is not served here).
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.Command;
import org.bukkit.configuration.file.FileConfiguration;

public interface Plugin {
    String getName();
    File getDataFolder();
    FileConfiguration getConfig();
    Logger getLogger();
    Server getServer();
    boolean isEnabled();
    void onEnable();
    void onDisable();
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
