/*
 * Keeps the plugin's groups in memory and mirrors them to groups.yml. Four maps work together:
 * groupsByKey holds each group, memberIndex and activeGroup are per-player indexes over it, and
 * invites holds pending invitations. load rebuilds the groups and member index from the file, and
 * each changing method checks its rules, updates the Group and the indexes, then calls save to
 * rewrite the whole file. Invites and active-group choices live only in memory, and every rule
 * violation is reported as a CityException carrying a player-facing message.
 */
package company.thunder_relay.thundercity.manager;

import company.thunder_relay.thundercity.CityException;
import company.thunder_relay.thundercity.ThunderCityPlugin;
import company.thunder_relay.thundercity.model.Group;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * In-memory registry of all groups, persisted to groups.yml in the plugin
 * data folder.
 */
public class GroupManager {

    /**
     * Plain names allow only ASCII letters, digits and underscores; length limits are checked
     * separately against the config.
     */
    private static final Pattern PLAIN_NAME_PATTERN = Pattern.compile("^[A-Za-z0-9_]+$");
    /**
     * Matched after trimming, so a role name may hold inner spaces or hyphens but cannot start or
     * end with a space.
     */
    private static final Pattern ROLE_NAME_PATTERN = Pattern.compile("^[A-Za-z0-9_ -]{2,24}$");

    private final ThunderCityPlugin plugin;
    private final File dataFile;

    /** key (lowercased plain name) -> group */
    private final Map<String, Group> groupsByKey = new LinkedHashMap<>();
    /** player -> group keys they belong to */
    private final Map<UUID, Set<String>> memberIndex = new HashMap<>();
    /** player -> their active group key */
    private final Map<UUID, String> activeGroup = new HashMap<>();
    /** invited player -> (group key -> inviter) */
    private final Map<UUID, Map<String, UUID>> invites = new HashMap<>();

    /**
     * Nothing is read here; load must run before the registry holds any groups.
     */
    public GroupManager(ThunderCityPlugin plugin) {
        this.plugin = plugin;
        this.dataFile = new File(plugin.getDataFolder(), "groups.yml");
    }

    // ---------------------------------------------------------------- persistence

    public void load() {
        // Only the groups and member index are reset; activeGroup and invites survive a reload,
        // and stale active keys are dropped lazily by getGroupOf.
        groupsByKey.clear();
        memberIndex.clear();
        // A missing file or a missing "groups" section leaves the registry empty rather than
        // failing.
        if (!dataFile.exists()) return;
        FileConfiguration config = YamlConfiguration.loadConfiguration(dataFile);
        ConfigurationSection section = config.getConfigurationSection("groups");
        if (section == null) return;

        // Section keys are used as group keys as they stand, so a hand-edited key with capitals
        // cannot be found by getGroupByName, which lowercases its input.
        for (String key : section.getKeys(false)) {
            String path = "groups." + key + ".";
            String displayName = config.getString(path + "display", key);
            String leaderRaw = config.getString(path + "leader");
            // Entries without a leader are skipped silently, but a malformed UUID string makes
            // UUID.fromString throw and stops the load partway, with earlier groups already
            // registered.
            if (leaderRaw == null) continue;
            Group group = new Group(key, displayName, UUID.fromString(leaderRaw));

            for (String m : config.getStringList(path + "members")) {
                group.getMembers().add(UUID.fromString(m));
            }
            // The leader is always counted as a member, even if the stored member list leaves them
            // out.
            group.getMembers().add(group.getLeader());

            ConfigurationSection rolesSection = config.getConfigurationSection(path + "roles");
            if (rolesSection != null) {
                for (String roleId : rolesSection.getKeys(false)) {
                    // A role with no stored display name falls back to its id.
                    group.getRoles().put(roleId, rolesSection.getString(roleId, roleId));
                }
            }
            ConfigurationSection memberRolesSection = config.getConfigurationSection(path + "memberRoles");
            if (memberRolesSection != null) {
                for (String uuidStr : memberRolesSection.getKeys(false)) {
                    group.getMemberRoles().put(UUID.fromString(uuidStr), memberRolesSection.getString(uuidStr));
                }
            }

            group.setRules(config.getString(path + "rules", ""));
            group.setBalance(config.getDouble(path + "balance", 0));

            // The home is restored only if its world is loaded at this moment; otherwise it stays
            // unset, and the next save writes no home for that group.
            if (config.contains(path + "home.world")) {
                String worldName = config.getString(path + "home.world");
                World world = worldName == null ? null : Bukkit.getWorld(worldName);
                if (world != null) {
                    group.setHome(new Location(world,
                            config.getDouble(path + "home.x"),
                            config.getDouble(path + "home.y"),
                            config.getDouble(path + "home.z"),
                            (float) config.getDouble(path + "home.yaw", 0),
                            (float) config.getDouble(path + "home.pitch", 0)));
                }
            }

            // The index is filled from the finished member set, so it includes the leader added
            // above.
            groupsByKey.put(key, group);
            for (UUID member : group.getMembers()) {
                memberIndex.computeIfAbsent(member, k -> new LinkedHashSet<>()).add(key);
            }
        }
        plugin.getLogger().info("Loaded " + groupsByKey.size() + " groups.");
    }

