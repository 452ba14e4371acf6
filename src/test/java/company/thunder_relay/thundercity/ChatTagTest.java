/*
 * Checks the city tag that public chat puts in front of a citizen's name. For plain citizens the
 * tag takes the colour of the city's name, and for the mayor and vice-mayors it takes a colour of
 * their rank. While the city is at war a mark appears, and players outside any city chat in the
 * plain format. Lines are compared both as plain text and as legacy '§' codes.
 */
package company.thunder_relay.thundercity;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** Job 32: the city tag in front of a citizen's chat line. */
class ChatTagTest extends ServerTest {

    /** The last line the player received, with its colours as '§' codes. */
    private static String lastLine(Player player) {
        List<Component> messages = player.getMessages();
        // Asks for index −1 and throws when the player has received nothing yet.
        return LegacyComponentSerializer.legacySection().serialize(messages.get(messages.size() - 1));
    }

    @Test
    void citizensChatBehindTheirRankColouredCityTag() {
        Player alice = join("Alice");
        Player bob = join("Bob");
        Player carl = join("Carl");
        Player eve = join("Eve");
        city("&bRome", alice, bob, carl);
        run(alice, "city promote Bob");

        carl.chat("hello");
        assertEquals("[Rome] Carl: hello", Server.plainText(eve.getMessages().get(eve.getMessages().size() - 1)));
        assertSays(lastLine(eve), "\u00a7bRome");
        alice.chat("order");
        // The mayor's tag is drawn in §6§l in place of the city's own §b.
        assertSays(lastLine(eve), "\u00a76\u00a7lRome");
        bob.chat("aye");
        // A vice-mayor's tag gets §a§l.
        assertSays(lastLine(carl), "\u00a7a\u00a7lRome");
        run(alice, "city war");
        carl.chat("charge");
        assertSays(text(eve), "[Rome] \u2718 Carl: charge");
        // Once war is declared, the mark is drawn in §c§l.
        assertSays(lastLine(eve), "\u00a7c\u00a7l\u2718");
        eve.chat("hi all");
        assertSays(text(alice), "<Eve> hi all");
        assertSays(server.getConsoleSender().getMessages().stream().map(Server::plainText).toList().toString(),
                "[Rome] Carl: hello", "<Eve> hi all");
    }
}
