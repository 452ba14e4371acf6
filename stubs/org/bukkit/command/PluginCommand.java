package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.Plugin;

/**
 * Stand-in for Bukkit's PluginCommand: a command declared in a plugin.yml, run through the
 * executor and tab completer its plug-in sets.
 */
public class PluginCommand extends Command {

    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(Plugin owner) {
        this.owner = owner;
    }

    public Plugin getPlugin() { return owner; }

    public void setExecutor(CommandExecutor executor) { this.executor = executor; }

    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }

    /** Runs the command; false when no executor is set or the executor reports misuse. */
    public boolean execute(CommandSender sender, String label, String[] args) {
        // Bukkit falls back to the plug-in itself and refuses a disabled one.
        return executor != null && executor.onCommand(sender, this, label, args);
    }

    /** The completions for the last of args; none when no completer is set. */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        return completer == null ? List.of() : completer.onTabComplete(sender, this, alias, args);
    }
}