    public void save() {
        // A fresh configuration is built on each save, so groups no longer in the map disappear
        // from the file.
        FileConfiguration config = new YamlConfiguration();
        for (Group group : groupsByKey.values()) {
            String path = "groups." + group.getKey() + ".";
            config.set(path + "display", group.getDisplayName());
            config.set(path + "leader", group.getLeader().toString());
            config.set(path + "members", group.getMembers().stream()
                    .map(UUID::toString).toList());
            // The roles map is written as a section keyed by role id, which is the shape load
            // reads back.
            config.set(path + "roles", group.getRoles());
            Map<String, String> memberRoles = new LinkedHashMap<>();
            for (Map.Entry<UUID, String> e : group.getMemberRoles().entrySet()) {
                memberRoles.put(e.getKey().toString(), e.getValue());
            }
            config.set(path + "memberRoles", memberRoles);
            config.set(path + "rules", group.getRules());
            config.set(path + "balance", group.getBalance());
            // A home whose world is null is left out rather than written without a world name.
            if (group.getHome() != null && group.getHome().getWorld() != null) {
                Location h = group.getHome();
                config.set(path + "home.world", h.getWorld().getName());
                config.set(path + "home.x", h.getX());
                config.set(path + "home.y", h.getY());
                config.set(path + "home.z", h.getZ());
                config.set(path + "home.yaw", h.getYaw());
                config.set(path + "home.pitch", h.getPitch());
            }
        }
        // The return value of mkdirs is ignored, and an IOException is only logged, so callers
        // carry on as if the save succeeded.
        try {
            if (!plugin.getDataFolder().exists()) {
                plugin.getDataFolder().mkdirs();
            }
            config.save(dataFile);
        } catch (IOException e) {
            plugin.getLogger().severe("Could not save groups.yml: " + e.getMessage());
        }
    }

    // ---------------------------------------------------------------- lookups

    public Collection<Group> getGroups() {
        // This is a live view of the map's values; creating or disbanding a group while a caller
        // iterates it causes a ConcurrentModificationException.
        return groupsByKey.values();
    }

    public List<Group> getGroupsOf(UUID player) {
        // The keys come from a LinkedHashSet, so groups are returned in join order; keys without a
        // registered group are skipped.
        Set<String> keys = memberIndex.get(player);
        if (keys == null || keys.isEmpty()) return List.of();
        List<Group> result = new ArrayList<>();
        for (String key : keys) {
            Group g = groupsByKey.get(key);
            if (g != null) result.add(g);
        }
        return result;
    }

    /** The group used by default for commands: the active group if set,
     *  otherwise empty unless the player is in exactly one group. */
    public Optional<Group> getGroupOf(UUID player) {
        String active = activeGroup.get(player);
        if (active != null) {
            Group g = groupsByKey.get(active);
            if (g != null && g.isMember(player)) return Optional.of(g);
            // The active key pointed at a removed group or one the player left, so it is dropped
            // and the single-group fallback below decides.
            activeGroup.remove(player); // stale entry
        }
        List<Group> all = getGroupsOf(player);
        // For example, a player in two groups with no active choice gets an empty result and has
        // to pick one with setActiveGroup.
        if (all.size() == 1) return Optional.of(all.get(0));
        return Optional.empty();
    }

