package org.bukkit.entity;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;

/**
 * Stand-in for Bukkit's Player: a player the stand-in server has seen, in this start or an earlier
 * one. It keeps every message it receives and shows it on the server's transcript as "[NAME] text".
 */
public class Player implements CommandSender, OfflinePlayer {

    private final Server server;
    private final UUID uuid;
    private final String name;
    private Location location;
    private final boolean playedBefore;
    private final List<Component> messages = new ArrayList<>();

    /** playedBefore tells whether the player joined the server in an earlier start. */
    public Player(Server server, UUID uuid, String name, Location location, boolean playedBefore) {
        this.server = server;
        this.uuid = uuid;
        this.name = name;
        this.location = location;
        this.playedBefore = playedBefore;
    }

    @Override
    public UUID getUniqueId() { return uuid; }

    @Override
    public String getName() { return name; }

    public Component displayName() { return Component.text(name); }

    /** A copy, so changing it does not move the player. */
    public Location getLocation() { return location.clone(); }

    public boolean teleport(Location destination) {
        this.location = destination.clone();
        server.print("* " + name + " now stands at " + location);
        return true;
    }

    /** There is no game client to hear a sound, so nothing is played. */
    public void playSound(Location at, Sound sound, float volume, float pitch) {
    }

    @Override
    public boolean isOnline() { return server.getPlayer(uuid) == this; }

    @Override
    public Player getPlayer() { return isOnline() ? this : null; }

    @Override
    public boolean hasPlayedBefore() { return playedBefore; }

    @Override
    public void sendMessage(Component message) {
        messages.add(message);
        server.print("[" + name + "] " + Server.plainText(message));
    }

    /** Everything this player received, oldest first. */
    public List<Component> getMessages() { return messages; }

    /** Runs a command line, without its leading slash, as this player. */
    public boolean performCommand(String command) {
        return server.dispatchCommand(this, command);
    }

    /**
     * Says the message in chat: every online player and the console see it, unless a listener
     * cancels the chat event and delivers it in its own way.
     */
    public void chat(String message) {
        Set<Audience> viewers = new LinkedHashSet<>(server.getOnlinePlayers());
        viewers.add(server.getConsoleSender());
        AsyncChatEvent event = new AsyncChatEvent(this, viewers, Component.text(message));
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled()) {
            Component line = Component.text("<" + name + "> ").append(event.message());
            for (Audience viewer : event.viewers()) {
                viewer.sendMessage(line);
            }
        }
    }
}
