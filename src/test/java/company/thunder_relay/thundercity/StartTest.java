/*
 * Starts ThunderCity with the economy through ServerTest and checks what enabling shows and logs,
 * that both command roots answer with help, and what stopping leaves in the data folder.
 */
package company.thunder_relay.thundercity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.stream.Collectors;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** Job 1: enabling and disabling ThunderCity on the server. */
class StartTest extends ServerTest {

    @Test
    void enableShowsTheBannerHooksTheEconomyAndAnswersCommands() {
        // The console sender's messages, as plain text one per line, hold the start-up banner.
        String console = server.getConsoleSender().getMessages().stream()
                .map(Server::plainText).collect(Collectors.joining("\n"));
        String version = plugin.getPluginMeta().getVersion();
        Player alice = join("Alice");

        // The version from the plug-in meta must have no '$' left in it, and the banner must show
        // that same version.
        assertFalse(version.contains("$"), version);
        assertSays(console, "ThunderCity  v" + version, "Player-run cities & groups");
        assertTrue(log.contains("Hooked into ThunderEconomy \u2014 city & group banks enabled."), log.toString());
        assertTrue(new File(plugin.getDataFolder(), "config.yml").isFile());
        assertSays(run(alice, "city"), "/city create <name> - Found a new city");
        assertSays(run(alice, "group"), "/group create <name> - Create a group");

        // Stopping here clears the plug-in list, so the after-each stop has nothing left to
        // disable.
        stop();
        for (String file : new String[]{"cities.yml", "groups.yml", "votes.yml"}) {
            assertTrue(new File(plugin.getDataFolder(), file).isFile(), file);
        }
    }

    @Test
    void foundedCityIsSavedWhenTheServerStops() {
        Player alice = join("Alice");

        String reply = run(alice, "city create Testville");
        stop();

        assertTrue(reply.contains("Your city Testville has been founded! You are the mayor."), reply);
        // The city is stored under its lower-cased name, with the mayor kept as a UUID string.
        assertEquals(alice.getUniqueId().toString(), data("cities.yml").getString("cities.testville.mayor"));
    }
}