    public void setActiveGroup(UUID player, Group group) {
        if (!group.isMember(player)) {
            throw new CityException("You are not a member of that group.");
        }
        // The key is stored rather than the Group, so a disbanded group is detected as stale
        // through the groupsByKey lookup.
        activeGroup.put(player, group.getKey());
    }

    public Optional<Group> getGroupByName(String name) {
        // '&' codes are translated, then all color codes are stripped before lowercasing, so
        // "&aFoo" and "foo" resolve to the same key the name was stored under.
        String key = normalizeKey(ChatColor.stripColor(ChatColor.translateAlternateColorCodes('&', name)));
        return Optional.ofNullable(groupsByKey.get(key));
    }

    /**
     * The key must already be in its lowercase, color-free form; no normalization happens here.
     */
    public Optional<Group> getGroupByKey(String key) {
        return Optional.ofNullable(groupsByKey.get(key));
    }

    /**
     * Linear scan over every group, used for pricing and numbering new groups.
     */
    public int countLedGroups(UUID player) {
        int n = 0;
        for (Group g : groupsByKey.values()) {
            if (g.isLeader(player)) n++;
        }
        return n;
    }

    public double nextCreateCost(UUID player) {
        double base = plugin.getConfig().getDouble("group-create-base-cost", 20000.0);
        int led = countLedGroups(player);
        // The cost doubles with each group already led: with the default base of 20000, a player
        // leading none pays 20000, and a player leading two pays 20000 × 4 = 80000. There is no
        // cap.
        return base * Math.pow(2, led);
    }

    /** The ordinal this creation would be (1 = first group). */
    public int nextCreateOrdinal(UUID player) {
        return countLedGroups(player) + 1;
    }

    private String normalizeKey(String plainName) {
        // Locale.ROOT keeps lowercasing the same on every server locale, avoiding locale-specific
        // case rules such as Turkish dotted and dotless i.
        return plainName.toLowerCase(Locale.ROOT);
    }

    // ---------------------------------------------------------------- group lifecycle

    /**
     * Validates a prospective group name.
     *
     * @return [key, coloredDisplayName]
     * @throws CityException if the name is unusable or taken
     */
    public String[] validateNewGroupName(String rawInput) {
        // This cap applies to the raw input including '&' codes, before translation, so colors do
        // not eat into the configured plain-name limits.
        if (rawInput.length() > 48) {
            throw new CityException("That group name is too long.");
        }
        String colored = ChatColor.translateAlternateColorCodes('&', rawInput);
        String plain = ChatColor.stripColor(colored);

        int min = plugin.getConfig().getInt("group-name-min-length", 3);
        int max = plugin.getConfig().getInt("group-name-max-length", 24);
        // Catches input made only of color codes, which leaves nothing after stripping.
        if (plain == null || plain.isEmpty()) {
            throw new CityException("Your group name needs actual letters, not just color codes.");
        }
        // The limits apply to the plain text: "&aFoo_1" strips to "Foo_1", 5 characters, which
        // passes the default range of 3 to 24.
        if (plain.length() < min || plain.length() > max) {
            throw new CityException("The group name must be between " + min + " and " + max + " characters long.");
        }
        // An '&' not followed by a valid code is not translated, so it stays in the plain text and
        // fails this pattern.
        if (!PLAIN_NAME_PATTERN.matcher(plain).matches()) {
            throw new CityException("Group names can only contain letters, numbers and underscores (plus color codes).");
        }
        String key = normalizeKey(plain);
        if (groupsByKey.containsKey(key)) {
            throw new CityException("A group with that name already exists.");
        }
        // The key is the lowercased plain name used for lookups; the display name keeps its
        // translated colors.
        return new String[]{key, colored};
    }

