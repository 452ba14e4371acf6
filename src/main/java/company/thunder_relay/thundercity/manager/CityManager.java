/*
 * Keeps every city, its membership index, pending invites and join requests in memory, and writes
 * the cities to cities.yml after each change to cities, ranks, members, war state or home. Lookups
 * by player go through a reverse index from player to city key, and lookups by name lower-case the
 * plain name into the same key that created the city. Checks for rank, membership or state
 * failures throw CityException before any map is touched, so a rejected action leaves state
 * unchanged. Invites and join requests are never written to disk and last only while the manager
 * stays alive.
 */
package company.thunder_relay.thundercity.manager;

import company.thunder_relay.thundercity.CityException;
import company.thunder_relay.thundercity.ThunderCityPlugin;
import company.thunder_relay.thundercity.model.City;
import company.thunder_relay.thundercity.model.Invite;
import company.thunder_relay.thundercity.model.JoinRequest;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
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
 * Central, in-memory store of all cities with YAML persistence in cities.yml.
 */
public class CityManager {

    /**
     * Matches the colour-stripped name only, so it must contain at least one character and nothing
     * but ASCII letters, digits and underscores.
     */
    private static final Pattern PLAIN_NAME_PATTERN = Pattern.compile("^[A-Za-z0-9_]+$");

    private final ThunderCityPlugin plugin;
    /**
     * Always plugin-data-folder/cities.yml; load reads it and save overwrites it whole.
     */
    private final File dataFile;

    /** Cities indexed by their lowercase key. */
    private final Map<String, City> citiesByKey = new LinkedHashMap<>();
    /** Reverse index: player uuid -> city key. */
    private final Map<UUID, String> memberIndex = new HashMap<>();
    /** Pending invites (invited player uuid -> city key -> invite). */
    private final Map<UUID, Map<String, Invite>> invites = new HashMap<>();
    /** Pending join requests (city key -> requester uuid -> request). */
    private final Map<String, Map<UUID, JoinRequest>> requests = new HashMap<>();

    /**
     * Builds the file handle only; nothing is read until load is called.
     */
    public CityManager(ThunderCityPlugin plugin) {
        this.plugin = plugin;
        this.dataFile = new File(plugin.getDataFolder(), "cities.yml");
    }

    /**
     * Rebuilds cities and the member index from disk but leaves invites and requests untouched. An
     * entry without a mayor is skipped, and a malformed UUID string throws out of the loop. The
     * mayor is added to members so the index always maps the mayor to their city. If a player
     * appears in two cities, the city read later wins in memberIndex.
     */
    public void load() {
        citiesByKey.clear();
        memberIndex.clear();
        if (!dataFile.exists()) return;
        FileConfiguration config = YamlConfiguration.loadConfiguration(dataFile);
        ConfigurationSection citiesSection = config.getConfigurationSection("cities");
        if (citiesSection == null) return;
        for (String key : citiesSection.getKeys(false)) {
            String path = "cities." + key + ".";
            String displayName = config.getString(path + "display", key);
            String mayorRaw = config.getString(path + "mayor");
            if (mayorRaw == null) continue;
            City city = new City(key, displayName, UUID.fromString(mayorRaw));
            for (String v : config.getStringList(path + "vices")) {
                city.getVices().add(UUID.fromString(v));
            }
            for (String m : config.getStringList(path + "members")) {
                city.getMembers().add(UUID.fromString(m));
            }
            city.getMembers().add(city.getMayor());
            city.setAtWar(config.getBoolean(path + "atWar", false));
            city.setBalance(config.getDouble(path + "balance", 0.0));
            // A home is restored only when its world is loaded at this moment; otherwise the city
            // loads without a home, and the next save drops it from the file.
            if (config.contains(path + "home.world")) {
                String worldName = config.getString(path + "home.world");
                World world = worldName == null ? null : Bukkit.getWorld(worldName);
                if (world != null) {
                    city.setHome(new Location(world,
                            config.getDouble(path + "home.x"),
                            config.getDouble(path + "home.y"),
                            config.getDouble(path + "home.z"),
                            (float) config.getDouble(path + "home.yaw", 0),
                            (float) config.getDouble(path + "home.pitch", 0)));
                }
            }
            citiesByKey.put(key, city);
            for (UUID member : city.getMembers()) {
                memberIndex.put(member, key);
            }
        }
        plugin.getLogger().info("Loaded " + citiesByKey.size() + " cities.");
    }

