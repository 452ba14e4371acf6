package company.thunder_relay.thundercity;

import company.thunder_relay.thundereconomy.ThunderEconomy;

import host.ConsoleHost;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;

import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs ThunderCityPlugin on the stand-in server as the console host does: ThunderEconomy first
 * (unless a test starts without it), then ThunderCity read from its plugin.yml, its data in a
 * temporary server folder.
 */
abstract class ServerTest {

    /**
     * A fresh folder for each test; restart() and start(boolean) reuse it, which is what lets data
     * outlive a stop.
     */
    @TempDir
    File folder;
    Server server;
    ThunderCityPlugin plugin;
    private final List<Plugin> plugins = new ArrayList<>();
    /** What ThunderCity logged while running in this test. */
    final List<String> log = new ArrayList<>();
    /**
     * Attached to the JVM-wide "ThunderCity" logger in start() and removed in stop(), so a restart
     * does not attach it twice.
     */
    private final Handler logHandler = new Handler() {
        @Override public void publish(LogRecord record) { log.add(record.getMessage()); }
        @Override public void flush() { }
        @Override public void close() { }
    };

    @BeforeEach
    void start() throws Exception {
        start(true);
    }

    void start(boolean economy) throws Exception {
        server = new Server(folder, null);
        Logger.getLogger("ThunderCity").addHandler(logHandler);
        // Added to, not replaced; stop() clears the list so it never holds plugins of an earlier
        // server.
        plugins.addAll(ConsoleHost.loadPlugins(server, economy));
        // ThunderCity is always the last plugin that loadPlugins returns.
        plugin = (ThunderCityPlugin) plugins.get(plugins.size() - 1);
    }

    @AfterEach
    void stop() {
        // A test that calls stop() itself gets stopped again by @AfterEach; the cleared list makes
        // that second call disable nothing.
        ConsoleHost.disablePlugins(server, plugins);
        plugins.clear();
        Logger.getLogger("ThunderCity").removeHandler(logHandler);
    }

    /** Stops the server and starts a new one on the same folder; players must join again. */
    void restart() throws Exception {
        stop();
        start(true);
    }

    Player join(String name) {
        return server.join(name);
    }

    /** Runs the command line (no slash) as the player and returns what they received from it. */
    String run(Player player, String command) {
        // Counted first, so only the replies to this one command are returned.
        int before = player.getMessages().size();
        player.performCommand(command);
        return textOf(player.getMessages().subList(before, player.getMessages().size()));
    }

    /** Everything the player received, one message a line, in plain text. */
    static String text(Player player) {
        return textOf(player.getMessages());
    }

    private static String textOf(List<Component> messages) {
        // Each message ends with "\n", so an empty list gives "".
        return messages.stream().map(m -> Server.plainText(m) + "\n").collect(Collectors.joining());
    }

    /** Founds the city as the mayor and brings each citizen in by invite. */
    void city(String name, Player mayor, Player... citizens) {
        run(mayor, "city create " + name);
        for (Player citizen : citizens) {
            run(mayor, "city invite " + citizen.getName());
            // Colour codes are stripped for the reply, so "&6Rome" is accepted as "Rome".
            run(citizen, "city acceptinvite " + name.replaceAll("&.", ""));
        }
    }

    /** Buys the group as its leader (first group's price) and brings each member in by invite. */
    void group(String name, Player leader, Player... members) {
        // The leader is funded first, so their balance later in a test includes these 20000.
        give(leader, 20000);
        run(leader, "group create " + name);
        run(leader, "group confirmcreate");
        for (Player member : members) {
            run(leader, "group invite " + member.getName());
            run(member, "group acceptinvite " + name.replaceAll("&.", ""));
        }
    }

    /** Fails unless the text holds every one of the parts. */
    static void assertSays(String text, String... parts) {
        for (String part : parts) {
            // Each part may appear anywhere and in any order.
            if (!text.contains(part)) throw new AssertionError("expected \"" + part + "\" in:\n" + text);
        }
    }

    /**
     * Works only when the test started with the economy.
     */
    void give(Player player, double amount) {
        ((ThunderEconomy) server.getPluginManager().getPlugin("ThunderEconomy")).getEconomyManager()
                .deposit(player.getUniqueId(), amount);
    }

    double money(Player player) {
        return ((ThunderEconomy) server.getPluginManager().getPlugin("ThunderEconomy")).getEconomyManager()
                .getBalance(player.getUniqueId());
    }

    /**
     * Each tick is one scheduler step, with no wall-clock time passing.
     */
    void ticks(int count) {
        for (int i = 0; i < count; i++) server.getScheduler().tick();
    }

    /** A data file of the plug-in as it is on disk now. */
    YamlConfiguration data(String name) {
        // Read anew from disk each call, so it shows only what was saved, typically after stop().
        return YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), name));
    }
}
