/*
 * Reaches the optional economy plugin only through reflection, so this plugin loads without it on
 * the classpath. tryHook finds the enabled plugin, asks it for its economy manager and resolves
 * the balance, check, deposit and withdraw methods by exact public signature; any failure yields
 * null instead of a bridge. An optional static formatter is looked up too, and its absence falls
 * back to local formatting. The instance methods invoke the stored methods and turn reflective
 * failures into CityException, whose message is meant for the player.
 */
package company.thunder_relay.thundercity.economy;

import company.thunder_relay.thundercity.CityException;

import java.lang.reflect.Method;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Reflective bridge into ThunderEconomy (optional dependency).
 */
public final class EconomyBridge {

    private final Plugin economyPlugin;
    private final Object economyManager;
    private final Method getBalance;
    private final Method has;
    private final Method deposit;
    private final Method withdraw;
    private final Method formatAmount;

    private EconomyBridge(Plugin economyPlugin, Object economyManager, Method getBalance,
                          Method has, Method deposit, Method withdraw, Method formatAmount) {
        this.economyPlugin = economyPlugin;
        this.economyManager = economyManager;
        this.getBalance = getBalance;
        this.has = has;
        this.deposit = deposit;
        this.withdraw = withdraw;
        this.formatAmount = formatAmount;
    }

    /** Hooks into ThunderEconomy, or returns null if it is not installed / not ready. */
    public static EconomyBridge tryHook() {
        Plugin plugin = Bukkit.getPluginManager().getPlugin("ThunderEconomy");
        // A disabled plugin is treated as missing, so a hook attempted during startup can fail and
        // later succeed through the plugin's getEconomy retry.
        if (plugin == null || !plugin.isEnabled()) {
            return null;
        }
        try {
            Method getEcoMgr = plugin.getClass().getMethod("getEconomyManager");
            Object manager = getEcoMgr.invoke(plugin);
            if (manager == null) {
                return null;
            }
            Class<?> mgrClass = manager.getClass();
            Method getBalance = mgrClass.getMethod("getBalance", UUID.class);
            // getMethod matches exact parameter types, so the manager must declare these with a
            // primitive double; the double arguments passed to invoke are boxed and unboxed back.
            Method has = mgrClass.getMethod("has", UUID.class, double.class);
            Method deposit = mgrClass.getMethod("deposit", UUID.class, double.class);
            Method withdraw = mgrClass.getMethod("withdraw", UUID.class, double.class);

            // Only this lookup is optional: a missing class or method leaves formatAmount null
            // without failing the hook.
            Method formatAmount = null;
            try {
                // The formatter class is loaded through the economy plugin's own class loader,
                // since it lives in that plugin's jar rather than this one.
                ClassLoader cl = plugin.getClass().getClassLoader();
                Class<?> msgClass = Class.forName(
                        "company.thunder_relay.thundereconomy.util.Msg", true, cl);
                formatAmount = msgClass.getMethod("formatAmount", plugin.getClass(), double.class);
            } catch (ClassNotFoundException | NoSuchMethodException ignored) {
                // Fall back to our own formatting.
            }
            return new EconomyBridge(plugin, manager, getBalance, has, deposit, withdraw, formatAmount);
        } catch (ReflectiveOperationException ex) {
            Bukkit.getLogger().warning("[ThunderCity] Could not hook ThunderEconomy: " + ex.getMessage());
            return null;
        }
    }

    public double getPlayerBalance(UUID uuid) {
        try {
            Object result = getBalance.invoke(economyManager, uuid);
            // A null or non-numeric result reads as a balance of 0.0.
            return result instanceof Number n ? n.doubleValue() : 0.0;
        } catch (ReflectiveOperationException e) {
            throw new CityException("Economy error: " + e.getMessage());
        }
    }

    public boolean playerHas(UUID uuid, double amount) {
        try {
            Object result = has.invoke(economyManager, uuid, amount);
            // Only an actual Boolean.TRUE counts; false, null or any other value gives false.
            return Boolean.TRUE.equals(result);
        } catch (ReflectiveOperationException e) {
            throw new CityException("Economy error: " + e.getMessage());
        }
    }

    public void takeFromPlayer(UUID uuid, double amount) {
        // Zero and negative amounts are rejected before the economy plugin is called.
        if (amount <= 0) throw new CityException("Amount must be positive.");
        try {
            Object ok = withdraw.invoke(economyManager, uuid, amount);
            // Any withdraw result other than TRUE is reported as insufficient funds, quoting the
            // current balance, e.g. 12.5 becomes "$12.50" with the fallback formatter.
            if (!Boolean.TRUE.equals(ok)) {
                throw new CityException("You don't have enough money. Balance: "
                        + format(getPlayerBalance(uuid)));
            }
        } catch (CityException e) {
            throw e;
        } catch (ReflectiveOperationException e) {
            throw new CityException("Economy error: " + e.getMessage());
        }
    }

    public void giveToPlayer(UUID uuid, double amount) {
        if (amount <= 0) throw new CityException("Amount must be positive.");
        try {
            // The deposit return value is ignored, so only a reflective failure is reported.
            deposit.invoke(economyManager, uuid, amount);
        } catch (ReflectiveOperationException e) {
            throw new CityException("Economy error: " + e.getMessage());
        }
    }

    public String format(double amount) {
        if (formatAmount != null) {
            try {
                Object result = formatAmount.invoke(null, economyPlugin, amount);
                if (result != null) return result.toString();
            } catch (ReflectiveOperationException ignored) {
                // Fall through to plain formatting.
            }
        }
        // The symbol comes from the economy plugin's config key currency-symbol, "$" when unset.
        String symbol = economyPlugin.getConfig().getString("currency-symbol", "$");
        // Groups thousands and keeps two decimals in the default locale, e.g. 1234.5 with "$"
        // gives "$1,234.50".
        return String.format("%s%,.2f", symbol, amount);
    }

    public String currencySymbol() {
        return economyPlugin.getConfig().getString("currency-symbol", "$");
    }
}
