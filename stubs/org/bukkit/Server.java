package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Stand-in for a Paper server: one world, the players it has seen and those online, the plug-ins
 * and their commands, the console and the scheduler. Its folder holds plugins/ and players.yml
 * (the id and name of each player who ever joined). What players and the console receive is
 * printed on the transcript, when one is given.
 */
public class Server {

    private final File folder;
    private final PrintStream transcript;
    private final Logger logger = Logger.getLogger("Minecraft");
    private final ConsoleCommandSender console = new ConsoleCommandSender(this);
    private final PluginManager pluginManager = new PluginManager(this);
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final World world = new World("world");
    private final Map<UUID, Player> known = new LinkedHashMap<>();
    private final Map<UUID, Player> online = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final YamlConfiguration players;

    /**
     * A server in that folder, which knows the players who joined in its earlier starts;
     * transcript may be null to print nothing.
     */
    public Server(File folder, PrintStream transcript) {
        this.folder = folder;
        this.transcript = transcript;
        this.players = YamlConfiguration.loadConfiguration(playersFile());
        for (String id : players.getKeys(false)) {
            UUID uuid = UUID.fromString(id);
            // Only ids and names are saved, so a player from an earlier start rejoins at spawn; a
            // real server keeps where they stood.
            known.put(uuid, new Player(this, uuid, players.getString(id), spawn(), true));
        }
    }

    private File playersFile() { return new File(folder, "players.yml"); }

    private Location spawn() { return new Location(world, 0.5, 64, 0.5, 0, 0); }

    public File getPluginsFolder() { return new File(folder, "plugins"); }

    public Logger getLogger() { return logger; }

    public ConsoleCommandSender getConsoleSender() { return console; }

    public PluginManager getPluginManager() { return pluginManager; }

    public BukkitScheduler getScheduler() { return scheduler; }

    public World getWorld(String name) {
        return world.getName().equals(name) ? world : null;
    }

    /** The online player with that id, or null. */
    public Player getPlayer(UUID id) {
        return online.get(id);
    }

    /** The online player with exactly that name, ignoring case, or null. */
    public Player getPlayerExact(String name) {
        return online.values().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public Collection<Player> getOnlinePlayers() {
        return Collections.unmodifiableCollection(online.values());
    }

    /** The player seen with that id, or a profile the server knows no name for. */
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player seen = known.get(id);
        return seen != null ? seen : new UnknownPlayer(id);
    }

    /** The player seen with that name, ignoring case, or the profile of that name's offline id. */
    public OfflinePlayer getOfflinePlayer(String name) {
        // A name never seen gets the offline-mode id here; an online-mode server looks the name up
        // instead.
        return known.values().stream().filter(p -> p.getName().equalsIgnoreCase(name))
                .findFirst().map(p -> (OfflinePlayer) p).orElseGet(() -> new UnknownPlayer(offlineId(name)));
    }

    /** The id an offline-mode server gives a player name. */
    private static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** Commands by name, as the plug-ins' plugin.yml declare them. */
    public Map<String, PluginCommand> getCommandMap() { return commands; }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    /**
     * Runs a command line (no leading slash) as the sender. An unknown command tells the sender so
     * and returns false.
     */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ");
        PluginCommand command = getPluginCommand(words[0]);
        if (command == null) {
            sender.sendMessage(Component.text("There is no /" + words[0] + " command on this server."));
            return false;
        }
        String[] args = new String[words.length - 1];
        System.arraycopy(words, 1, args, 0, args.length);
        command.execute(sender, words[0], args);
        return true;
    }

    /**
     * Brings the player of that name online at the world's spawn the first time, where they left
     * afterwards, and fires PlayerJoinEvent. A first join is written to players.yml.
     */
    public Player join(String name) {
        OfflinePlayer profile = getOfflinePlayer(name);
        Player player = profile instanceof Player seen ? seen
                : new Player(this, offlineId(name), name, spawn(), false);
        if (known.put(player.getUniqueId(), player) == null) {
            players.set(player.getUniqueId().toString(), player.getName());
            try {
                players.save(playersFile());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        online.put(player.getUniqueId(), player);
        print("* " + player.getName() + " joined the game");
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(Player player) {
        online.remove(player.getUniqueId());
        print("* " + player.getName() + " left the game");
    }

    /** Prints one line on the transcript. */
    public void print(String line) {
        if (transcript != null) transcript.println(line);
    }

    /** The message as plain text, without colours or click actions. */
    public static String plainText(Component message) {
        return ChatColor.stripColor(LegacyComponentSerializer.legacySection().serialize(message));
    }

    /** A profile the server has never seen: no name, never online. */
    private record UnknownPlayer(UUID id) implements OfflinePlayer {
        @Override public UUID getUniqueId() { return id; }
        @Override public String getName() { return null; }
        @Override public Player getPlayer() { return null; }
        @Override public boolean hasPlayedBefore() { return false; }
        @Override public boolean isOnline() { return false; }
    }
}
