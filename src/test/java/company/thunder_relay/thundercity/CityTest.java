/*
 * Drives the /city commands end to end as test players and checks both the replies and the
 * resulting City. Each test joins new players, builds Rome with helpers from ServerTest, runs
 * commands, and reads the state back through rome(). The rules under test are that names count
 * only visible characters, that city names in lookups and answers ignore case, and that each
 * action depends on being mayor, vice-mayor or plain citizen. Invites, join requests and transfers
 * are tested as two steps, where a later command accepts, declines or cancels what an earlier one
 * set up.
 */
package company.thunder_relay.thundercity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import company.thunder_relay.thundercity.model.City;

import java.util.List;

import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** Jobs 2 to 11 and 15 to 18: the /city commands, with the name and rank rules they rest on. */
class CityTest extends ServerTest {

    /**
     * Looks up Rome through the city manager and throws if it no longer exists, so reading it
     * after a disband would fail here.
     */
    private City rome() {
        return plugin.getCityManager().getCityByName("Rome").orElseThrow();
    }

    @Test
    void createFoundsACityWithAColouredName() {
        Player alice = join("Alice");

        // "&a" becomes a colour code: the stored display name starts with §a while the reply shows
        // plain Rome.
        assertSays(run(alice, "city create &aRome"), "Your city Rome has been founded! You are the mayor.");
        assertEquals("\u00a7aRome", rome().getDisplayName());
        assertTrue(rome().isMayor(alice.getUniqueId()));
    }

    @Test
    void createRefusesBadNamesAndFoundersInACity() {
        Player alice = join("Alice");
        Player bob = join("Bob");
        String length = "The city name must be between 3 and 24 characters long (colors excluded).";

        // 23 "&a" pairs plus "Abc" make 49 raw characters, and this is refused as too long even
        // though only three letters show.
        assertSays(run(bob, "city create " + "&a".repeat(23) + "Abc"), "That city name is too long.");
        // The length rule counts visible characters only: "Ro" and "&aRo" both have two, and 25
        // R's are one over the limit of 24.
        assertSays(run(bob, "city create Ro"), length);
        assertSays(run(bob, "city create &aRo"), length);
        assertSays(run(bob, "city create " + "R".repeat(25)), length);
        // A name made only of colour codes gets its own message rather than the length message.
        assertSays(run(bob, "city create &a&l"), "Your city name needs actual letters, not just color codes.");
        assertSays(run(bob, "city create Ro-me"), "City names can only contain letters, numbers and underscores");
        run(alice, "city create Rome");
        // The duplicate check ignores colour and case, so "&cROME" collides with Rome.
        assertSays(run(bob, "city create &cROME"), "A city with that name already exists.");
        assertSays(run(alice, "city create Milan"), "You are already a citizen of a city.");
        // "&b&lR_2" shows three characters, R_2, which is the shortest length allowed, and digits
        // and underscores pass the character rule.
        assertSays(run(bob, "city create &b&lR_2"), "Your city R_2 has been founded!");
    }

    @Test
    void mayorDisbandsAndOnlineCitizensAreTold() {
        Player alice = join("Alice");
        Player bob = join("Bob");
        city("Rome", alice, bob);

        assertSays(run(bob, "city disband"), "Only the mayor can disband the city.");
        assertSays(run(alice, "city disband"), "You have disbanded Rome.");
        assertSays(text(bob), "Rome has been disbanded by the mayor.");
        assertTrue(plugin.getCityManager().getCities().isEmpty());
        // Disbanding frees Bob, so he can now found his own city.
        assertSays(run(bob, "city create Milan"), "Your city Milan has been founded!");
    }

    @Test
    void invitesAreSentAcceptedDeclinedAndCancelled() {
        Player alice = join("Alice");
        Player bob = join("Bob");
        run(alice, "city create Rome");

        // The target of an invite must be online.
        assertSays(run(alice, "city invite Carl"), "Player 'Carl' is not online.");
        assertSays(run(alice, "city invite Bob"), "Invite sent to Bob.");
        assertSays(text(bob), "Alice invited you to join Rome!", "[Accept]  [Deny]");
        // City names in invite answers match without case, so both "rome" and later "ROME" mean
        // Rome.
        assertSays(run(bob, "city denyinvite rome"), "Invite declined.");
        run(alice, "city invite Bob");
        assertSays(run(alice, "city uninvite Bob"), "Invite to Bob has been cancelled.");
        // Uninviting removes the invite, so accepting it afterwards fails.
        assertSays(run(bob, "city acceptinvite rome"), "That invite no longer exists.");
        run(alice, "city invite Bob");
        assertSays(run(bob, "city acceptinvite ROME"), "Welcome to Rome!");
        assertSays(text(alice), "Bob has joined the city!");
        assertTrue(rome().isMember(bob.getUniqueId()));
    }

