/*
 * Tracks one timed yes/no/abstain vote in a city: who opened it, when it ends, and one ballot per
 * player. A vote is active only while it is not closed and the clock is before endsAt. cast
 * enforces that and the one-ballot rule, while putBallot skips both checks. Tallies are counted on
 * demand from the ballot map.
 */
package company.thunder_relay.thundercity.model;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class CityVote {

    public enum Choice { YES, NO, ABSTAIN }

    private final String cityKey;
    private final String name;
    private final String displayName;
    private final String question;
    private final UUID createdBy;
    private final long createdAt;
    private final long endsAt;
    /**
     * Keyed by voter, so each player holds at most one ballot; insertion order keeps ballots in
     * the order they were cast.
     */
    private final Map<UUID, Choice> ballots = new LinkedHashMap<>();
    private boolean closed = false;

    public CityVote(String cityKey, String name, String displayName, String question,
                    UUID createdBy, long createdAt, long endsAt) {
        this.cityKey = cityKey;
        this.name = name;
        this.displayName = displayName;
        this.question = question;
        this.createdBy = createdBy;
        this.createdAt = createdAt;
        this.endsAt = endsAt;
    }

    public String getCityKey() { return cityKey; }
    public String getName() { return name; }
    public String getDisplayName() { return displayName; }
    public String getQuestion() { return question; }
    public UUID getCreatedBy() { return createdBy; }
    public long getCreatedAt() { return createdAt; }
    public long getEndsAt() { return endsAt; }

    public boolean isClosed() { return closed; }
    public void setClosed(boolean closed) { this.closed = closed; }
    /**
     * Expiry is inclusive: at exactly endsAt the vote already counts as expired.
     */
    public boolean hasExpired() { return System.currentTimeMillis() >= endsAt; }
    public boolean isActive() { return !closed && !hasExpired(); }

    /**
     * Read-only view; ballots change only through cast or putBallot.
     */
    public Map<UUID, Choice> getBallots() { return Collections.unmodifiableMap(ballots); }
    public boolean hasVoted(UUID player) { return ballots.containsKey(player); }
    public Choice getVote(UUID player) { return ballots.get(player); }

    /**
     * Checks run in this order, so a repeat voter on a closed or expired vote gets the inactive
     * error rather than the already-voted one.
     */
    public void cast(UUID player, Choice choice) {
        if (!isActive()) throw new IllegalStateException("Vote is no longer active.");
        if (ballots.containsKey(player)) throw new IllegalStateException("Already voted.");
        ballots.put(player, choice);
    }

    /** Puts a ballot regardless of vote state. */
    public void putBallot(UUID player, Choice choice) { ballots.put(player, choice); }

    /**
     * Walks every ballot on each call, so the cost grows with the number of voters.
     */
    public int count(Choice choice) {
        int n = 0;
        for (Choice c : ballots.values()) if (c == choice) n++;
        return n;
    }

    public int totalVotes() { return ballots.size(); }

    /**
     * Clamped at zero, e.g. endsAt 1000 checked at time 1500 gives 0 rather than -500.
     */
    public long remainingMillis() { return Math.max(0, endsAt - System.currentTimeMillis()); }
}
