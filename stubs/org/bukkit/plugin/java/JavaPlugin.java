package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Collection;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Stand-in for Bukkit's JavaPlugin: the base of a plug-in's main class, with its data folder
 * (plugins/NAME under the server folder), config.yml, commands and logger.
 */
public abstract class JavaPlugin implements Plugin {

    private Server server;
    private PluginMeta meta;
    private File dataFolder;
    private Logger logger;
    private FileConfiguration config;
    private boolean enabled;

    /** Called once by the plug-in manager, before the plug-in is enabled. */
    public final void init(Server server, PluginMeta meta, Collection<String> commandNames) {
        this.server = server;
        this.meta = meta;
        this.dataFolder = new File(server.getPluginsFolder(), meta.getName());
        this.logger = Logger.getLogger(meta.getName());
        for (String name : commandNames) {
            server.getCommandMap().put(name, new PluginCommand(this));
        }
    }

    /** Calls onEnable when turned on and onDisable when turned off. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable(); else onDisable();
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    @Override
    public final boolean isEnabled() { return enabled; }

    public final Server getServer() { return server; }

    public final PluginMeta getPluginMeta() { return meta; }

    public final File getDataFolder() { return dataFolder; }

    public final Logger getLogger() { return logger; }

    /** The command this plug-in declared under that name in its plugin.yml, or null. */
    public PluginCommand getCommand(String name) {
        PluginCommand command = server.getPluginCommand(name);
        return command != null && command.getPlugin() == this ? command : null;
    }

    /** Copies the config.yml bundled with the plug-in into its data folder, unless one is there. */
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) return;
        try (InputStream bundled = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            if (bundled == null) throw new IllegalArgumentException("No config.yml is bundled with " + meta.getName());
            dataFolder.mkdirs();
            Files.copy(bundled, file.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The data folder's config.yml, read on first use; empty when there is none. */
    @Override
    public FileConfiguration getConfig() {
        // Unlike Bukkit, the bundled config.yml is not set as defaults, so an unset key gives each
        // getter's def.
        if (config == null) {
            config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        }
        return config;
    }
}
