/*
 * Sends plugin chat messages to command senders as Adventure components. Most styled messages
 * start with a prefix that is read from the plugin config on every call, and success and error
 * messages also play a sound for players. Legacy '&' codes are turned into section codes before
 * the legacy serializer parses them. The two button helpers build a clickable line that runs
 * commands, frame it with blank lines, then play the toast sound.
 */
package company.thunder_relay.thundercity.util;

import company.thunder_relay.thundercity.ThunderCityPlugin;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.JoinConfiguration;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.ChatColor;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Chat message helpers that apply the configured prefix, colors and sounds.
 */
public final class Msg {

    /**
     * Parses section-sign codes only, which is why '&' text is translated first.
     */
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacySection();

    private Msg() {
    }

    private static Component prefix() {
        // Looked up on every call rather than cached, so changes to the loaded config apply to the
        // next message; the built-in default is used when the key is absent.
        String raw = ThunderCityPlugin.getInstance().getConfig().getString("prefix", "&8[&6City&8]&r ");
        return LEGACY.deserialize(ChatColor.translateAlternateColorCodes('&', raw));
    }

    /** Deserializes a legacy ('&') string into a Component. */
    public static Component legacy(String legacyText) {
        return LEGACY.deserialize(ChatColor.translateAlternateColorCodes('&', legacyText));
    }

    /**
     * Green text plus the orb pickup sound; the sound plays only for players and only when sounds
     * are enabled.
     */
    public static void success(CommandSender to, String text) {
        to.sendMessage(prefix().append(Component.text(text, NamedTextColor.GREEN)));
        playSound(to, Sound.ENTITY_EXPERIENCE_ORB_PICKUP);
    }

    public static void error(CommandSender to, String text) {
        to.sendMessage(prefix().append(Component.text(text, NamedTextColor.RED)));
        playSound(to, Sound.ENTITY_VILLAGER_NO);
    }

    /**
     * Unlike the String overload, the component keeps its own styling, and no sound plays.
     */
    public static void info(CommandSender to, Component component) {
        to.sendMessage(prefix().append(component));
    }

    public static void info(CommandSender to, String text) {
        to.sendMessage(prefix().append(Component.text(text, NamedTextColor.GOLD)));
    }

    /**
     * Sends the component as is, without the prefix.
     */
    public static void raw(CommandSender to, Component component) {
        to.sendMessage(component);
    }

    /** Plays the toast notification sound. */
    public static void notify(CommandSender to) {
        playSound(to, Sound.UI_TOAST_IN);
    }

    private static void playSound(CommandSender to, Sound sound) {
        // Defaults to true, so sounds play unless the config sets sounds-enabled to false.
        if (!ThunderCityPlugin.getInstance().getConfig().getBoolean("sounds-enabled", true)) {
            return;
        }
        // Console and other non-player senders have no location, so they get the text only.
        if (to instanceof Player player) {
            // Volume and pitch of 1.0 play the sound at normal loudness and pitch, at the player's
            // own position.
            player.playSound(player.getLocation(), sound, 1.0f, 1.0f);
        }
    }

    /**
     * Sends a question with clickable [Accept] / [Deny] buttons.
     * Each button runs the given command.
     */
    public static void sendChoice(Player to, String question, String acceptCommand, String denyCommand) {
        // Clicking makes the client send acceptCommand as a command; hovering shows a short hint.
        Component accept = Component.text("[Accept]", NamedTextColor.GREEN, TextDecoration.BOLD)
                .clickEvent(ClickEvent.runCommand(acceptCommand))
                .hoverEvent(HoverEvent.showText(Component.text("Click to accept", NamedTextColor.GREEN)));
        Component deny = Component.text("[Deny]", NamedTextColor.RED, TextDecoration.BOLD)
                .clickEvent(ClickEvent.runCommand(denyCommand))
                .hoverEvent(HoverEvent.showText(Component.text("Click to deny", NamedTextColor.RED)));

        // Two spaces separate the buttons, giving "[Accept]  [Deny]".
        Component buttons = Component.join(JoinConfiguration.separator(Component.text("  ")), accept, deny);

        // Blank lines above and below set the prompt apart from surrounding chat.
        to.sendMessage(Component.empty());
        to.sendMessage(prefix().append(Component.text(question, NamedTextColor.YELLOW)));
        // Indented by two spaces under the prefixed question, with no prefix on this line.
        to.sendMessage(Component.text("  ").append(buttons));
        to.sendMessage(Component.empty());
        // Plays the toast sound, which still depends on sounds-enabled.
        notify(to);
    }

    /**
     * Sends a question with [Confirm] / [Cancel] buttons.
     * Same look as {@link #sendChoice} but with confirm/cancel wording.
     */
    public static void sendConfirm(Player to, String question, String confirmCommand, String cancelCommand) {
        // Same layout as sendChoice; only the labels, hover text and commands differ.
        Component confirm = Component.text("[Confirm]", NamedTextColor.GREEN, TextDecoration.BOLD)
                .clickEvent(ClickEvent.runCommand(confirmCommand))
                .hoverEvent(HoverEvent.showText(Component.text("Click to confirm", NamedTextColor.GREEN)));
        Component cancel = Component.text("[Cancel]", NamedTextColor.RED, TextDecoration.BOLD)
                .clickEvent(ClickEvent.runCommand(cancelCommand))
                .hoverEvent(HoverEvent.showText(Component.text("Click to cancel", NamedTextColor.RED)));

        Component buttons = Component.join(JoinConfiguration.separator(Component.text("  ")), confirm, cancel);

        to.sendMessage(Component.empty());
        to.sendMessage(prefix().append(Component.text(question, NamedTextColor.YELLOW)));
        to.sendMessage(Component.text("  ").append(buttons));
        to.sendMessage(Component.empty());
        notify(to);
    }
}
