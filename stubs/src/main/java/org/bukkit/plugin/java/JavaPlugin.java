// Part of the stand-in for the Paper server API (paper-api is not served here).
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginMeta meta;
    private File dataFolder;
    private Logger logger;
    private FileConfiguration config;
    private boolean enabled;

    /** The stand-in's own: the loader hands the plugin its server, meta and data folder. */
    public final void initialize(Server server, PluginMeta meta, File dataFolder) {
        this.server = server; this.meta = meta; this.dataFolder = dataFolder;
        // A plain named logger; Bukkit's plugin logger also prefixes each message with the
        // plugin's name in brackets.
        this.logger = Logger.getLogger(meta.getName());
    }

    /** The stand-in's own: the loader enables and disables the plugin through this. */
    public final void setEnabled(boolean value) {
        if (enabled == value) return;
        enabled = value;
        if (value) onEnable(); else onDisable();
    }

    @Override public final String getName() { return meta.getName(); }
    public final PluginMeta getPluginMeta() { return meta; }
    @Override public final File getDataFolder() { return dataFolder; }
    @Override public final Logger getLogger() { return logger; }
    @Override public final Server getServer() { return server; }
    @Override public final boolean isEnabled() { return enabled; }
    @Override public void onEnable() {}
    @Override public void onDisable() {}
    @Override public boolean onCommand(CommandSender sender, Command command, String label, String[] args) { return false; }

    @Override public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        InputStream defaults = getResource("config.yml");
        if (defaults != null) config.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(defaults, StandardCharsets.UTF_8)));
    }

    public void saveConfig() {
        try { getConfig().save(new File(dataFolder, "config.yml")); }
        catch (IOException exception) { logger.log(Level.SEVERE, "Could not save config.yml", exception); }
    }

    public void saveDefaultConfig() {
        if (!new File(dataFolder, "config.yml").exists()) saveResource("config.yml", false);
    }

    public InputStream getResource(String name) { return getClass().getClassLoader().getResourceAsStream(name); }

    public void saveResource(String name, boolean replace) {
        InputStream in = getResource(name);
        if (in == null) throw new IllegalArgumentException("The embedded resource '" + name + "' cannot be found");
        File out = new File(dataFolder, name);
        try (in) {
            out.getParentFile().mkdirs();
            // An existing file with replace false is skipped silently; Bukkit logs a warning that
            // it already exists.
            if (replace || !out.exists()) Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException exception) { logger.log(Level.SEVERE, "Could not save " + name, exception); }
    }
}
