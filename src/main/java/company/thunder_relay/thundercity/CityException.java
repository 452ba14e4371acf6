package company.thunder_relay.thundercity;

/**
 * Thrown for user-facing city errors; the message is meant to be shown
 * to the player.
 */
public class CityException extends RuntimeException {

    /**
     * The message text reaches the player as is, so keep it readable and free of internals.
     */
    public CityException(String message) {
        super(message);
    }
}