    /**
     * Starts from an empty configuration each time, so cities removed from the map vanish from the
     * file. Write failures are logged and swallowed, leaving memory ahead of disk.
     */
    public void save() {
        FileConfiguration config = new YamlConfiguration();
        for (City city : citiesByKey.values()) {
            String path = "cities." + city.getKey() + ".";
            config.set(path + "display", city.getDisplayName());
            config.set(path + "mayor", city.getMayor().toString());
            config.set(path + "vices", city.getVices().stream().map(UUID::toString).toList());
            config.set(path + "members", city.getMembers().stream().map(UUID::toString).toList());
            config.set(path + "atWar", city.isAtWar());
            config.set(path + "balance", city.getBalance());
            if (city.getHome() != null && city.getHome().getWorld() != null) {
                Location h = city.getHome();
                config.set(path + "home.world", h.getWorld().getName());
                config.set(path + "home.x", h.getX());
                config.set(path + "home.y", h.getY());
                config.set(path + "home.z", h.getZ());
                config.set(path + "home.yaw", h.getYaw());
                config.set(path + "home.pitch", h.getPitch());
            } else {
                // Clearing the home section keeps a city without a usable home from carrying stale
                // coordinates.
                config.set(path + "home", null);
            }
        }
        try {
            // The data folder may not exist yet on first run; save would fail without it.
            if (!plugin.getDataFolder().exists()) plugin.getDataFolder().mkdirs();
            config.save(dataFile);
        } catch (IOException e) {
            plugin.getLogger().severe("Could not save cities.yml: " + e.getMessage());
        }
    }

    // --------------------------------------------------------------------- queries

    public Collection<City> getCities() {
        // This is a live view of the map in insertion order, so callers see later changes and must
        // not expect a snapshot.
        return citiesByKey.values();
    }

    public Optional<City> getCityOf(UUID player) {
        String key = memberIndex.get(player);
        // ofNullable covers an index entry whose key no longer has a city.
        return key == null ? Optional.empty() : Optional.ofNullable(citiesByKey.get(key));
    }

    public Optional<City> getCityByName(String name) {
        // Colour codes are translated and stripped before lower-casing, so "&6Storm_Peak" and
        // "storm_peak" both resolve to key "storm_peak", the same key createCity derives.
        String key = normalizeKey(ChatColor.stripColor(ChatColor.translateAlternateColorCodes('&', name)));
        return Optional.ofNullable(citiesByKey.get(key));
    }

    public Optional<City> getCityByKey(String key) {
        // Expects an already normalized key; no lower-casing happens here.
        return Optional.ofNullable(citiesByKey.get(key));
    }

    private String normalizeKey(String plainName) {
        // Locale.ROOT keeps lower-casing independent of the server's default locale.
        return plainName.toLowerCase(Locale.ROOT);
    }

    // --------------------------------------------------------------- lifecycle

    public City createCity(UUID founder, String rawInput) {
        // Checks run in a fixed order: existing citizenship, raw length, empty plain name,
        // configured length, allowed characters, then uniqueness.
        if (getCityOf(founder).isPresent()) {
            throw new CityException("You are already a citizen of a city. Leave it first with /city leave.");
        }
        // This limit counts the raw input with its & codes, before colours are stripped.
        if (rawInput.length() > 48) {
            throw new CityException("That city name is too long.");
        }
        String colored = ChatColor.translateAlternateColorCodes('&', rawInput);
        String plain = ChatColor.stripColor(colored);
        // Bounds come from config with defaults 3 and 24 and apply to the plain name. For example
        // "&6Storm_Peak" is 12 raw characters but 10 plain, so it passes with the defaults.
        int min = plugin.getConfig().getInt("city-name-min-length", 3);
        int max = plugin.getConfig().getInt("city-name-max-length", 24);
        if (plain == null || plain.isEmpty()) {
            throw new CityException("Your city name needs actual letters, not just color codes.");
        }
        if (plain.length() < min || plain.length() > max) {
            throw new CityException("The city name must be between " + min + " and " + max
                    + " characters long (colors excluded).");
        }
        if (!PLAIN_NAME_PATTERN.matcher(plain).matches()) {
            throw new CityException("City names can only contain letters, numbers and underscores (plus color codes).");
        }
        // Keys are case-insensitive, so "Foo" is rejected once "foo" exists.
        String key = normalizeKey(plain);
        if (citiesByKey.containsKey(key)) {
            throw new CityException("A city with that name already exists.");
        }
        // The coloured form is kept as the display name while the lower-case plain form becomes
        // the map key.
        City city = new City(key, colored, founder);
        citiesByKey.put(key, city);
        memberIndex.put(founder, key);
        save();
        return city;
    }

