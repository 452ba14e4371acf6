/*
 * Keeps each city's referendums in memory and mirrors them to a YAML file, rewriting the whole
 * file after every change. Commands reach createVote, castVote and endVote, which check who is
 * asking and validate input before changing a vote; all three end in closeVote when a vote
 * finishes. A repeating task started by startExpiryChecker closes votes whose time has run out.
 * load must run before the queries see any data, and stop cancels the task and does a final save.
 * Chat messages with clickable ballot buttons go to online city members when a vote opens or
 * closes, and to players who join.
 */
package company.thunder_relay.thundercity.manager;

import company.thunder_relay.thundercity.CityException;
import company.thunder_relay.thundercity.ThunderCityPlugin;
import company.thunder_relay.thundercity.model.City;
import company.thunder_relay.thundercity.model.CityVote;
import company.thunder_relay.thundercity.util.Msg;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * Manages city voting (civil referendums) with YAML persistence.
 *
 * <h3>Storage layout (votes.yml)</h3>
 * <pre>
 * votes:
 *   {cityKey}:
 *     {voteNameLower}:
 *       displayName: "Park Project"
 *       question: "Build a city park at Spawn?"
 *       createdBy: "uuid"
 *       createdAt: 1715000000000
 *       endsAt: 1715600000000
 *       closed: false
 *       ballots:
 *         {uuid}: YES      # YES / NO / ABSTAIN
 * </pre>
 */
public class VoteManager {

    /**
     * Anchored and case-insensitive, with optional whitespace between number and unit, so "2 h"
     * and "10M" both match. The single "m" means minutes and "mo" means months; with the
     * full-string anchor, "1mo" still matches the month branch.
     */
    private static final Pattern DURATION_PATTERN = Pattern.compile(
            "^(\\d+)\\s*(s|sec|secs|second|seconds|m|min|mins|minute|minutes|" +
                    "h|hr|hrs|hour|hours|d|day|days|w|week|weeks|mo|month|months)$",
            Pattern.CASE_INSENSITIVE);

    /**
     * Checked against the name as typed, before lowercasing, so "Park_2024" and "park_2024" pass
     * alike and end up on the same lowercase key.
     */
    private static final Pattern VOTE_NAME_PATTERN =
            Pattern.compile("^[A-Za-z0-9_-]{2,24}$");

    /**
     * Used for the data folder, the logger, the config's sounds-enabled flag and as the owner of
     * scheduled tasks.
     */
    private final ThunderCityPlugin plugin;
    /**
     * Used to resolve a vote's city when announcing results and to find a joining player's city.
     */
    private final CityManager cities;
    /**
     * Same file for load and save. It is resolved once here, so the data folder's location is
     * fixed at construction.
     */
    private final File dataFile;

    /** cityKey → voteName (lowercase) → CityVote */
    private final Map<String, Map<String, CityVote>> votes = new HashMap<>();

    /**
     * Only set while the repeating expiry check is scheduled; stop clears it so a second stop does
     * not cancel again.
     */
    private BukkitTask expiryTask;

    public VoteManager(ThunderCityPlugin plugin, CityManager cities) {
        this.plugin = plugin;
        this.cities = cities;
        this.dataFile = new File(plugin.getDataFolder(), "votes.yml");
    }

    // ─── Loading / Saving ─────────────────────────────────────────────────────

