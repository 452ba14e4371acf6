/*
 * Replaces chat from players who belong to a city with a line of the form [tag] name: message sent
 * to each viewer, and leaves other players' chat to the normal pipeline. The tag colour depends on
 * the player's rank in the city, and a red marker is added when the city is at war.
 */
package company.thunder_relay.thundercity.listener;

import company.thunder_relay.thundercity.manager.CityManager;
import company.thunder_relay.thundercity.model.City;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.Optional;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/**
 * Rewrites city members' chat to include their city tag:
 *   [City] Player: message
 * The tag is gold for the mayor, green for a vice, and the city's own
 * display name otherwise; cities at war get an extra marker.
 */
public class ChatListener implements Listener {

    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacySection();

    private final CityManager cities;

    public ChatListener(CityManager cities) {
        this.cities = cities;
    }

    /**
     * HIGHEST priority lets most other handlers adjust the message and viewers first, and
     * ignoreCancelled skips chat another handler already cancelled.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onChat(AsyncChatEvent event) {
        Player player = event.getPlayer();
        Optional<City> maybeCity = cities.getCityOf(player.getUniqueId());
        if (maybeCity.isEmpty()) {
            return; // No city - leave chat untouched.
        }
        // Cancelling stops the normal broadcast so the message is not shown twice; the viewers set
        // is still read below to send the rewritten line.
        event.setCancelled(true);

        City city = maybeCity.get();
        Component tag = buildTag(city, player);

        Component formatted = tag
                .append(player.displayName())
                .append(Component.text(": ", NamedTextColor.GRAY))
                .append(event.message().colorIfAbsent(NamedTextColor.WHITE));

        for (Audience viewer : event.viewers()) {
            viewer.sendMessage(formatted);
        }
    }

    /**
     * The mayor check comes first, so a player who is both mayor and vice gets the gold tag; all
     * three variants are legacy section-sign strings turned into a component by LEGACY.
     */
    private Component buildTag(City city, Player player) {
        String plain = city.getPlainName();
        String legacyTag;
        if (city.isMayor(player.getUniqueId())) {
            legacyTag = "" + ChatColor.GOLD + ChatColor.BOLD + plain;
        } else if (city.isVice(player.getUniqueId())) {
            legacyTag = "" + ChatColor.GREEN + ChatColor.BOLD + plain;
        } else {
            // Ordinary members see the city's display name as stored, so any section-sign colour
            // codes in it are applied.
            legacyTag = city.getDisplayName();
        }
        Component tag = Component.text("[", NamedTextColor.DARK_GRAY)
                .append(LEGACY.deserialize(legacyTag))
                .append(Component.text("]", NamedTextColor.DARK_GRAY))
                .append(Component.text(" "));
        if (city.isAtWar()) {
            tag = tag.append(Component.text("\u2718 ", NamedTextColor.RED, TextDecoration.BOLD));
        }
        return tag;
    }
}