    public void disbandCity(City city) {
        // Iterates a copy of the member list while clearing each member's index entry, so every
        // former citizen is free to join another city.
        for (UUID member : new ArrayList<>(city.getMembers())) {
            memberIndex.remove(member);
        }
        citiesByKey.remove(city.getKey());
        // Join requests keyed by this city are dropped along with it.
        requests.remove(city.getKey());
        // Its pending invites go too, so none can be accepted into a later city of the same name.
        invites.values().forEach(playerInvites -> playerInvites.remove(city.getKey()));
        save();
    }

    /**
     * Clears vice rank and membership together so a player who later rejoins starts as a plain
     * member.
     */
    public void leaveCity(UUID player) {
        City city = getCityOf(player).orElseThrow(() -> new CityException("You are not part of a city."));
        // A mayor must first transfer the office or disband, so a city never loses its mayor this
        // way.
        if (city.isMayor(player)) {
            throw new CityException("You are the mayor. Disband the city with /city disband or promote someone else first.");
        }
        city.getVices().remove(player);
        city.getMembers().remove(player);
        memberIndex.remove(player);
        save();
    }

    // ------------------------------------------------------------------ ranks

    public void promote(City city, UUID actor, UUID target) {
        requireMayor(city, actor);
        if (!city.isMember(target)) {
            throw new CityException("That player is not a citizen of your city.");
        }
        if (city.isMayor(target)) {
            throw new CityException("That player is already the mayor.");
        }
        if (city.isVice(target)) {
            throw new CityException("That player is already a vice-mayor.");
        }
        city.getVices().add(target);
        save();
    }

    /**
     * Only the vice check is needed, since a plain member or outsider is never in the vice list.
     */
    public void demote(City city, UUID actor, UUID target) {
        requireMayor(city, actor);
        if (!city.isVice(target)) {
            throw new CityException("That player is not a vice-mayor.");
        }
        city.getVices().remove(target);
        save();
    }

    /**
     * Vice-mayors may kick plain citizens; kicking a vice-mayor needs the mayor, and no one can
     * kick the mayor.
     */
    public void kick(City city, UUID actor, UUID target) {
        requireStaff(city, actor);
        if (!city.isMember(target)) {
            throw new CityException("That player is not a citizen of your city.");
        }
        if (city.isMayor(target)) {
            throw new CityException("You cannot kick the mayor.");
        }
        if (city.isVice(target) && !city.isMayor(actor)) {
            throw new CityException("Only the mayor can kick a vice-mayor.");
        }
        city.getVices().remove(target);
        city.getMembers().remove(target);
        memberIndex.remove(target);
        save();
    }

    // -------------------------------------------------------------- war state

    public void declareWar(City city, UUID actor) {
        requireMayor(city, actor);
        if (city.isAtWar()) {
            throw new CityException("Your city is already in a state of war.");
        }
        city.setAtWar(true);
        save();
    }

    public void declarePeace(City city, UUID actor) {
        requireMayor(city, actor);
        if (!city.isAtWar()) {
            throw new CityException("Your city is not at war.");
        }
        city.setAtWar(false);
        save();
    }

    private void requireMayor(City city, UUID actor) {
        if (!city.isMayor(actor)) {
            throw new CityException("Only the mayor can do that.");
        }
    }

    /**
     * Passing depends on City.isStaff; the message names mayor or vice-mayor.
     */
    private void requireStaff(City city, UUID actor) {
        if (!city.isStaff(actor)) {
            throw new CityException("Only the mayor or a vice-mayor can do that.");
        }
    }

    // ------------------------------------------------------------ invitations

    public Invite createInvite(City city, UUID actor, UUID target) {
        requireStaff(city, actor);
        if (city.isMember(target)) {
            throw new CityException("That player is already a citizen of your city.");
        }
        if (getCityOf(target).isPresent()) {
            throw new CityException("That player already belongs to another city.");
        }
        // The per-player map is created before the duplicate check, so a rejected duplicate still
        // finds it in place.
        Map<String, Invite> playerInvites = invites.computeIfAbsent(target, k -> new HashMap<>());
        if (playerInvites.containsKey(city.getKey())) {
            throw new CityException("That player already has a pending invite from your city.");
        }
        Invite invite = new Invite(city.getKey(), target, actor);
        playerInvites.put(city.getKey(), invite);
        return invite;
    }

    public Optional<Invite> getInvite(UUID player, String cityKey) {
        Map<String, Invite> playerInvites = invites.get(player);
        if (playerInvites == null) return Optional.empty();
        return Optional.ofNullable(playerInvites.get(cityKey));
    }