    public void load() {
        // Cleared first so a reload replaces the map rather than merging with it; if the file or
        // its root section is missing, the manager ends up empty.
        votes.clear();
        if (!dataFile.exists()) return;

        FileConfiguration config = YamlConfiguration.loadConfiguration(dataFile);
        ConfigurationSection root = config.getConfigurationSection("votes");
        if (root == null) return;

        // One timestamp for the whole load, so every vote gets the same default times and the same
        // expiry cutoff.
        long now = System.currentTimeMillis();
        for (String cityKey : root.getKeys(false)) {
            ConfigurationSection citySection = root.getConfigurationSection(cityKey);
            if (citySection == null) continue;
            for (String voteName : citySection.getKeys(false)) {
                // Keys from the file are used as they stand. getVote lowercases its argument, so a
                // vote key saved in lowercase by save is found again.
                String path = "votes." + cityKey + "." + voteName + ".";
                String displayName = config.getString(path + "displayName", voteName);
                String question = config.getString(path + "question", "");
                String creatorRaw = config.getString(path + "createdBy");
                // A missing endsAt falls back to now, so the expiry check below closes that vote
                // at once.
                long createdAt = config.getLong(path + "createdAt", now);
                long endsAt = config.getLong(path + "endsAt", now);
                boolean closed = config.getBoolean(path + "closed", false);

                // A vote with no creator or an empty question is skipped entirely rather than
                // loaded half-filled.
                if (creatorRaw == null || question.isEmpty()) continue;

                // A malformed createdBy drops only this vote, so the votes after it still load.
                UUID creator;
                try {
                    creator = UUID.fromString(creatorRaw);
                } catch (IllegalArgumentException e) {
                    continue;
                }
                CityVote vote = new CityVote(cityKey, voteName, displayName, question,
                        creator, createdAt, endsAt);
                vote.setClosed(closed);

                // Each ballot is parsed on its own: an unknown choice text or a bad UUID key drops
                // only that ballot. valueOf needs the exact constant name, which is what save
                // writes via name().
                ConfigurationSection ballotsSection =
                        config.getConfigurationSection(path + "ballots");
                if (ballotsSection != null) {
                    for (String uuidStr : ballotsSection.getKeys(false)) {
                        try {
                            CityVote.Choice choice = CityVote.Choice.valueOf(
                                    ballotsSection.getString(uuidStr, "ABSTAIN"));
                            vote.putBallot(UUID.fromString(uuidStr), choice);
                        } catch (IllegalArgumentException ignored) {}
                    }
                }

                // Close any votes that expired while the server was offline
                if (!closed && endsAt <= now) vote.setClosed(true);

                // Inner maps are LinkedHashMaps, so a city's votes keep file order here and
                // creation order after createVote.
                votes.computeIfAbsent(cityKey, k -> new LinkedHashMap<>()).put(voteName, vote);
            }
        }
        // Counted after expired votes were closed above, so the logged number leaves those out.
        plugin.getLogger().info("Loaded " + countActiveVotes() + " active vote(s).");
    }

    /**
     * Builds a fresh configuration from the map each time, so the file always equals the in-memory
     * state; a city whose inner map is empty writes nothing.
     */
    public void save() {
        FileConfiguration config = new YamlConfiguration();
        for (Map.Entry<String, Map<String, CityVote>> cityEntry : votes.entrySet()) {
            for (CityVote vote : cityEntry.getValue().values()) {
                String path = "votes." + vote.getCityKey() + "." + vote.getName() + ".";
                config.set(path + "displayName", vote.getDisplayName());
                config.set(path + "question", vote.getQuestion());
                config.set(path + "createdBy", vote.getCreatedBy().toString());
                config.set(path + "createdAt", vote.getCreatedAt());
                config.set(path + "endsAt", vote.getEndsAt());
                config.set(path + "closed", vote.isClosed());
                // Ballots are turned into plain string pairs (UUID text to constant name), which
                // is the form load reads back with UUID.fromString and Choice.valueOf.
                Map<String, String> ballotMap = new LinkedHashMap<>();
                for (Map.Entry<UUID, CityVote.Choice> e : vote.getBallots().entrySet())
                    ballotMap.put(e.getKey().toString(), e.getValue().name());
                config.set(path + "ballots", ballotMap);
            }
        }
        try {
            // Creates the data folder on first save; otherwise config.save would have no directory
            // to write into.
            if (!plugin.getDataFolder().exists()) plugin.getDataFolder().mkdirs();
            config.save(dataFile);
        } catch (IOException e) {
            // Failures are only logged. Callers go on with the in-memory change, which stays ahead
            // of the file until a later save succeeds.
            plugin.getLogger().severe("Could not save votes.yml: " + e.getMessage());
        }
    }

