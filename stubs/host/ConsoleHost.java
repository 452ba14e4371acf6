package host;

import company.thunder_relay.thundereconomy.ThunderEconomy;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

/**
 * Stand-in for a Paper server's console: loads ThunderEconomy (unless --no-economy) and then
 * ThunderCity from its plugin.yml into the stand-in server, ticks it twenty times a second and
 * runs each line typed on standard input on that same thread:
 *
 * <pre>
 * join NAME | quit NAME | NAME /city ARGS... | NAME /group ARGS... | tab NAME /city PARTIAL...
 * NAME TEXT... (chat) | move NAME X Y Z | give NAME AMOUNT | wait SECONDS | stop
 * </pre>
 *
 * Its argument is the server folder (run/ by default); plug-in data lives in FOLDER/plugins/NAME.
 */
public final class ConsoleHost {

    private static final String ECONOMY_DESCRIPTOR = "name: ThunderEconomy\nversion: '1.0'\n"
            + "main: " + ThunderEconomy.class.getName() + "\n";
    /** Marks the end of standard input in the line queue. */
    private static final String END = new String("end of input");
    private static final long TICK_MILLIS = 50;

    private final Server server;
    private long nextTick = System.currentTimeMillis() + TICK_MILLIS;

    private ConsoleHost(Server server) {
        this.server = server;
    }

    public static void main(String[] args) throws Exception {
        List<String> options = new ArrayList<>(Arrays.asList(args));
        boolean economy = !options.remove("--no-economy");
        File folder = new File(options.isEmpty() ? "run" : options.get(0));
        showLogs();

        Server server = new Server(folder, System.out);
        List<Plugin> plugins = loadPlugins(server, economy);
        new ConsoleHost(server).run(readLines());
        disablePlugins(server, plugins);
    }

    /**
     * Makes the server the running one, then loads and enables ThunderEconomy (when asked) and
     * ThunderCity from its plugin.yml. Returns them in that order, ThunderCity last.
     */
    public static List<Plugin> loadPlugins(Server server, boolean economy) throws Exception {
        Bukkit.setServer(server);
        PluginManager manager = server.getPluginManager();
        // ThunderCity soft-depends on ThunderEconomy, so the economy is loaded and enabled first.
        List<Plugin> plugins = new ArrayList<>();
        if (economy) plugins.add(manager.loadPlugin(new StringReader(ECONOMY_DESCRIPTOR)));
        try (Reader descriptor = new InputStreamReader(
                ConsoleHost.class.getClassLoader().getResourceAsStream("plugin.yml"), StandardCharsets.UTF_8)) {
            plugins.add(manager.loadPlugin(descriptor));
        }
        plugins.forEach(manager::enablePlugin);
        return plugins;
    }

    /** Disables in the reverse order, so ThunderCity still has its economy while it stops. */
    public static void disablePlugins(Server server, List<Plugin> plugins) {
        for (int i = plugins.size() - 1; i >= 0; i--) server.getPluginManager().disablePlugin(plugins.get(i));
    }

    /** Prints log records on standard output, in order with everything else. */
    private static void showLogs() {
        LogManager.getLogManager().reset();
        Logger.getLogger("").addHandler(new Handler() {
            @Override public void publish(LogRecord record) {
                System.out.println("[" + record.getLevel() + "] [" + record.getLoggerName() + "] " + record.getMessage());
            }
            @Override public void flush() { System.out.flush(); }
            @Override public void close() { }
        });
    }

    /** Reads standard input on its own thread, so the main thread can keep ticking. */
    private static BlockingQueue<String> readLines() {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (java.io.IOException ignored) {
                // Treated as the end of input.
            }
            lines.add(END);
        }, "console reader");
        reader.setDaemon(true);
        reader.start();
        return lines;
    }

    private void run(BlockingQueue<String> lines) throws InterruptedException {
        while (true) {
            String line = lines.poll(Math.max(0, nextTick - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            if (line == END || "stop".equals(line == null ? null : line.strip())) return;
            if (line != null && !line.isBlank()) {
                try {
                    // Only leading blanks go: a trailing space asks tab for a new, empty argument.
                    handle(line.stripLeading());
                } catch (RuntimeException e) {
                    System.out.println("! " + e);
                }
            }
            tickUntil(System.currentTimeMillis());
        }
    }

    /** Runs every tick that is due by the given time. */
    private void tickUntil(long time) {
        while (nextTick <= time) {
            server.getScheduler().tick();
            nextTick += TICK_MILLIS;
        }
    }

    private void handle(String line) throws InterruptedException {
        String[] words = line.split(" +");
        switch (words[0]) {
            case "join" -> server.join(words[1]);
            case "quit" -> server.quit(online(words[1]));
            case "tab" -> tab(online(words[1]), line.substring(line.indexOf('/') + 1));
            case "move" -> {
                Player player = online(words[1]);
                Location at = player.getLocation();
                player.teleport(new Location(at.getWorld(), Double.parseDouble(words[2]),
                        Double.parseDouble(words[3]), Double.parseDouble(words[4]), at.getYaw(), at.getPitch()));
            }
            case "give" -> give(words[1], Double.parseDouble(words[2]));
            case "wait" -> {
                long until = System.currentTimeMillis() + (long) (Double.parseDouble(words[1]) * 1000);
                while (System.currentTimeMillis() < until) {
                    Thread.sleep(Math.max(1, Math.min(nextTick, until) - System.currentTimeMillis()));
                    tickUntil(System.currentTimeMillis());
                }
            }
            default -> {
                Player player = online(words[0]);
                String rest = line.substring(words[0].length()).strip();
                if (rest.startsWith("/")) player.performCommand(rest.substring(1));
                else player.chat(rest);
            }
        }
    }

    /** Prints what the command's tab completer offers; a trailing space starts an empty argument. */
    private void tab(Player player, String partial) {
        String[] words = partial.split(" ", -1);
        PluginCommand command = server.getPluginCommand(words[0]);
        if (command == null) {
            System.out.println("(no command /" + words[0] + ")");
            return;
        }
        System.out.println("tab: " + command.tabComplete(player, words[0], Arrays.copyOfRange(words, 1, words.length)));
    }

    private void give(String name, double amount) {
        Plugin economy = server.getPluginManager().getPlugin("ThunderEconomy");
        if (economy == null) {
            System.out.println("(ThunderEconomy is not loaded)");
            return;
        }
        ((ThunderEconomy) economy).getEconomyManager().deposit(Bukkit.getOfflinePlayer(name).getUniqueId(), amount);
        System.out.println("* gave " + amount + " to " + name);
    }

    private Player online(String name) {
        Player player = server.getPlayerExact(name);
        if (player == null) throw new IllegalArgumentException(name + " is not online");
        return player;
    }
}