    /**
     * Accepting one invite clears all of the player's invites, so no second city can be joined
     * through another invite. Any join requests the player sent elsewhere remain but are refused
     * later by acceptRequest's citizenship check.
     */
    public City acceptInvite(UUID player, String cityKey) {
        Invite invite = getInvite(player, cityKey)
                .orElseThrow(() -> new CityException("That invite no longer exists."));
        if (getCityOf(player).isPresent()) {
            throw new CityException("You already belong to a city.");
        }
        City city = citiesByKey.get(cityKey);
        if (city == null) {
            throw new CityException("That city no longer exists.");
        }
        clearInvitesFor(player);
        city.getMembers().add(player);
        memberIndex.put(player, cityKey);
        save();
        return city;
    }

    /**
     * Only this city's invite is removed; invites from other cities survive, and nothing is saved
     * because invites are not persisted.
     */
    public void denyInvite(UUID player, String cityKey) {
        getInvite(player, cityKey).orElseThrow(() -> new CityException("That invite no longer exists."));
        Map<String, Invite> playerInvites = invites.get(player);
        if (playerInvites != null) playerInvites.remove(cityKey);
    }

    private void clearInvitesFor(UUID player) {
        invites.remove(player);
    }

    // ----------------------------------------------------------------- requests

    public JoinRequest createRequest(City city, UUID requester) {
        if (getCityOf(requester).isPresent()) {
            throw new CityException("You already belong to a city.");
        }
        Map<UUID, JoinRequest> cityRequests = requests.computeIfAbsent(city.getKey(), k -> new HashMap<>());
        if (cityRequests.containsKey(requester)) {
            throw new CityException("You already have a pending request for that city.");
        }
        JoinRequest request = new JoinRequest(city.getKey(), requester);
        cityRequests.put(requester, request);
        return request;
    }

    public Optional<JoinRequest> getRequest(String cityKey, UUID requester) {
        Map<UUID, JoinRequest> cityRequests = requests.get(cityKey);
        if (cityRequests == null) return Optional.empty();
        return Optional.ofNullable(cityRequests.get(requester));
    }

    /**
     * Returns a live view of the city's requests, or an empty read-only collection when none were
     * ever created.
     */
    public Collection<JoinRequest> getRequests(String cityKey) {
        return requests.getOrDefault(cityKey, Collections.emptyMap()).values();
    }

    /**
     * The request is cleared only after every check passes, so a refused accept leaves it pending.
     */
    public City acceptRequest(City city, UUID actor, UUID requester) {
        requireStaff(city, actor);
        getRequest(city.getKey(), requester)
                .orElseThrow(() -> new CityException("That request no longer exists."));
        if (getCityOf(requester).isPresent()) {
            throw new CityException("That player already belongs to a city.");
        }
        clearRequest(city.getKey(), requester);
        city.getMembers().add(requester);
        memberIndex.put(requester, city.getKey());
        save();
        return city;
    }

    public void denyRequest(City city, UUID actor, UUID requester) {
        requireStaff(city, actor);
        getRequest(city.getKey(), requester)
                .orElseThrow(() -> new CityException("That request no longer exists."));
        clearRequest(city.getKey(), requester);
    }

    /**
     * Unlike denyRequest, there is no staff check, so it can remove a request without any rank in
     * the city.
     */
    public void denyRequestSilently(City city, UUID requester) {
        getRequest(city.getKey(), requester)
                .orElseThrow(() -> new CityException("You have no pending request for that city."));
        clearRequest(city.getKey(), requester);
    }

    private void clearRequest(String cityKey, UUID requester) {
        Map<UUID, JoinRequest> cityRequests = requests.get(cityKey);
        if (cityRequests != null) cityRequests.remove(requester);
    }

    // ---------------------------------------------------------------- housekeeping

    public void setHome(City city, UUID actor, Location location) {
        requireStaff(city, actor);
        // Stores a clone so later changes to the caller's Location object do not move the saved
        // home.
        city.setHome(location.clone());
        save();
    }

    /**
     * The new mayor loses any vice rank so no player holds both ranks. The former mayor is given
     * no vice rank here.
     */
    public void transferMayor(City city, UUID actor, UUID newMayor) {
        requireMayor(city, actor);
        if (!city.isMember(newMayor)) {
            throw new CityException("That player is not a citizen of your city.");
        }
        if (city.isMayor(newMayor)) {
            throw new CityException("That player is already the mayor.");
        }
        city.getVices().remove(newMayor);
        city.setMayor(newMayor);
        save();
    }

    /**
     * Falls back to the UUID string when the server has no stored name for that player, so the
     * result is never null.
     */
    public static String nameOf(UUID uuid) {
        OfflinePlayer player = Bukkit.getOfflinePlayer(uuid);
        String name = player.getName();
        return name == null ? uuid.toString() : name;
    }
}