    // ─── Expiry checker ───────────────────────────────────────────────────────

    public void startExpiryChecker() {
        // Synchronous repeating task: first run after 20 ticks, then every 20 ticks (about once a
        // second at the normal tick rate), so expiry is noticed within roughly a second.
        expiryTask = Bukkit.getScheduler().runTaskTimer(plugin,
                this::checkExpiredVotes, 20L, 20L);
    }

    public void stop() {
        // Cancels before saving so the checker cannot close a vote after the final write.
        if (expiryTask != null) { expiryTask.cancel(); expiryTask = null; }
        save();
    }

    /**
     * Expired votes are gathered first and closed afterwards, which keeps the walk over the maps
     * apart from closeVote's saving and messaging. Each closed vote triggers its own save, so
     * three expirations in one run write the file three times.
     */
    private void checkExpiredVotes() {
        List<CityVote> toClose = new ArrayList<>();
        for (Map<String, CityVote> cityVotes : votes.values())
            for (CityVote vote : cityVotes.values())
                if (!vote.isClosed() && vote.hasExpired()) toClose.add(vote);
        for (CityVote vote : toClose) closeVote(vote, "time expired");
    }

    // ─── Queries ──────────────────────────────────────────────────────────────

    public Optional<CityVote> getVote(String cityKey, String voteName) {
        // The city key is matched exactly; only the vote name is lowercased.
        Map<String, CityVote> cityVotes = votes.get(cityKey);
        if (cityVotes == null) return Optional.empty();
        return Optional.ofNullable(cityVotes.get(voteName.toLowerCase(Locale.ROOT)));
    }

    /** Returns all currently active votes for a city. */
    public Collection<CityVote> getActiveVotes(String cityKey) {
        // A city with no entry gets an immutable empty list; otherwise a new list in the inner
        // map's order, holding only votes whose isActive is true.
        Map<String, CityVote> cityVotes = votes.get(cityKey);
        if (cityVotes == null) return List.of();
        List<CityVote> active = new ArrayList<>();
        for (CityVote v : cityVotes.values()) if (v.isActive()) active.add(v);
        return active;
    }

    /** Returns all votes (active and closed) for a city. */
    public Collection<CityVote> getAllVotes(String cityKey) {
        Map<String, CityVote> cityVotes = votes.get(cityKey);
        // Returns an immutable snapshot, so callers cannot alter the stored votes collection and
        // later changes do not show up in it.
        return cityVotes == null ? List.of() : List.copyOf(cityVotes.values());
    }

    /**
     * Only used for the load log line; walks every city and counts votes whose isActive is true.
     */
    private int countActiveVotes() {
        int n = 0;
        for (Map<String, CityVote> m : votes.values())
            for (CityVote v : m.values()) if (v.isActive()) n++;
        return n;
    }

    // ─── Creation ─────────────────────────────────────────────────────────────

