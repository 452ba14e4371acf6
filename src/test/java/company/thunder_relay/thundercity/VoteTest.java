/*
 * Drives city votes through commands from several players and reads back what each one received:
 * who may create, view and end a vote, how choices and their aliases are read, when a vote closes
 * and which outcome it reports. One test calls the static duration helpers directly. Another
 * writes votes.yml by hand, restarts and ticks the scheduler so that expiry happens without any
 * command. Reminders are checked by counting ticks after players rejoin.
 */
package company.thunder_relay.thundercity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import company.thunder_relay.thundercity.manager.VoteManager;

import java.io.File;
import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** Jobs 12 and 13: city votes and their reminders, with the rules on names, durations and outcomes. */
class VoteTest extends ServerTest {

    @Test
    void votesAreCreatedCastListedAndEnded() {
        Player alice = join("Alice");
        Player bob = join("Bob");
        Player carl = join("Carl");
        city("Rome", alice, bob, carl);
        run(alice, "city promote Bob");

        // Carl is only a citizen, while Bob, promoted to vice-mayor, may create the vote.
        assertSays(run(carl, "city vote Park 1h Build a park?"), "Only the mayor or a vice-mayor can create a vote.");
        assertSays(run(bob, "city vote Park 1h Build a park at spawn?"), "Vote 'Park' created! Citizens have been notified.");
        assertSays(text(carl), "CITY VOTE: Park", "Build a park at spawn?", "[Yes]  [No]  [Abstain]");
        // si is read as yes, and a second ballot from the same citizen is refused rather than
        // replacing the first.
        assertSays(run(carl, "city castvote park si"), "Your vote (YES) has been recorded.");
        assertSays(run(carl, "city castvote park no"), "You have already voted on this proposal.");
        String carlList = run(carl, "city voting");
        // A citizen's list marks that they voted but hides the tally, which the mayor sees: one
        // ballot out of three citizens gives a turnout of 1/3.
        assertSays(carlList, "Park [voted]");
        assertFalse(carlList.contains("Turnout"));
        assertSays(run(alice, "city voting"), "Park [pending]", "\u2713 Yes: 1  \u2717 No: 0  \u25cb Abstain: 0  | Turnout: 1/3");
        assertSays(run(carl, "city showvotes park"), "Only the mayor or a vice-mayor can view live results.");
        // Vote names match whatever their case.
        assertSays(run(bob, "city showvotes PARK"), "Vote: Park (active)", "Turnout: 1/3");
        assertSays(run(bob, "city endvote park"), "Only the mayor can end a vote early.");
        assertSays(run(alice, "city endvote park"), "Vote closed. Results have been announced to the city.");
        // Ending early with one yes and no no gives PASSED.
        assertSays(text(carl), "VOTE RESULTS: Park", "Closed (ended early by the mayor)", "Turnout: 1/3", "Outcome: PASSED");
        assertSays(run(alice, "city endvote park"), "That vote is already closed.");
        assertSays(run(carl, "city voting"), "There are no active votes in your city.");
    }

    @Test
    void voteClosesWhenEveryCitizenHasVotedAndAliasesCount() {
        Player alice = join("Alice");
        Player bob = join("Bob");
        Player carl = join("Carl");
        Player eve = join("Eve");
        city("Rome", alice, bob, carl, eve);
        run(alice, "city vote Tax 1d Raise the tax?");

        // An unknown choice is refused and records nothing, so Bob can still vote below.
        assertSays(run(bob, "city castvote tax maybe"), "Choice must be yes, no or abstain.");
        run(alice, "city castvote tax y");
        run(bob, "city castvote tax S\u00ec");
        run(carl, "city castvote tax n");
        assertFalse(text(eve).contains("VOTE RESULTS"));
        // Eve's wait counts as an abstention and is the fourth of four ballots, so the vote closes
        // itself: 2 yes beat 1 no and the outcome is PASSED.
        run(eve, "city castvote tax wait");

        assertSays(text(eve), "Closed (everyone has voted)", "Yes: 2", "No: 1", "Abstain: 1", "Turnout: 4/4", "Outcome: PASSED");
    }

    @Test
    void outcomeIsRejectedOrATieWhenYesDoesNotLead() {
        Player alice = join("Alice");
        Player bob = join("Bob");
        Player carl = join("Carl");
        city("Rome", alice, bob, carl);
        run(alice, "city vote Walls 1d Build walls?");
        run(alice, "city vote Moat 1d Dig a moat?");

        // Two votes can run at once. For Walls, 0 yes against 1 no is REJECTED; for Moat, a single
        // abs ballot leaves yes and no at 0 each, a TIE.
        run(bob, "city castvote walls no");
        run(alice, "city endvote walls");
        assertSays(text(carl), "Outcome: REJECTED");
        run(bob, "city castvote moat abs");
        run(alice, "city endvote moat");
        assertSays(text(carl), "Turnout: 1/3", "Outcome: TIE");
    }

