/*
 * Records an invitation to join a city, naming the invited player and the player who sent it,
 * stamped with its creation time.
 */
package company.thunder_relay.thundercity.model;

import java.util.UUID;

public class Invite {

    private final String cityKey;
    private final UUID invitedPlayer;
    private final UUID invitedBy;
    private final long timestamp;

    public Invite(String cityKey, UUID invitedPlayer, UUID invitedBy) {
        this.cityKey = cityKey;
        this.invitedPlayer = invitedPlayer;
        this.invitedBy = invitedBy;
        // Taken from the system clock in epoch milliseconds once, at construction.
        this.timestamp = System.currentTimeMillis();
    }

    public String getCityKey() { return cityKey; }
    public UUID getInvitedPlayer() { return invitedPlayer; }
    public UUID getInvitedBy() { return invitedBy; }
    public long getTimestamp() { return timestamp; }
}