    public Group createGroup(UUID founder, String rawInput) {
        // No money is charged here; nextCreateCost only computes a price.
        String[] validated = validateNewGroupName(rawInput);
        String key = validated[0];
        String colored = validated[1];
        Group group = new Group(key, colored, founder);
        groupsByKey.put(key, group);
        memberIndex.computeIfAbsent(founder, k -> new LinkedHashSet<>()).add(key);
        // The new group becomes active, replacing any earlier choice.
        activeGroup.put(founder, key);
        save();
        return group;
    }

    public void disbandGroup(Group group) {
        String key = group.getKey();
        // Only the index maps change for each member; the Group object keeps its member set but is
        // no longer reachable once removed below.
        for (UUID member : new ArrayList<>(group.getMembers())) {
            removeMembership(member, key);
        }
        groupsByKey.remove(key);
        // Its pending invites go too, so none can be accepted into a later group of the same name.
        invites.values().forEach(playerInvites -> playerInvites.remove(key));
        save();
    }

    /**
     * Updates only the index maps, so callers must also remove the player from the Group itself.
     * Emptied sets are removed so memberIndex holds no empty entries.
     */
    private void removeMembership(UUID player, String groupKey) {
        Set<String> keys = memberIndex.get(player);
        if (keys != null) {
            keys.remove(groupKey);
            if (keys.isEmpty()) memberIndex.remove(player);
        }
        // The active choice is cleared only if it pointed at this group.
        if (groupKey.equals(activeGroup.get(player))) {
            activeGroup.remove(player);
        }
    }

    public void leaveGroup(UUID player, Group group) {
        if (!group.isMember(player)) {
            throw new CityException("You are not a member of that group.");
        }
        // Blocking the leader keeps every group with a leader among its members.
        if (group.isLeader(player)) {
            throw new CityException("You are the leader. Disband the group with /group disband or transfer leadership first.");
        }
        group.getMembers().remove(player);
        group.getMemberRoles().remove(player);
        removeMembership(player, group.getKey());
        save();
    }

    public void kick(Group group, UUID actor, UUID target) {
        requireLeader(group, actor);
        if (!group.isMember(target)) {
            throw new CityException("That player is not in your group.");
        }
        if (group.isLeader(target)) {
            throw new CityException("You cannot kick the leader.");
        }
        group.getMembers().remove(target);
        group.getMemberRoles().remove(target);
        removeMembership(target, group.getKey());
        save();
    }

    public void transferLeader(Group group, UUID actor, UUID newLeader) {
        requireLeader(group, actor);
        if (!group.isMember(newLeader)) {
            throw new CityException("That player is not in your group.");
        }
        if (group.isLeader(newLeader)) {
            throw new CityException("That player is already the leader.");
        }
        // The new leader's role is dropped because leaders hold no role, which assignRole also
        // enforces. The old leader stays a member with no role.
        group.getMemberRoles().remove(newLeader);
        group.setLeader(newLeader);
        save();
    }

    // ---------------------------------------------------------------- roles

    public void createRole(Group group, UUID actor, String displayName) {
        requireLeader(group, actor);
        String plain = displayName.trim();
        if (!ROLE_NAME_PATTERN.matcher(plain).matches()) {
            throw new CityException("Role name must be 2-24 characters (letters, numbers, spaces, _ or -).");
        }
        // Spaces become underscores, so "Town Guard" gets the id "town_guard", and a later
        // "town_guard" is rejected as a duplicate.
        String id = plain.toLowerCase(Locale.ROOT).replace(' ', '_');
        if (group.getRoles().containsKey(id)) {
            throw new CityException("A role named '" + plain + "' already exists.");
        }
        group.getRoles().put(id, plain);
        save();
    }

    public void deleteRole(Group group, UUID actor, String roleName) {
        requireLeader(group, actor);
        // Looked up with the same id rule but without trimming, so "town guard" finds
        // "town_guard".
        String id = roleName.toLowerCase(Locale.ROOT).replace(' ', '_');
        if (!group.getRoles().containsKey(id)) {
            throw new CityException("No role with that name exists.");
        }
        group.getRoles().remove(id);
        // Members holding the deleted role are left with none.
        group.getMemberRoles().entrySet().removeIf(e -> id.equals(e.getValue()));
        save();
    }

