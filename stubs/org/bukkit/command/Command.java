package org.bukkit.command;

/** Stand-in for Bukkit's Command: the command that was run, handed to its executor. */
public abstract class Command {
}
