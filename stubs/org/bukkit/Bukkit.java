package org.bukkit;

import java.util.Collection;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/** Stand-in for Bukkit's static facade: each call goes to the one running server. */
public final class Bukkit {

    /**
     * It can be replaced at any time here; Bukkit's own setServer refuses a second server.
     */
    private static Server server;

    private Bukkit() {
    }

    /** Set by the host when the server starts; a test sets a fresh server for each run. */
    public static void setServer(Server server) { Bukkit.server = server; }

    public static PluginManager getPluginManager() { return server.getPluginManager(); }

    public static Logger getLogger() { return server.getLogger(); }

    public static BukkitScheduler getScheduler() { return server.getScheduler(); }

    public static World getWorld(String name) { return server.getWorld(name); }

    public static Player getPlayer(UUID id) { return server.getPlayer(id); }

    public static Player getPlayerExact(String name) { return server.getPlayerExact(name); }

    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }

    public static OfflinePlayer getOfflinePlayer(UUID id) { return server.getOfflinePlayer(id); }

    public static OfflinePlayer getOfflinePlayer(String name) { return server.getOfflinePlayer(name); }
}
