/*
 * Drives the /group commands end to end as test players and checks both the replies and the
 * resulting Group. Each test joins new players, builds groups through the group(...) helper from
 * ServerTest, and reads Knights back through knights(). Creation is a paid two-step flow: create
 * quotes a price that doubles with each group the player already has, and confirmcreate checks the
 * name again and charges. The tests also cover leader-only management, custom roles whose ids
 * ignore case and spaces, choosing an active group among several, and leadership transfer.
 */
package company.thunder_relay.thundercity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import company.thunder_relay.thundercity.model.Group;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** Jobs 19 to 26 and 28 to 31: the /group commands, with the name and price rules they rest on. */
class GroupTest extends ServerTest {

    /**
     * Looks up Knights through the group manager and throws if the group is gone, for example
     * after a disband.
     */
    private Group knights() {
        return plugin.getGroupManager().getGroupByName("Knights").orElseThrow();
    }

    @Test
    void createQuotesTheDoublingPriceAndFoundsTheGroupOncePaid() {
        Player alice = join("Alice");

        // With no money, create answers with the needed price: 20,000 for a first group against a
        // balance of 0.
        assertSays(run(alice, "group create Knights"), "You need $20,000.00 to create your 1st group. Balance: $0.00");
        give(alice, 50000);
        // With enough money, create only shows a quote, and the name in it has its colour codes
        // dropped.
        assertSays(run(alice, "group create &6Knights"), "Create group: Knights", "This will be your 1st group.",
                "Cost: $20,000.00", "Confirm group creation?", "[Confirm]  [Cancel]");
        assertSays(run(alice, "group cancelcreate"), "Group creation cancelled.");
        // Cancelling drops the pending creation.
        assertSays(run(alice, "group confirmcreate"), "You have no pending group creation.");
        run(alice, "group create &6Knights");
        // The charge happens on confirm: 50,000 − 20,000 = 30,000.
        assertSays(run(alice, "group confirmcreate"), "Group Knights created! You are the leader.",
                "Paid $20,000.00. New balance: $30,000.00");
        assertTrue(knights().isLeader(alice.getUniqueId()));
        // The price doubles for each group already held, so a second group costs 40,000.
        assertSays(run(alice, "group create Mages"), "You need $40,000.00 to create your 2nd group.");
    }

    @Test
    void groupNamesAreCheckedWhenQuotedAndAgainWhenPaid() {
        Player alice = join("Alice");
        Player bob = join("Bob");
        give(alice, 20000);
        give(bob, 20000);

        assertSays(run(alice, "group create &a&l"), "Your group name needs actual letters, not just color codes.");
        // "&aAB" shows two characters, one fewer than the minimum.
        assertSays(run(alice, "group create &aAB"), "The group name must be between 3 and 24 characters long.");
        // Spaces are refused in group names, although role names allow them.
        assertSays(run(alice, "group create Iron Guard"), "Group names can only contain letters, numbers and underscores");
        run(alice, "group create Knights");
        run(bob, "group create KNIGHTS");
        run(bob, "group confirmcreate");
        // Bob confirmed "KNIGHTS" first, and Alice's pending "Knights" has the same lowercase key,
        // so her confirm checks the name again and is refused.
        assertSays(run(alice, "group confirmcreate"), "A group with that name already exists.");
        // The refused confirm charged nothing, and Alice still has 20,000.
        assertEquals(20000, money(alice));
        // Lookup uses the lowercase key, so a name in any case collides.
        assertSays(run(alice, "group create knights"), "A group with that name already exists.");
    }

    @Test
    void leaderDisbandsTheGroup() {
        Player alice = join("Alice");
        Player bob = join("Bob");
        group("Knights", alice, bob);

        assertSays(run(bob, "group disband"), "Only the leader can disband the group.");
        assertSays(run(alice, "group disband"), "You have disbanded Knights.");
        assertTrue(plugin.getGroupManager().getGroups().isEmpty());
        // After the disband, Bob belongs to no group.
        assertSays(run(bob, "group info"), "You are not in a group.");
    }

    @Test
    void invitesAreSentAcceptedAndDeclined() {
        Player alice = join("Alice");
        Player bob = join("Bob");
        Player carl = join("Carl");
        group("Knights", alice, carl);

        assertSays(run(alice, "group invite Dave"), "Player 'Dave' is not online.");
        // Only the leader can invite.
        assertSays(run(carl, "group invite Bob"), "Only the group leader can do that.");
        assertSays(run(alice, "group invite Bob"), "Invite sent to Bob.");
        assertSays(text(bob), "Alice invited you to join group Knights!", "[Accept]  [Deny]");
        // Group names in invite answers match without case.
        assertSays(run(bob, "group denyinvite knights"), "Invite declined.");
        // Declining removes the invite, so it cannot be accepted afterwards.
        assertSays(run(bob, "group acceptinvite knights"), "That invite no longer exists.");
        run(alice, "group invite Bob");
        assertSays(run(bob, "group acceptinvite KNIGHTS"), "Welcome to Knights!");
        // Existing members are told about the newcomer.
        assertSays(text(carl), "Bob joined the group!");
        assertTrue(knights().isMember(bob.getUniqueId()));
    }

