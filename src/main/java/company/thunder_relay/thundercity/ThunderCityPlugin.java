/*
 * Starts and stops the city plugin: onEnable saves the default config, creates and loads the city,
 * group and vote managers in that order, starts the vote expiry checker, tries to hook the
 * optional economy plugin, then wires the /city and /group commands and the chat and join
 * listeners. The vote manager is built with the city manager, so the city manager must exist
 * first. onDisable stops the vote manager and saves cities and groups. A static instance and lazy
 * getters let other classes reach these shared objects after enable.
 */
package company.thunder_relay.thundercity;

import company.thunder_relay.thundercity.command.CityCommand;
import company.thunder_relay.thundercity.command.GroupCommand;
import company.thunder_relay.thundercity.economy.EconomyBridge;
import company.thunder_relay.thundercity.listener.ChatListener;
import company.thunder_relay.thundercity.listener.JoinListener;
import company.thunder_relay.thundercity.manager.CityManager;
import company.thunder_relay.thundercity.manager.GroupManager;
import company.thunder_relay.thundercity.manager.VoteManager;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * ThunderCity - a city & group system for Paper.
 *
 * City and group banks are available when ThunderEconomy is installed.
 */
public final class ThunderCityPlugin extends JavaPlugin {

    /**
     * Set at the start of onEnable, so getInstance returns null before the plugin is enabled.
     */
    private static ThunderCityPlugin instance;

    private CityManager cityManager;
    private GroupManager groupManager;
    private VoteManager voteManager;
    private EconomyBridge economy;

    @Override
    public void onEnable() {
        instance = this;
        printBanner();

        // Runs before any manager is created, so a config file is written to the data folder when
        // none exists yet.
        saveDefaultConfig();

        this.cityManager = new CityManager(this);
        cityManager.load();

        this.groupManager = new GroupManager(this);
        groupManager.load();

        this.voteManager = new VoteManager(this, cityManager);
        voteManager.load();
        voteManager.startExpiryChecker();

        // May be null here; the commands below receive this startup value, while getEconomy can
        // still pick up a hook later.
        this.economy = EconomyBridge.tryHook();
        if (economy != null) {
            getLogger().info("Hooked into ThunderEconomy \u2014 city & group banks enabled.");
        } else {
            getLogger().warning("ThunderEconomy not found! Bank commands will be disabled.");
        }

        // /city (city + vote management)
        CityCommand cityCommand = new CityCommand(this, cityManager, voteManager, economy);
        // getCommand returns null when the command is not declared in the plugin descriptor, so
        // each registration is skipped rather than failing enable.
        PluginCommand cityCmd = getCommand("city");
        if (cityCmd != null) {
            cityCmd.setExecutor(cityCommand);
            cityCmd.setTabCompleter(cityCommand);
        }

        // /group
        GroupCommand groupCommand = new GroupCommand(this, groupManager, economy);
        PluginCommand groupCmd = getCommand("group");
        if (groupCmd != null) {
            groupCmd.setExecutor(groupCommand);
            groupCmd.setTabCompleter(groupCommand);
        }

        // City tag prefix in chat.
        getServer().getPluginManager().registerEvents(new ChatListener(cityManager), this);
        // Vote handling for joining players.
        getServer().getPluginManager().registerEvents(
                new JoinListener(voteManager), this);

        getLogger().info("ThunderCity enabled - " + cityManager.getCities().size()
                + " cities, " + groupManager.getGroups().size() + " groups.");
    }

    @Override
    public void onDisable() {
        // Each manager is null-checked because onDisable can run after onEnable failed before
        // assigning it; the vote manager is stopped before the city and group data are saved.
        if (voteManager != null) voteManager.stop();
        if (cityManager != null) cityManager.save();
        if (groupManager != null) groupManager.save();
        getLogger().info("ThunderCity disabled.");
    }

    /**
     * Writes a blank line, a coloured name line with the version from the plugin metadata, two
     * info lines and another blank line to the console.
     */
    private void printBanner() {
        ConsoleCommandSender console = getServer().getConsoleSender();
        String version = getPluginMeta().getVersion();
        console.sendMessage(Component.empty());
        console.sendMessage(Component.text("  \u26a1 ", NamedTextColor.GOLD)
                .append(Component.text("T", NamedTextColor.GOLD, TextDecoration.BOLD))
                .append(Component.text("hunder", NamedTextColor.YELLOW, TextDecoration.BOLD))
                .append(Component.text("C", NamedTextColor.GOLD, TextDecoration.BOLD))
                .append(Component.text("ity", NamedTextColor.YELLOW, TextDecoration.BOLD))
                .append(Component.text("  v" + version, NamedTextColor.DARK_GRAY)));
        console.sendMessage(Component.text(
                "  Player-run cities & groups for Paper 26.2", NamedTextColor.GRAY));
        console.sendMessage(Component.text("  Developed by ", NamedTextColor.GRAY)
                .append(Component.text("plugin-studio.example", NamedTextColor.GOLD,
                        TextDecoration.BOLD)));
        console.sendMessage(Component.empty());
    }

    public static ThunderCityPlugin getInstance() { return instance; }
    public CityManager getCityManager() { return cityManager; }
    public GroupManager getGroupManager() { return groupManager; }
    public VoteManager getVoteManager() { return voteManager; }
    /**
     * Retries the hook on each call while it is still null, and caches the first successful
     * bridge, so callers must still handle a null result when the economy plugin stays absent or
     * disabled.
     */
    public EconomyBridge getEconomy() {
        if (economy == null) {
            // Try to hook again if it wasn't ready at startup.
            economy = EconomyBridge.tryHook();
        }
        return economy;
    }
}
