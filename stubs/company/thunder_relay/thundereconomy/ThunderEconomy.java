package company.thunder_relay.thundereconomy;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stand-in for the optional ThunderEconomy plug-in: only the economy manager that ThunderCity's
 * EconomyBridge reaches by reflection. It has no config, so currency amounts use the bridge's "$".
 */
public class ThunderEconomy extends JavaPlugin {

    private final EconomyManager economyManager = new EconomyManager();

    public EconomyManager getEconomyManager() { return economyManager; }
}
