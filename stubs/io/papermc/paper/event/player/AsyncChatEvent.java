package io.papermc.paper.event.player;

import java.util.Set;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/** Stand-in for Paper's AsyncChatEvent: a chat message on its way to its viewers. */
public class AsyncChatEvent implements Cancellable {

    private final Player player;
    private final Set<Audience> viewers;
    /**
     * The message is final here with no setter, unlike Paper, where a listener can replace it.
     */
    private final Component message;
    private boolean cancelled;

    public AsyncChatEvent(Player player, Set<Audience> viewers, Component message) {
        this.player = player;
        this.viewers = viewers;
        this.message = message;
    }

    public Player getPlayer() { return player; }

    public Component message() { return message; }

    /** Everyone who would see the message; a listener may change the set. */
    public Set<Audience> viewers() { return viewers; }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
