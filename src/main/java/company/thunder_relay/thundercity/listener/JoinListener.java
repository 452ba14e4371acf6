/*
 * Hands each joining player to the vote manager once the join event has gone through every other
 * handler.
 */
package company.thunder_relay.thundercity.listener;

import company.thunder_relay.thundercity.manager.VoteManager;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/** Passes joining players on to the vote manager. */
public class JoinListener implements Listener {

    private final VoteManager votes;

    public JoinListener(VoteManager votes) {
        this.votes = votes;
    }

    /**
     * MONITOR priority makes this run after all other join handlers.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onJoin(PlayerJoinEvent event) {
        votes.onPlayerJoin(event.getPlayer());
    }
}