    @Test
    void joinRequestsReachTheStaffAndAreAnswered() {
        Player alice = join("Alice");
        Player carl = join("Carl");
        Player bob = join("Bob");
        city("Rome", alice, carl);
        // Carl becomes a vice-mayor, so Bob's request has to reach him as well as the mayor.
        run(alice, "city promote Carl");

        assertSays(run(bob, "city join Rome"), "Your request to join Rome has been sent to its mayor and vice-mayors.");
        assertSays(text(alice), "Bob wants to join Rome!", "[Accept]  [Deny]");
        assertSays(text(carl), "Bob wants to join Rome!");
        assertSays(run(bob, "city cancelrequest Rome"), "Your request to join Rome was cancelled.");
        run(bob, "city join Rome");
        assertSays(run(alice, "city denyrequest Bob"), "Request from Bob has been denied.");
        assertSays(text(bob), "Your request to join Rome was denied.");
        run(bob, "city join rome");
        // A vice-mayor can accept a request, not just the mayor.
        assertSays(run(carl, "city acceptrequest Bob"), "Bob is now a citizen of Rome!");
        assertSays(text(bob), "Your request to join Rome was accepted!");
        assertTrue(rome().isMember(bob.getUniqueId()));
    }

    @Test
    void citizensLeaveButTheMayorCannot() {
        Player alice = join("Alice");
        Player bob = join("Bob");
        city("Rome", alice, bob);

        assertSays(run(bob, "city leave"), "You left Rome.");
        assertSays(text(alice), "Bob has left the city.");
        // The mayor has to transfer or disband before leaving.
        assertSays(run(alice, "city leave"), "You are the mayor.");
        assertFalse(rome().isMember(bob.getUniqueId()));
    }

    @Test
    void mayorPromotesAndDemotesViceMayors() {
        Player alice = join("Alice");
        Player bob = join("Bob");
        city("Rome", alice, bob);

        // Promotion belongs to the mayor, even when a citizen names himself.
        assertSays(run(bob, "city promote Bob"), "Only the mayor can do that.");
        assertSays(run(alice, "city promote Bob"), "Bob is now a vice-mayor of Rome!");
        assertSays(text(bob), "You have been promoted to vice-mayor of Rome!");
        assertTrue(rome().isVice(bob.getUniqueId()));
        assertSays(run(alice, "city promote Bob"), "That player is already a vice-mayor.");
        assertSays(run(alice, "city demote Bob"), "Bob is no longer a vice-mayor.");
        assertSays(text(bob), "You have been demoted to citizen in Rome.");
        assertFalse(rome().isVice(bob.getUniqueId()));
    }

    @Test
    void kickFollowsTheRanks() {
        Player alice = join("Alice");
        Player bob = join("Bob");
        Player carl = join("Carl");
        Player dave = join("Dave");
        city("Rome", alice, bob, carl, dave);
        run(alice, "city promote Bob");

        // A plain citizen cannot kick anyone.
        assertSays(run(carl, "city kick Dave"), "Only the mayor or a vice-mayor can do that.");
        assertSays(run(bob, "city kick Alice"), "You cannot kick the mayor.");
        run(alice, "city promote Carl");
        // A vice-mayor may kick plain citizens but not another vice-mayor.
        assertSays(run(bob, "city kick Carl"), "Only the mayor can kick a vice-mayor.");
        assertSays(run(bob, "city kick Dave"), "Dave has been kicked from Rome.");
        assertSays(text(dave), "You have been kicked from Rome.");
        assertSays(text(alice), "Dave was kicked from the city.");
        assertSays(run(alice, "city kick Carl"), "Carl has been kicked from Rome.");
        // Of the four citizens, Dave and Carl were kicked, which leaves Alice and Bob.
        assertEquals(2, rome().getSize());
    }

    @Test
    void warAndPeaceAreAnnouncedToEveryone() {
        Player alice = join("Alice");
        Player bob = join("Bob");
        Player eve = join("Eve");
        city("Rome", alice, bob);

        assertSays(run(bob, "city war"), "Only the mayor can do that.");
        run(alice, "city war");
        // War and peace go out to every online player, Eve included, who is in no city.
        assertSays(text(eve), "\u2694 Rome has declared a STATE OF WAR! \u2694");
        assertTrue(rome().isAtWar());
        // Declaring war a second time, or peace while at peace, is refused.
        assertSays(run(alice, "city war"), "Your city is already in a state of war.");
        run(alice, "city peace");
        assertSays(text(eve), "Rome has made peace.");
        assertSays(run(alice, "city peace"), "Your city is not at war.");
    }

    @Test
    void infoListAndOfDescribeCities() {
        Player alice = join("Alice");
        Player bob = join("Bob");
        Player carl = join("Carl");
        Player eve = join("Eve");
        city("Rome", alice, bob, carl);
        run(alice, "city promote Bob");

        // A named info lookup works for outsiders, while a bare "city info" describes the caller's
        // own city, which Eve does not have.
        assertSays(run(eve, "city info rome"), "Rome  (3 citizens)", "Mayor: Alice", "Vice-mayors: Bob",
                "Citizens: Carl", "Bank: $0.00", "HQ: not set");
        assertSays(run(eve, "city list"), "Cities (1)", "Rome - 3 citizens  (mayor: Alice)");
        // "city of" gives the player's city and rank.
        assertSays(run(eve, "city of Bob"), "Bob is in Rome", "Role: vice-mayor");
        assertSays(run(eve, "city of Eve"), "Eve is not in any city.");
        assertSays(run(eve, "city info"), "You are not part of a city.");
    }