    @Test
    void membersLeaveAndTheLeaderKicks() {
        Player alice = join("Alice");
        Player bob = join("Bob");
        Player carl = join("Carl");
        group("Knights", alice, bob, carl);

        assertSays(run(bob, "group leave"), "You left Knights.");
        assertSays(text(alice), "Bob left the group.");
        // The leader cannot leave the group.
        assertSays(run(alice, "group leave"), "You are the leader.");
        assertSays(run(carl, "group kick Alice"), "Only the group leader can do that.");
        assertSays(run(alice, "group kick Alice"), "You cannot kick the leader.");
        assertSays(run(alice, "group kick Carl"), "Carl has been kicked from the group.");
        assertSays(text(carl), "You have been kicked from Knights.");
        // Bob left and Carl was kicked, which leaves only Alice.
        assertEquals(1, knights().getSize());
    }

    @Test
    void leaderManagesRolesAndAssignsThem() {
        Player alice = join("Alice");
        Player bob = join("Bob");
        group("Knights", alice, bob);

        assertSays(run(bob, "group role create Guard"), "Only the group leader can do that.");
        assertSays(run(alice, "group role list"), "No custom roles yet.");
        // Role names may contain spaces, and the stored id is the name in lowercase with
        // underscores in place of spaces.
        assertSays(run(alice, "group role create Head Guard"), "Role 'Head Guard' created.");
        // "head_guard" gives the same id as "Head Guard", so it counts as a duplicate.
        assertSays(run(alice, "group role create head_guard"), "A role named 'head_guard' already exists.");
        // One character is below the minimum of two.
        assertSays(run(alice, "group role create X"), "Role name must be 2-24 characters");
        assertSays(run(alice, "group role list"), "Roles in Knights", "Head Guard");
        // Everything after the player name is read as the role name.
        assertSays(run(alice, "group promote Bob Captain"), "No role with that name exists.");
        // The leader never holds a memberRoles entry, so he cannot be given a role.
        assertSays(run(alice, "group promote Alice Head Guard"), "The leader does not need a role.");
        // "head guard" matches the role id, and the reply echoes the name as typed, while info
        // shows the stored display name "Head Guard".
        assertSays(run(alice, "group promote Bob head guard"), "Bob is now 'head guard'.");
        assertSays(text(bob), "You were assigned the role 'head guard' in Knights.");
        assertSays(run(bob, "group info"), "Members: Bob [Head Guard]", "Roles: Head Guard");
        assertSays(run(alice, "group demote Bob"), "Bob no longer has a special role.");
        assertSays(text(bob), "Your role in Knights was cleared.");
        run(alice, "group promote Bob Head Guard");
        // Deleting the role also clears Bob's assignment to it, so his role display is null and
        // memberRoles is empty.
        assertSays(run(alice, "group role delete head guard"), "Role 'head guard' deleted.");
        assertNull(knights().getRoleDisplay(bob.getUniqueId()));
        assertTrue(knights().getMemberRoles().isEmpty());
    }

    @Test
    void leaderSetsTheRulesAndMembersAreTold() {
        Player alice = join("Alice");
        Player bob = join("Bob");
        group("Knights", alice, bob);

        // Any member may read the rules, and a placeholder is shown while they are empty.
        assertSays(run(bob, "group rules"), "Rules of Knights", "(no rules set yet)");
        assertSays(run(bob, "group rules Be kind"), "Only the group leader can do that.");
        // The rules are the whole rest of the line, commas included.
        assertSays(run(alice, "group rules No griefing, share the loot"), "Group rules updated.");
        // Members get a notice, not the rules text itself.
        assertSays(text(bob), "The group rules were updated. Use /group rules to read them.");
        assertSays(run(bob, "group rules"), "  No griefing, share the loot");
    }

    @Test
    void leaderSetsTheHqAndMembersTeleportThere() {
        Player alice = join("Alice");
        Player bob = join("Bob");
        group("Knights", alice, bob);

        assertSays(run(bob, "group home"), "This group has no HQ yet.");
        assertSays(run(bob, "group sethome"), "Only the group leader can do that.");
        // Alice stands at x −20, z 40 so that Bob's teleport can be checked by those numbers.
        alice.teleport(new Location(server.getWorld("world"), -20, 65, 40, 0, 0));
        assertSays(run(alice, "group sethome"), "Group HQ set to your current location.");
        assertSays(run(bob, "group home"), "Teleported to Knights HQ.");
        assertEquals(-20, bob.getLocation().getX());
        assertEquals(40, bob.getLocation().getZ());
    }

