/*
 * Builds a city, a group and two votes through player commands, stops the server, edits the saved
 * votes file by hand, then starts a fresh server on the same folder and checks that all of it
 * reads back. The explicit stop() clears ServerTest's plug-in list, so the after-each stop later
 * disables only the second run's plug-ins. The two hand-written entries test how loading treats a
 * malformed vote and one that has already ended.
 */
package company.thunder_relay.thundercity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import company.thunder_relay.thundercity.model.City;
import company.thunder_relay.thundercity.model.CityVote;
import company.thunder_relay.thundercity.model.Group;

import java.io.File;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** Job 33: cities, groups and votes come back after a restart. */
class RestartTest extends ServerTest {

    @Test
    void citiesGroupsAndVotesComeBack() throws Exception {
        Player alice = join("Alice");
        Player bob = join("Bob");
        Player carl = join("Carl");
        UUID bobId = bob.getUniqueId();
        city("&6Rome", alice, bob, carl);
        run(alice, "city promote Bob");
        run(alice, "city war");
        give(alice, 1000);
        // Alice gets 1000 and banks 100.25; 100.25 is exact in binary, so the later assertEquals
        // can compare the doubles directly.
        run(alice, "city deposit 100.25");
        // Location takes x, y, z, then yaw and pitch; both the city home and later the group home
        // are set from this spot, which is why the group home's Z reads back as -8.
        alice.teleport(new Location(server.getWorld("world"), 12.5, 70, -8, 90, 10));
        run(alice, "city sethome");
        group("&9Knights", alice, bob);
        run(alice, "group role create Guard");
        run(alice, "group promote Bob Guard");
        run(alice, "group rules Be kind");
        run(alice, "group deposit 50");
        run(alice, "group sethome");
        run(alice, "city vote Park 1h Build a park?");
        run(bob, "city castvote park no");
        run(alice, "city vote Walls 1h Build walls?");
        run(alice, "city endvote walls");
        // The data files are written on this stop, before the votes file is edited on disk.
        stop();
        File votesFile = new File(plugin.getDataFolder(), "votes.yml");
        YamlConfiguration votes = YamlConfiguration.loadConfiguration(votesFile);
        // past is one second ago, so the moat vote ran for one minute and ended just before the
        // restart.
        long past = System.currentTimeMillis() - 1000;
        // A vote whose creator is not an id is dropped alone; the moat vote after it still loads.
        votes.set("votes.rome.ghost", Map.of("question", "Haunt?", "createdBy", "nobody"));
        votes.set("votes.rome.moat", Map.of("displayName", "Moat", "question", "Dig a moat?",
                "createdBy", alice.getUniqueId().toString(), "createdAt", past - 60_000, "endsAt", past));
        votes.save(votesFile);

        // This is a new server on the same folder, so players from the first run are not online on
        // it.
        start(true);

        City rome = plugin.getCityManager().getCityByName("Rome").orElseThrow();
        assertEquals("\u00a76Rome", rome.getDisplayName());
        assertTrue(rome.isMayor(alice.getUniqueId()) && rome.isVice(bobId) && rome.isMember(carl.getUniqueId()));
        assertTrue(rome.isAtWar());
        assertEquals(100.25, rome.getBalance());
        assertEquals(12.5, rome.getHome().getX());
        assertEquals(90, rome.getHome().getYaw());
        Group knights = plugin.getGroupManager().getGroupByName("Knights").orElseThrow();
        assertTrue(knights.isLeader(alice.getUniqueId()) && knights.isMember(bobId));
        assertEquals("Guard", knights.getRoleDisplay(bobId));
        assertEquals("Be kind", knights.getRules());
        assertEquals(50, knights.getBalance());
        assertEquals(-8, knights.getHome().getZ());
        CityVote park = plugin.getVoteManager().getVote("rome", "park").orElseThrow();
        assertTrue(park.isActive());
        assertEquals(CityVote.Choice.NO, park.getVote(bobId));
        assertTrue(plugin.getVoteManager().getVote("rome", "walls").orElseThrow().isClosed());
        assertTrue(plugin.getVoteManager().getVote("rome", "moat").orElseThrow().isClosed());
        assertTrue(plugin.getVoteManager().getVote("rome", "ghost").isEmpty());
        // Alice and Bob have not joined since, so their names come from what the server remembers.
        carl = join("Carl");
        // Three citizens means Alice, Bob and Carl, and the bank shows the 100.25 deposited before
        // the restart.
        assertSays(run(carl, "city info"), "Rome  (3 citizens)", "Mayor: Alice", "Vice-mayors: Bob", "Bank: $100.25",
                "HQ: set");
        assertSays(run(carl, "group info knights"), "Leader: Alice", "Members: Bob [Guard]");
    }
}
