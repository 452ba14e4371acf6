package org.bukkit.event;

/** Stand-in for Bukkit's EventPriority: handlers run in this order, MONITOR last. */
public enum EventPriority {
    /**
     * Bukkit also has LOWEST, LOW and HIGH.
     */
    NORMAL,
    HIGHEST,
    MONITOR
}
