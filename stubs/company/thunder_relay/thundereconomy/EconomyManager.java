package company.thunder_relay.thundereconomy;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for ThunderEconomy's account book: one balance a player, starting at 0, in currency
 * units rounded to cents, kept while the server runs.
 */
public class EconomyManager {

    private final Map<UUID, Double> balances = new HashMap<>();

    public double getBalance(UUID player) {
        return balances.getOrDefault(player, 0.0);
    }

    public boolean has(UUID player, double amount) {
        return getBalance(player) >= amount;
    }

    public void deposit(UUID player, double amount) {
        balances.put(player, Math.round((getBalance(player) + amount) * 100.0) / 100.0);
    }

    /** Takes the amount only when the player has it all, and says whether it did. */
    public boolean withdraw(UUID player, double amount) {
        if (!has(player, amount)) return false;
        balances.put(player, Math.round((getBalance(player) - amount) * 100.0) / 100.0);
        return true;
    }
}