    @Test
    void playersInSeveralGroupsSelectTheActiveOne() throws Exception {
        Player alice = join("Alice");
        Player bob = join("Bob");
        Player carl = join("Carl");
        group("Knights", alice, carl);
        group("Mages", bob, carl);

        // Carl is in both groups, and Knights is shown as active before he makes any choice.
        assertSays(run(carl, "group mygroups"), "Knights \u00ab active", "Mages");
        assertSays(run(carl, "group select mages"), "Active group set to Mages.");
        assertSays(run(carl, "group mygroups"), "Mages \u00ab active");
        // "switch" behaves like "select", and a player cannot pick a group he is not in.
        assertSays(run(alice, "group switch Mages"), "You are not a member of that group.");
        // The active choice does not survive restart(), so a command that needs a single group
        // asks Carl to pick one.
        restart();
        carl = join("Carl");
        assertSays(run(carl, "group rules"), "You are in multiple groups. Select one with /group select <name>");
        run(carl, "group switch knights");
        assertSays(run(carl, "group rules"), "Rules of Knights");
    }

    @Test
    void leadershipIsTransferredOnlyAfterConfirmation() {
        Player alice = join("Alice");
        Player bob = join("Bob");
        group("Knights", alice, bob);

        assertSays(run(bob, "group transfer Alice"), "Only the leader can transfer leadership.");
        // The new leader must be a member.
        assertSays(run(alice, "group transfer Carl"), "That player is not in your group.");
        assertSays(run(alice, "group transfer Bob"), "Transfer leadership of Knights to Bob?", "[Confirm]  [Cancel]");
        assertSays(run(alice, "group canceltransfer"), "Leadership transfer cancelled.");
        // Cancelling drops the pending transfer, so a bare confirm finds nothing.
        assertSays(run(alice, "group confirmtransfer"), "You have no pending leadership transfer.");
        run(alice, "group transfer Bob");
        assertSays(run(alice, "group confirmtransfer Bob"), "You transferred leadership to Bob.");
        assertSays(text(bob), "You are now the leader of Knights!");
        assertTrue(knights().isLeader(bob.getUniqueId()));
        // Now that Bob leads, Alice is a plain member and may leave.
        assertSays(run(alice, "group leave"), "You left Knights.");
    }

    @Test
    void infoListAndOfDescribeGroups() {
        Player alice = join("Alice");
        Player bob = join("Bob");
        Player eve = join("Eve");
        group("Knights", alice, bob);

        // The member count includes the leader, who is shown on his own line apart from the
        // members.
        assertSays(run(eve, "group info knights"), "Knights  (2 members)", "Leader: Alice", "Members: Bob",
                "Bank: $0.00", "HQ: not set");
        assertSays(run(eve, "group list"), "Groups (1)", "Knights - 2 members  (leader: Alice)");
        // "group of" lists each of the player's groups with his rank in it.
        assertSays(run(eve, "group of Alice"), "Alice's groups:", "Knights [leader]");
        assertSays(run(eve, "group of Eve"), "Eve is not in any group.");
        assertSays(run(eve, "group info Nowhere"), "No group with that name exists.");
    }

    @Test
    void helpListsTheCommands() {
        Player alice = join("Alice");

        for (String command : List.of("group", "group help", "group nonsense")) {
            // A bare command, "help" and an unknown subcommand all print the same help.
            assertSays(run(alice, command), "Groups", "/group create <name> - Create a group", "/group list");
        }
    }

    @Test
    void tabCompletesSubCommandsNamesAndRoles() {
        Player alice = join("Alice");
        join("Bob");
        group("Knights", alice);
        run(alice, "group role create Head Guard");
        PluginCommand group = server.getPluginCommand("group");

        assertEquals(List.of("role"), group.tabComplete(alice, "group", new String[]{"ro"}));
        // The argument after "role" offers its three subcommands.
        assertEquals(List.of("create", "delete", "list"), group.tabComplete(alice, "group", new String[]{"role", ""}));
        assertEquals(List.of("Bob"), group.tabComplete(alice, "group", new String[]{"invite", "b"}));
        assertEquals(List.of("Knights"), group.tabComplete(alice, "group", new String[]{"select", "k"}));
        // After the player name, promote completes role display names with their spaces kept.
        assertEquals(List.of("Head Guard"), group.tabComplete(alice, "group", new String[]{"promote", "Bob", "h"}));
        assertEquals(List.of("<amount>"), group.tabComplete(alice, "group", new String[]{"deposit", ""}));
    }
}