    @Test
    void voteNamesQuestionsAndDurationsAreChecked() {
        Player alice = join("Alice");
        run(alice, "city create Rome");

        assertSays(run(alice, "city vote P 1h Question?"), "Vote name must be 2-24 characters");
        assertSays(run(alice, "city vote Park 9s Question?"), "Duration must be at least 10 seconds.");
        assertSays(run(alice, "city vote Park 4mo Question?"), "Duration cannot exceed 90 days.");
        // 0s gets the positive-duration message, not the 10-second minimum.
        assertSays(run(alice, "city vote Park 0s Question?"), "Duration must be positive.");
        assertSays(run(alice, "city vote Park soon Question?"), "Invalid duration. Examples: 10m, 1h, 2d, 1w, 1mo");
        assertSays(run(alice, "city vote Park 1h " + "q".repeat(201)), "Question must be between 1 and 200 characters.");
        // A month is read as 30 days, so 3mo is exactly 90 days and passes, while 4mo, 120 days,
        // is refused.
        assertSays(run(alice, "city vote Park 3mo Question?"), "Vote 'Park' created!");
        // The new name differs only in case from the active Park, so it counts as a duplicate.
        assertSays(run(alice, "city vote park 10s Again?"), "An active vote named 'park' already exists.");
        assertSays(run(alice, "city castvote moat yes"), "No vote with that name exists.");
    }

    @Test
    void durationsReadEveryUnit() {
        // Results are in milliseconds; units may be upper-case, spelled out or set off by a space.
        assertEquals(30_000L, VoteManager.parseDuration("30s"));
        assertEquals(600_000L, VoteManager.parseDuration("10 MIN"));
        assertEquals(7_200_000L, VoteManager.parseDuration("2hours"));
        assertEquals(86_400_000L, VoteManager.parseDuration("1d"));
        assertEquals(7 * 86_400_000L, VoteManager.parseDuration("1w"));
        assertEquals(30 * 86_400_000L, VoteManager.parseDuration("1mo"));
        // 90,061,000 ms is 86,400,000 + 3,600,000 + 60,000 + 1,000, one of each unit, and a
        // negative remainder shows as 0s.
        assertEquals("1d 1h 1m 1s", VoteManager.formatRemaining(90_061_000L));
        assertEquals("0s", VoteManager.formatRemaining(-5));
    }

    @Test
    void expiryCheckerClosesAVoteWhoseTimeRanOut() throws Exception {
        Player alice = join("Alice");
        Player bob = join("Bob");
        city("Rome", alice, bob);
        stop();
        YamlConfiguration votes = new YamlConfiguration();
        long now = System.currentTimeMillis();
        // The new file replaces the saved votes with a single vote that ends two seconds from now.
        votes.set("votes.rome.quick", Map.of("displayName", "Quick", "question", "Now?",
                "createdBy", alice.getUniqueId().toString(), "createdAt", now, "endsAt", now + 2000));
        votes.save(new File(plugin.getDataFolder(), "votes.yml"));
        start(true);
        // Bob must join the new server to receive the announcement.
        bob = join("Bob");

        assertTrue(plugin.getVoteManager().getVote("rome", "quick").orElseThrow().isActive());
        // Sleeping past endsAt is not enough on its own: the test relies on the expiry check
        // running within the next twenty ticks. With no ballots cast, the outcome is a TIE.
        Thread.sleep(2100);
        ticks(20);

        assertTrue(plugin.getVoteManager().getVote("rome", "quick").orElseThrow().isClosed());
        assertSays(text(bob), "VOTE RESULTS: Quick", "Closed (time expired)", "Outcome: TIE");
    }

    @Test
    void citizensAreRemindedOfVotesTheyHaveNotCastOn() {
        Player alice = join("Alice");
        Player bob = join("Bob");
        Player carl = join("Carl");
        Player dave = join("Dave");
        city("Rome", alice, bob);
        run(alice, "city vote Park 1h Build a park?");
        run(alice, "city castvote park yes");
        server.quit(bob);
        server.quit(alice);

        join("Bob");
        join("Alice");
        // The reminder comes on the fortieth tick after rejoining, not before; Alice has already
        // voted, so she gets none.
        ticks(39);
        assertFalse(text(bob).contains("pending city vote"));
        ticks(1);
        assertSays(text(bob), "You have 1 pending city vote(s)!");
        assertFalse(text(alice).contains("pending city vote"));

        run(alice, "city invite Carl");
        run(carl, "city acceptinvite rome");
        // Joining by invite and joining by an accepted request both show the new citizen the
        // active vote.
        assertSays(text(carl), "There is 1 active vote in your new city!", "Vote: Park", "[Yes]  [No]  [Abstain]");
        run(dave, "city join Rome");
        run(alice, "city acceptrequest Dave");
        assertSays(text(dave), "There is 1 active vote in your new city!", "Vote: Park", "[Yes]  [No]  [Abstain]");
    }
}
