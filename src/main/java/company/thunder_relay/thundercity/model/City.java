/*
 * Holds one city's state in memory: its key, display name, mayor, vice and member sets, war flag,
 * money balance and home location. Role checks are derived from the mayor field and the two sets,
 * and size is the member count. Balance changes all pass through setBalance, which rounds to cents
 * and clamps at zero, so addBalance and takeBalance follow the same rule.
 */
package company.thunder_relay.thundercity.model;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.Location;

public class City {

    private final String key;
    private String displayName;
    private UUID mayor;
    /**
     * Insertion-ordered sets, so iteration follows the order players were added; the getters below
     * return these same set objects, so callers change them directly.
     */
    private final Set<UUID> vices = new LinkedHashSet<>();
    private final Set<UUID> members = new LinkedHashSet<>();
    private boolean atWar = false;
    private double balance = 0.0;
    private Location home = null;

    /** Creates a city with one founding member (the mayor). */
    public City(String key, String displayName, UUID mayor) {
        this.key = key;
        this.displayName = displayName;
        this.mayor = mayor;
        // The mayor is put into members at creation, so a new city starts with size 1.
        this.members.add(mayor);
    }

    public String getKey() { return key; }
    public String getDisplayName() { return displayName; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }

    /** Display name with color codes removed. */
    public String getPlainName() { return ChatColor.stripColor(displayName); }

    public UUID getMayor() { return mayor; }
    public void setMayor(UUID mayor) { this.mayor = mayor; }

    public Set<UUID> getVices() { return vices; }
    public Set<UUID> getMembers() { return members; }

    public boolean isMayor(UUID uuid) { return mayor.equals(uuid); }
    public boolean isVice(UUID uuid) { return vices.contains(uuid); }
    public boolean isMember(UUID uuid) { return members.contains(uuid); }
    /**
     * Staff means the mayor or any vice; plain members are not staff.
     */
    public boolean isStaff(UUID uuid) { return isMayor(uuid) || isVice(uuid); }

    /** Number of members — this is the city's "size". */
    public int getSize() { return members.size(); }

    public boolean isAtWar() { return atWar; }
    public void setAtWar(boolean atWar) { this.atWar = atWar; }

    public double getBalance() { return balance; }
    /**
     * Rounds to two decimals and floors at zero, e.g. 12.345 becomes 1234.5, rounds to 1235,
     * giving 12.35, while -3 is clamped to 0.0.
     */
    public void setBalance(double amount) { this.balance = Math.max(0, Math.round(amount * 100.0) / 100.0); }
    public void addBalance(double amount) { setBalance(balance + amount); }
    /**
     * Returns false and leaves the balance untouched when funds are short; with balance 5.00,
     * taking 5.01 fails and taking 5.00 succeeds, leaving 0.0.
     */
    public boolean takeBalance(double amount) {
        if (balance < amount) return false;
        setBalance(balance - amount);
        return true;
    }

    public Location getHome() { return home; }
    public void setHome(Location home) { this.home = home; }
}