    public CityVote createVote(City city, UUID actor, String displayName,
                               String durationRaw, String question) {
        // Checks run in a fixed order: permission, name format, name clash, duration, question.
        // The first failure's message is the one the player sees.
        if (!city.isStaff(actor))
            throw new CityException("Only the mayor or a vice-mayor can create a vote.");

        // The lowercase form is the map key, the file key and the name in the button commands;
        // displayName keeps the original casing for messages.
        String name = displayName.toLowerCase(Locale.ROOT);
        if (!VOTE_NAME_PATTERN.matcher(displayName).matches())
            throw new CityException("Vote name must be 2-24 characters: letters, numbers, _ or - only.");

        Map<String, CityVote> cityVotes = votes.computeIfAbsent(city.getKey(), k -> new LinkedHashMap<>());
        // Only an active vote blocks the name. A closed vote with the same lowercase name is
        // overwritten by the put below, along with its ballots; LinkedHashMap keeps the old
        // entry's position in that case.
        if (cityVotes.containsKey(name) && cityVotes.get(name).isActive())
            throw new CityException("An active vote named '" + displayName + "' already exists.");

        // Example: "10s" gives 10,000 ms and is the shortest accepted; "9s" fails. 90 days is
        // 7,776,000,000 ms, so "3mo" (3 × 30 days) passes while "13w" (91 days) is refused.
        long durationMs = parseDuration(durationRaw);
        if (durationMs < 10_000L)
            throw new CityException("Duration must be at least 10 seconds.");
        if (durationMs > TimeUnit.DAYS.toMillis(90))
            throw new CityException("Duration cannot exceed 90 days.");

        // The trimmed question is both length-checked and stored, so "  Yes?  " is saved as "Yes?"
        // and a question of spaces only is refused as empty.
        question = question.trim();
        if (question.isEmpty() || question.length() > 200)
            throw new CityException("Question must be between 1 and 200 characters.");

        long now = System.currentTimeMillis();
        CityVote vote = new CityVote(city.getKey(), name, displayName, question,
                actor, now, now + durationMs);
        cityVotes.put(name, vote);
        // Saved before the announcement so the new vote is on disk even if sending messages
        // throws.
        save();
        announceNewVote(city, vote);
        return vote;
    }

    // ─── Casting ──────────────────────────────────────────────────────────────

    public void castVote(City city, UUID player, String voteName, CityVote.Choice choice) {
        // Membership comes first, so a non-member gets the citizenship error even for a vote name
        // that does not exist.
        if (!city.isMember(player))
            throw new CityException("You are not a citizen of this city.");

        CityVote vote = getVote(city.getKey(), voteName)
                .orElseThrow(() -> new CityException("No vote with that name exists."));

        // A player gets exactly one ballot per vote; there is no path here to change a ballot once
        // cast.
        if (!vote.isActive())
            throw new CityException("That vote is no longer active.");
        if (vote.hasVoted(player))
            throw new CityException("You have already voted on this proposal.");

        vote.cast(player, choice);
        save();

        // Closes early once every current member has a ballot. Example: a city of 3 where this is
        // the third ballot closes now with the reason "everyone has voted".
        if (allMembersVoted(city, vote)) closeVote(vote, "everyone has voted");
    }

    public void endVote(City city, UUID actor, String voteName) {
        // Needs isMayor, which is narrower than the isStaff check that lets vice-mayors create
        // votes.
        if (!city.isMayor(actor))
            throw new CityException("Only the mayor can end a vote early.");

        CityVote vote = getVote(city.getKey(), voteName)
                .orElseThrow(() -> new CityException("No vote with that name exists."));
        // Tests isClosed rather than isActive, so a vote whose end time has passed but which the
        // checker has not closed yet can still be ended here.
        if (vote.isClosed())
            throw new CityException("That vote is already closed.");

        closeVote(vote, "ended early by the mayor");
    }

    /**
     * True only when the city has members and each of them has voted. With no members the loop
     * does nothing and the final line gives false.
     */
    private boolean allMembersVoted(City city, CityVote vote) {
        for (UUID member : city.getMembers())
            if (!vote.hasVoted(member)) return false;
        return !city.getMembers().isEmpty();
    }

    private void closeVote(CityVote vote, String reason) {
        // Makes closing idempotent, so the checker and castVote cannot both announce results for
        // the same vote.
        if (vote.isClosed()) return;
        vote.setClosed(true);
        save();
        // The vote is closed and saved even when its city can no longer be found; only the results
        // message is skipped in that case.
        City city = cities.getCityByKey(vote.getCityKey()).orElse(null);
        if (city == null) return;
        announceResults(city, vote, reason);
    }

    // ─── Announcements ────────────────────────────────────────────────────────

