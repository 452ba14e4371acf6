package org.bukkit.plugin;

import org.bukkit.configuration.file.FileConfiguration;

/** Stand-in for Bukkit's Plugin: a plug-in the server loads, enables and disables. */
public interface Plugin {

    boolean isEnabled();

    FileConfiguration getConfig();
}
