/*
 * Records a player's request to join a city, stamped with the system time in milliseconds at the
 * moment the object is created.
 */
package company.thunder_relay.thundercity.model;

import java.util.UUID;

public class JoinRequest {

    private final String cityKey;
    private final UUID requester;
    private final long timestamp;

    public JoinRequest(String cityKey, UUID requester) {
        this.cityKey = cityKey;
        this.requester = requester;
        this.timestamp = System.currentTimeMillis();
    }

    public String getCityKey() { return cityKey; }
    public UUID getRequester() { return requester; }
    public long getTimestamp() { return timestamp; }
}
