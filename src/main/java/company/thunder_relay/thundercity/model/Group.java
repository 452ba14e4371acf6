package company.thunder_relay.thundercity.model;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.Location;

/**
 * A player group with one leader, custom roles, rules, a bank and an HQ. Unlike cities, a player
 * may belong to several groups.
 */
public class Group {

    /** The lowercase plain name, under which the group is saved and looked up. */
    private final String key;
    private String displayName;
    private UUID leader;
    /** Linked collections keep listings in the order members and roles were added. */
    private final Set<UUID> members = new LinkedHashSet<>();
    /** Role id (lowercase, spaces as underscores) to the name shown to players. */
    private final Map<String, String> roles = new LinkedHashMap<>();
    /** Member to role id; the leader and members without a role have no entry. */
    private final Map<UUID, String> memberRoles = new LinkedHashMap<>();
    private String rules = "";
    private double balance = 0.0;
    private Location home = null;

    /** Creates a group with one founding member (the leader). */
    public Group(String key, String displayName, UUID leader) {
        this.key = key;
        this.displayName = displayName;
        this.leader = leader;
        // The leader always starts as a member, so a new group has size one.
        this.members.add(leader);
    }

    public String getKey() { return key; }
    public String getDisplayName() { return displayName; }

    /** Display name with color codes removed. */
    public String getPlainName() { return ChatColor.stripColor(displayName); }

    public UUID getLeader() { return leader; }
    /** Only the leader field changes; membership is left as it is. */
    public void setLeader(UUID leader) { this.leader = leader; }

    /**
     * These getters hand out the live collections, so changes made through them go straight into
     * the group.
     */
    public Set<UUID> getMembers() { return members; }
    public Map<String, String> getRoles() { return roles; }
    public Map<UUID, String> getMemberRoles() { return memberRoles; }

    public boolean isLeader(UUID uuid) { return leader.equals(uuid); }
    public boolean isMember(UUID uuid) { return members.contains(uuid); }

    /** Number of members, the leader included. */
    public int getSize() { return members.size(); }

    /** The display name of the member's role, or null when the member holds none. */
    public String getRoleDisplay(UUID member) {
        String roleId = memberRoles.get(member);
        // Also null when the member's role id is no longer a key of roles.
        return roleId == null ? null : roles.get(roleId);
    }

    public String getRules() { return rules; }
    public void setRules(String rules) { this.rules = rules; }

    public double getBalance() { return balance; }
    /** Rounds to cents and clamps at zero, as City does. */
    public void setBalance(double amount) { this.balance = Math.max(0, Math.round(amount * 100.0) / 100.0); }
    /**
     * Goes through setBalance, so the sum is rounded and clamped the same way.
     */
    public void addBalance(double amount) { setBalance(balance + amount); }
    /** Returns false and leaves the balance untouched when funds are short. */
    public boolean takeBalance(double amount) {
        // Compares against the amount as given, before rounding: a balance of 50.0 refuses 50.004.
        if (balance < amount) return false;
        setBalance(balance - amount);
        return true;
    }

    public Location getHome() { return home; }
    public void setHome(Location home) { this.home = home; }
}