    public void assignRole(Group group, UUID actor, UUID target, String roleName) {
        requireLeader(group, actor);
        if (!group.isMember(target)) {
            throw new CityException("That player is not in your group.");
        }
        if (group.isLeader(target)) {
            throw new CityException("The leader does not need a role.");
        }
        String id = roleName.toLowerCase(Locale.ROOT).replace(' ', '_');
        if (!group.getRoles().containsKey(id)) {
            throw new CityException("No role with that name exists. Create it with /group role create <name>.");
        }
        // Replaces any role the member already had.
        group.getMemberRoles().put(target, id);
        save();
    }

    public void clearRole(Group group, UUID actor, UUID target) {
        requireLeader(group, actor);
        if (!group.isMember(target)) {
            throw new CityException("That player is not in your group.");
        }
        // Also accepts the leader, and clearing a member who has no role still saves.
        group.getMemberRoles().remove(target);
        save();
    }

    // ---------------------------------------------------------------- settings

    public void setRules(Group group, UUID actor, String rules) {
        requireLeader(group, actor);
        // The limit counts characters of the text as given, color codes included.
        if (rules.length() > 1000) {
            throw new CityException("Rules cannot exceed 1000 characters.");
        }
        group.setRules(rules);
        save();
    }

    public void setHome(Group group, UUID actor, Location location) {
        requireLeader(group, actor);
        // Cloning keeps later changes to the caller's Location from moving the stored home.
        group.setHome(location.clone());
        save();
    }

    // ---------------------------------------------------------------- invites

    public void createInvite(Group group, UUID actor, UUID target) {
        // Invites are kept per target and group key, with the inviter as value. They are never
        // saved, so a restart loses them.
        requireLeader(group, actor);
        if (group.isMember(target)) {
            throw new CityException("That player is already in your group.");
        }
        Map<String, UUID> playerInvites = invites.computeIfAbsent(target, k -> new HashMap<>());
        // Only a repeat invite from the same group is refused; invites from different groups can
        // be pending together.
        if (playerInvites.containsKey(group.getKey())) {
            throw new CityException("That player already has a pending invite from your group.");
        }
        playerInvites.put(group.getKey(), actor);
    }

    /** Accepts an invite by group key. Returns the joined group. */
    public Group acceptInvite(UUID player, String groupKey) {
        Map<String, UUID> playerInvites = invites.get(player);
        if (playerInvites == null || !playerInvites.containsKey(groupKey)) {
            throw new CityException("That invite no longer exists.");
        }
        // Disbanding removes a group's invites, so a missing group here is only a safeguard.
        Group group = groupsByKey.get(groupKey);
        if (group == null) {
            throw new CityException("That group no longer exists.");
        }
        if (group.isMember(player)) {
            throw new CityException("You are already in that group.");
        }
        // The invite is consumed only after all checks pass; a player already in the group keeps
        // it.
        playerInvites.remove(groupKey);
        group.getMembers().add(player);
        memberIndex.computeIfAbsent(player, k -> new LinkedHashSet<>()).add(groupKey);
        // Joining a further group does not change an existing active choice.
        if (!activeGroup.containsKey(player)) {
            activeGroup.put(player, groupKey);
        }
        save();
        return group;
    }

    /**
     * Denying needs only the pending entry; it works even if the group is gone.
     */
    public void denyInvite(UUID player, String groupKey) {
        Map<String, UUID> playerInvites = invites.get(player);
        if (playerInvites == null || !playerInvites.containsKey(groupKey)) {
            throw new CityException("That invite no longer exists.");
        }
        playerInvites.remove(groupKey);
    }

    // ---------------------------------------------------------------- helpers

    private void requireLeader(Group group, UUID actor) {
        if (!group.isLeader(actor)) {
            throw new CityException("Only the group leader can do that.");
        }
    }

    /** Offline-safe player name lookup. */
    public static String nameOf(UUID uuid) {
        // An unseen player may have no name, so the UUID string is returned in its place.
        OfflinePlayer player = Bukkit.getOfflinePlayer(uuid);
        String name = player.getName();
        return name == null ? uuid.toString() : name;
    }
}