    private void announceNewVote(City city, CityVote vote) {
        Component header = Component.text(
                "\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550", NamedTextColor.GOLD);
        Component title = Component.text("  \ud83d\udccb CITY VOTE: ", NamedTextColor.YELLOW, TextDecoration.BOLD)
                .append(Component.text(vote.getDisplayName(), NamedTextColor.WHITE, TextDecoration.BOLD));
        Component question = Component.text("  ", NamedTextColor.GRAY)
                .append(Component.text(vote.getQuestion(), NamedTextColor.AQUA));
        Component duration = Component.text("  Duration: ", NamedTextColor.GRAY)
                .append(Component.text(formatRemaining(vote.remainingMillis()), NamedTextColor.YELLOW));

        // Each button runs the castvote command with the lowercase vote name and a choice word;
        // that command is expected to reach castVote.
        Component yes = Component.text("[Yes]", NamedTextColor.GREEN, TextDecoration.BOLD)
                .clickEvent(ClickEvent.runCommand("/city castvote " + vote.getName() + " yes"))
                .hoverEvent(HoverEvent.showText(Component.text("Vote YES", NamedTextColor.GREEN)));
        Component no = Component.text("[No]", NamedTextColor.RED, TextDecoration.BOLD)
                .clickEvent(ClickEvent.runCommand("/city castvote " + vote.getName() + " no"))
                .hoverEvent(HoverEvent.showText(Component.text("Vote NO", NamedTextColor.RED)));
        Component abstain = Component.text("[Abstain]", NamedTextColor.GRAY, TextDecoration.BOLD)
                .clickEvent(ClickEvent.runCommand("/city castvote " + vote.getName() + " abstain"))
                .hoverEvent(HoverEvent.showText(Component.text("Abstain from this vote", NamedTextColor.GRAY)));
        Component buttons = Component.text("  ")
                .append(yes).append(Component.text("  "))
                .append(no).append(Component.text("  "))
                .append(abstain);

        Component tip = Component.text("  Use ", NamedTextColor.DARK_GRAY)
                .append(Component.text("/city voting", NamedTextColor.YELLOW))
                .append(Component.text(" to see all active votes.", NamedTextColor.DARK_GRAY));

        // Only members online at this moment are told; Bukkit.getPlayer gives null for offline
        // ones, who learn of the vote on their next join through onPlayerJoin.
        for (UUID memberId : city.getMembers()) {
            Player p = Bukkit.getPlayer(memberId);
            if (p != null) {
                p.sendMessage(Component.empty());
                p.sendMessage(header);
                p.sendMessage(title);
                p.sendMessage(question);
                p.sendMessage(duration);
                p.sendMessage(buttons);
                p.sendMessage(tip);
                p.sendMessage(header);
                Msg.notify(p);
                // Read for each member from the live plugin config, default on; the pling is
                // played at pitch 1.2 to the player only.
                if (plugin.getConfig().getBoolean("sounds-enabled", true))
                    p.playSound(p.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 1.0f, 1.2f);
            }
        }
    }

