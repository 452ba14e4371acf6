package org.bukkit.plugin;

import org.bukkit.configuration.file.FileConfiguration;

/** Stand-in for Bukkit's Plugin: a plug-in the server loads, enables and disables. */
public interface Plugin {

    void onEnable();

    void onDisable();

    boolean isEnabled();

    FileConfiguration getConfig();
}
