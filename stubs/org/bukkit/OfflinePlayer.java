package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

/** Stand-in for Bukkit's OfflinePlayer: a player's profile, whether online or not. */
public interface OfflinePlayer {

    UUID getUniqueId();

    /** Null when the server has never seen this player. */
    String getName();

    /** The online player, or null when offline. */
    Player getPlayer();

    boolean hasPlayedBefore();

    boolean isOnline();
}