    /** Sends the interactive vote prompt (title, question, time left, [Yes][No][Abstain]) to one player. */
    public void sendVotePrompt(Player player, CityVote vote) {
        // Same buttons as the opening announcement but meant for one player, with no sound and a
        // plainer header; called per pending vote by notifyNewCitizenOfVotes.
        Component header = Component.text("\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500", NamedTextColor.DARK_GRAY);
        Component title = Component.text("  Vote: ", NamedTextColor.YELLOW)
                .append(Component.text(vote.getDisplayName(), NamedTextColor.WHITE, TextDecoration.BOLD));
        Component question = Component.text("  ", NamedTextColor.GRAY)
                .append(Component.text(vote.getQuestion(), NamedTextColor.AQUA));
        // Uses the time left now, not the full duration, so a vote created for 1h and shown 20
        // minutes later reads "40m" (give or take seconds).
        Component remaining = Component.text("  Time left: ", NamedTextColor.GRAY)
                .append(Component.text(formatRemaining(vote.remainingMillis()), NamedTextColor.YELLOW));

        Component yes = Component.text("[Yes]", NamedTextColor.GREEN, TextDecoration.BOLD)
                .clickEvent(ClickEvent.runCommand("/city castvote " + vote.getName() + " yes"))
                .hoverEvent(HoverEvent.showText(Component.text("Vote YES", NamedTextColor.GREEN)));
        Component no = Component.text("[No]", NamedTextColor.RED, TextDecoration.BOLD)
                .clickEvent(ClickEvent.runCommand("/city castvote " + vote.getName() + " no"))
                .hoverEvent(HoverEvent.showText(Component.text("Vote NO", NamedTextColor.RED)));
        Component abstain = Component.text("[Abstain]", NamedTextColor.GRAY, TextDecoration.BOLD)
                .clickEvent(ClickEvent.runCommand("/city castvote " + vote.getName() + " abstain"))
                .hoverEvent(HoverEvent.showText(Component.text("Abstain", NamedTextColor.GRAY)));
        Component buttons = Component.text("  ")
                .append(yes).append(Component.text("  "))
                .append(no).append(Component.text("  "))
                .append(abstain);

        player.sendMessage(Component.empty());
        player.sendMessage(header);
        player.sendMessage(title);
        player.sendMessage(question);
        player.sendMessage(remaining);
        player.sendMessage(buttons);
        player.sendMessage(header);
        Msg.notify(player);
    }

    private void announceResults(City city, CityVote vote, String reason) {
        // Counted from the stored ballots at closing time.
        int yes = vote.count(CityVote.Choice.YES);
        int no = vote.count(CityVote.Choice.NO);
        int abstain = vote.count(CityVote.Choice.ABSTAIN);
        int total = vote.totalVotes();
        // Membership at closing time, so members who joined or left during the vote change the
        // turnout denominator.
        int members = city.getSize();

        Component header = Component.text(
                "\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550", NamedTextColor.GOLD);
        Component title = Component.text("  \ud83d\udcca VOTE RESULTS: ", NamedTextColor.YELLOW, TextDecoration.BOLD)
                .append(Component.text(vote.getDisplayName(), NamedTextColor.WHITE, TextDecoration.BOLD));
        Component question = Component.text("  ", NamedTextColor.GRAY)
                .append(Component.text(vote.getQuestion(), NamedTextColor.AQUA));
        Component closed = Component.text("  Closed (", NamedTextColor.DARK_GRAY)
                .append(Component.text(reason, NamedTextColor.GRAY))
                .append(Component.text(")", NamedTextColor.DARK_GRAY));
        Component yesLine = Component.text("  \u2713 Yes: ", NamedTextColor.GREEN, TextDecoration.BOLD)
                .append(Component.text(String.valueOf(yes), NamedTextColor.WHITE));
        Component noLine = Component.text("  \u2717 No: ", NamedTextColor.RED, TextDecoration.BOLD)
                .append(Component.text(String.valueOf(no), NamedTextColor.WHITE));
        Component absLine = Component.text("  \u25cb Abstain: ", NamedTextColor.GRAY)
                .append(Component.text(String.valueOf(abstain), NamedTextColor.WHITE));
        Component turnout = Component.text("  Turnout: ", NamedTextColor.GRAY)
                .append(Component.text(total + "/" + members, NamedTextColor.YELLOW));

        String outcome;
        NamedTextColor outcomeColor;
        // Only YES and NO are compared; abstentions never decide. Example: 3 yes, 2 no, 5 abstain
        // gives PASSED; 0 yes, 0 no gives TIE.
        if (yes > no) { outcome = "PASSED"; outcomeColor = NamedTextColor.GREEN; }
        else if (no > yes) { outcome = "REJECTED"; outcomeColor = NamedTextColor.RED; }
        else { outcome = "TIE"; outcomeColor = NamedTextColor.YELLOW; }

        Component result = Component.text("  Outcome: ", NamedTextColor.GOLD)
                .append(Component.text(outcome, outcomeColor, TextDecoration.BOLD));

        for (UUID memberId : city.getMembers()) {
            Player p = Bukkit.getPlayer(memberId);
            if (p != null) {
                p.sendMessage(Component.empty());
                p.sendMessage(header);
                p.sendMessage(title);
                p.sendMessage(question);
                p.sendMessage(closed);
                p.sendMessage(yesLine);
                p.sendMessage(noLine);
                p.sendMessage(absLine);
                p.sendMessage(turnout);
                p.sendMessage(result);
                p.sendMessage(header);
                Msg.notify(p);
                // Same per-member config check as the opening announcement, with a different sound
                // for results.
                if (plugin.getConfig().getBoolean("sounds-enabled", true))
                    p.playSound(p.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 1.0f, 1.0f);
            }
        }
    }