    @Test
    void mayorMessagesEveryOnlineCitizen() {
        Player alice = join("Alice");
        Player bob = join("Bob");
        Player eve = join("Eve");
        city("Rome", alice, bob);

        run(alice, "city chat Meet at the forum");
        assertSays(text(bob), "[Rome] Alice: Meet at the forum");
        // City chat reaches citizens only, so Eve gets nothing.
        assertFalse(text(eve).contains("Meet at the forum"));
        // A plain citizen may not message the whole city.
        assertSays(run(bob, "city msg hello"), "Only the mayor can send a message to the whole city.");
    }

    @Test
    void staffSetTheHqAndCitizensTeleportThere() {
        Player alice = join("Alice");
        Player bob = join("Bob");
        city("Rome", alice, bob);

        assertSays(run(bob, "city home"), "Your city has no HQ yet.");
        assertSays(run(bob, "city sethome"), "Only the mayor or a vice-mayor can do that.");
        // Alice stands at x 10, z −3 when she sets the HQ, so Bob's teleport can be checked by
        // those numbers.
        alice.teleport(new org.bukkit.Location(server.getWorld("world"), 10, 70, -3, 90, 0));
        assertSays(run(alice, "city sethome"), "City HQ set to your current location.");
        assertSays(run(bob, "city home"), "Teleported to Rome HQ.");
        assertEquals(10, bob.getLocation().getX());
        assertEquals(-3, bob.getLocation().getZ());
    }

    @Test
    void mayorshipIsTransferredOnlyAfterConfirmation() {
        Player alice = join("Alice");
        Player bob = join("Bob");
        city("Rome", alice, bob);

        assertSays(run(bob, "city transfer Alice"), "Only the mayor can transfer the city.");
        assertSays(run(alice, "city transfer Carl"), "That player is not a citizen of your city.");
        // A transfer only asks for confirmation; nothing changes until confirmtransfer.
        assertSays(run(alice, "city transfer Bob"), "Transfer mayorship of Rome to Bob?", "[Confirm]  [Cancel]");
        assertSays(run(alice, "city canceltransfer"), "Mayorship transfer cancelled.");
        // Cancelling drops the pending transfer, so confirming straight after finds nothing.
        assertSays(run(alice, "city confirmtransfer Bob"), "You have no pending mayorship transfer.");
        run(alice, "city transfer Bob");
        assertSays(run(alice, "city confirmtransfer Bob"), "You transferred the city to Bob.");
        assertSays(text(bob), "You are now the mayor of Rome!");
        assertTrue(rome().isMayor(bob.getUniqueId()));
        // Now that Bob is mayor, Alice is a plain citizen and may leave.
        assertSays(run(alice, "city leave"), "You left Rome.");
    }

    @Test
    void helpListsTheCommands() {
        Player alice = join("Alice");

        // A bare command and an unknown subcommand print the same help as "help".
        for (String command : List.of("city", "city help", "city nonsense")) {
            assertSays(run(alice, command), "ThunderCity", "/city create <name> - Found a new city",
                    "/city transfer <player>");
        }
    }

    @Test
    void tabCompletesSubCommandsNamesAndHints() {
        Player alice = join("Alice");
        join("Bob");
        city("Rome", alice);
        run(alice, "city vote Park 1h Build a park?");
        PluginCommand city = server.getPluginCommand("city");

        // Subcommand hints match the typed prefix and come in their listed order.
        assertEquals(List.of("invite", "info"), city.tabComplete(alice, "city", new String[]{"in"}));
        assertEquals(List.of("Bob"), city.tabComplete(alice, "city", new String[]{"kick", "b"}));
        assertEquals(List.of("Rome"), city.tabComplete(alice, "city", new String[]{"join", ""}));
        // Vote names complete by prefix regardless of case: "p" gives the vote started as "Park".
        assertEquals(List.of("Park"), city.tabComplete(alice, "city", new String[]{"castvote", "p"}));
        // The third argument of castvote offers the three choices.
        assertEquals(List.of("yes", "no", "abstain"), city.tabComplete(alice, "city", new String[]{"castvote", "park", ""}));
        // All five durations start with "1", so the prefix filters none of them out.
        assertEquals(List.of("10m", "1h", "1d", "1w", "1mo"), city.tabComplete(alice, "city", new String[]{"vote", "x", "1"}));
        // Amount arguments show a placeholder instead of values.
        assertEquals(List.of("<amount>"), city.tabComplete(alice, "city", new String[]{"deposit", ""}));
    }
}