    // ─── Notify on join ───────────────────────────────────────────────────────

    public void notifyNewCitizenOfVotes(Player player, City city) {
        // Meant for a player who has just become a citizen; it says nothing when the city has no
        // active votes or the player has already voted on all of them.
        Collection<CityVote> active = getActiveVotes(city.getKey());
        if (active.isEmpty()) return;
        List<CityVote> pending = new ArrayList<>();
        for (CityVote v : active)
            if (!v.hasVoted(player.getUniqueId())) pending.add(v);
        if (pending.isEmpty()) return;

        player.sendMessage(Component.empty());
        player.sendMessage(Component.text("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550",
                NamedTextColor.GOLD));
        // Singular or plural wording follows the pending count: 1 gives "There is 1 active vote",
        // 3 gives "There are 3 active votes".
        player.sendMessage(Component.text("  \ud83d\udccb There ", NamedTextColor.YELLOW)
                .append(Component.text(pending.size() == 1 ? "is " : "are ",
                        NamedTextColor.YELLOW))
                .append(Component.text(String.valueOf(pending.size()), NamedTextColor.WHITE,
                        TextDecoration.BOLD))
                .append(Component.text(pending.size() == 1 ? " active vote" : " active votes",
                        NamedTextColor.YELLOW))
                .append(Component.text(" in your new city!", NamedTextColor.YELLOW)));
        player.sendMessage(Component.text("  Use ", NamedTextColor.GRAY)
                .append(Component.text("/city voting", NamedTextColor.AQUA))
                .append(Component.text(" anytime to review them.", NamedTextColor.GRAY)));
        player.sendMessage(Component.text("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550",
                NamedTextColor.GOLD));
        Msg.notify(player);
        // After the summary, one full prompt per pending vote, in the city's vote order.
        for (CityVote vote : pending) sendVotePrompt(player, vote);
    }

    /**
     * Players in no city are skipped at once; the pending list is built now, at join time, and the
     * lambda keeps it.
     */
    public void onPlayerJoin(Player player) {
        Optional<City> maybe = cities.getCityOf(player.getUniqueId());
        if (maybe.isEmpty()) return;
        City city = maybe.get();
        Collection<CityVote> active = getActiveVotes(city.getKey());
        List<CityVote> pending = new ArrayList<>();
        for (CityVote v : active)
            if (!v.hasVoted(player.getUniqueId())) pending.add(v);
        if (pending.isEmpty()) return;

        // Runs 40 ticks later (about two seconds) so the notice is not lost among other join
        // messages. It re-checks that the player is still online, since they may have left in the
        // meantime.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (!player.isOnline()) return;
            player.sendMessage(Component.empty());
            player.sendMessage(Component.text("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550",
                    NamedTextColor.GOLD));
            // Only a count and a pointer to the voting command are sent here, not the per-vote
            // prompts that notifyNewCitizenOfVotes sends.
            player.sendMessage(Component.text("  \ud83d\udccb You have ", NamedTextColor.YELLOW)
                    .append(Component.text(String.valueOf(pending.size()), NamedTextColor.WHITE,
                            TextDecoration.BOLD))
                    .append(Component.text(" pending city vote(s)!", NamedTextColor.YELLOW)));
            player.sendMessage(Component.text("  Use ", NamedTextColor.GRAY)
                    .append(Component.text("/city voting", NamedTextColor.AQUA))
                    .append(Component.text(" to view and vote.", NamedTextColor.GRAY)));
            player.sendMessage(Component.text("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550",
                    NamedTextColor.GOLD));
            Msg.notify(player);
        }, 40L);
    }

    // ─── Utilities ────────────────────────────────────────────────────────────

    /**
     * Parses a duration string like "10m", "1h", "2d", "1w", "1mo" into
     * milliseconds. Throws {@link CityException} if invalid.
     */
    public static long parseDuration(String raw) {
        // Trimmed so outer spaces do not fail the anchored pattern; a null argument is not handled
        // and throws.
        String trimmed = raw.trim();
        Matcher m = DURATION_PATTERN.matcher(trimmed);
        if (!m.matches())
            throw new CityException("Invalid duration. Examples: 10m, 1h, 2d, 1w, 1mo");
        // The pattern caps the digits but not their count, so a number too long for a long is
        // refused here as an invalid duration. A big amount multiplied by 7 or 30, or passed to
        // toMillis, can overflow or saturate before createVote applies its 90-day limit.
        long amount;
        try {
            amount = Long.parseLong(m.group(1));
        } catch (NumberFormatException e) {
            throw new CityException("Invalid duration. Examples: 10m, 1h, 2d, 1w, 1mo");
        }
        // The pattern accepts "0s" and "000m", so zero is rejected here.
        if (amount <= 0) throw new CityException("Duration must be positive.");
        // The pattern matched case-insensitively, so the unit is lowercased to fit the lowercase
        // switch labels.
        String unit = m.group(2).toLowerCase(Locale.ROOT);
        return switch (unit) {
            // Examples: "90m" gives 5,400,000 ms; "2d" gives 172,800,000 ms.
            case "s", "sec", "secs", "second", "seconds" -> TimeUnit.SECONDS.toMillis(amount);
            case "m", "min", "mins", "minute", "minutes" -> TimeUnit.MINUTES.toMillis(amount);
            case "h", "hr", "hrs", "hour", "hours" -> TimeUnit.HOURS.toMillis(amount);
            case "d", "day", "days" -> TimeUnit.DAYS.toMillis(amount);
            // Weeks and months go through days: 1w is 7 days, 1mo is a fixed 30 days
            // (2,592,000,000 ms), whatever the calendar month.
            case "w", "week", "weeks" -> TimeUnit.DAYS.toMillis(amount * 7);
            case "mo", "month", "months" -> TimeUnit.DAYS.toMillis(amount * 30);
            default -> throw new CityException("Unknown duration unit.");
        };
    }

    /** Formats millis as a compact "Xd Yh Zm Ws" string, omitting zero parts. */
    public static String formatRemaining(long millis) {
        // Zero or negative (time already up) prints "0s" instead of an empty string.
        if (millis <= 0) return "0s";
        // Whole seconds only; the leftover milliseconds are dropped, so 1,999 ms shows as "1s".
        long seconds = millis / 1000;
        long days = seconds / 86400; seconds %= 86400;
        long hours = seconds / 3600; seconds %= 3600;
        long minutes = seconds / 60; seconds %= 60;
        StringBuilder sb = new StringBuilder();
        // Example: 90,061,000 ms is 90,061 s, which is 1 day and 3,661 s left, giving "1d 1h 1m
        // 1s". Zero parts are left out anywhere in the string, so 86,405,000 ms gives "1d 5s".
        if (days > 0) sb.append(days).append("d ");
        if (hours > 0) sb.append(hours).append("h ");
        if (minutes > 0) sb.append(minutes).append("m ");
        // Seconds are also written when nothing came before them, so 500 ms gives "0s".
        if (seconds > 0 || sb.length() == 0) sb.append(seconds).append("s");
        // Trimming removes the space after the last unit, so exactly one hour prints "1h" and not
        // "1h ".
        return sb.toString().trim();
    }
}
