/*
 * Exercises the city and group banks through commands run as test players, then checks each reply
 * and the players' own money. Amounts are followed to the cent: parsing accepts thousand
 * separators, rounds to two places and refuses anything that rounds to zero. Withdrawal rights
 * follow rank, and a withdrawal is measured against the bank rather than the purse. The last test
 * starts the server without ThunderEconomy to show that bank commands answer with a notice while
 * the other commands keep working.
 */
package company.thunder_relay.thundercity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** Jobs 14 and 27: city and group banks, with the rules on amounts and balances. */
class BankTest extends ServerTest {

    @Test
    void cityBankTakesDepositsWithdrawalsAndPayments() {
        Player alice = join("Alice");
        Player bob = join("Bob");
        Player carl = join("Carl");
        city("Rome", alice, bob);
        run(carl, "city create Milan");
        give(alice, 5000);
        give(bob, 100);

        // "1,000" is read as 1000, and the second line of the reply gives the new city balance.
        assertSays(run(alice, "city deposit 1,000"), "Deposited $1,000.00 into Rome's bank.", "City balance: $1,000.00");
        assertSays(text(bob), "Alice deposited $1,000.00 into the city bank.");
        assertSays(run(bob, "city withdraw 10"), "Only the mayor or a vice-mayor can withdraw from the city bank.");
        // The limit is the bank, not Alice's purse: the bank holds only $1,000.00, so 2000 is
        // refused.
        assertSays(run(alice, "city withdraw 2000"), "The city bank only has $1,000.00.");
        assertSays(run(alice, "city withdraw 250.5"), "Withdrew $250.50 from Rome's bank.", "City balance: $749.50");
        // 5000 given, minus the 1000 deposit, plus the 250.50 withdrawal, leaves 4250.50, and the
        // bank keeps 1000 − 250.50 = 749.50.
        assertEquals(4250.5, money(alice));
        // A payment comes out of the payer's own purse (100 − 40 = 60) and goes into Milan's bank.
        assertSays(run(bob, "city pay Milan 40"), "Paid $40.00 to Milan.", "Your balance: $60.00");
        assertSays(text(carl), "Bob paid $40.00 to Milan.");
        assertSays(run(carl, "city balance"), "Milan bank", "Balance: $40.00");
        assertSays(run(carl, "city bal rome"), "Rome bank", "Balance: $749.50");
        // The ranking is by bank balance, highest first.
        assertSays(run(carl, "city baltop"), "#1 Rome \u2014 $749.50", "#2 Milan \u2014 $40.00");
    }

    @Test
    void amountsAreParsedRoundedAndRefused() {
        Player alice = join("Alice");
        run(alice, "city create Rome");
        give(alice, 100);
        String positive = "Amount must be a positive number.";

        assertSays(run(alice, "city deposit abc"), "'abc' is not a valid amount.");
        assertSays(run(alice, "city deposit NaN"), positive);
        assertSays(run(alice, "city deposit 0"), positive);
        // 0.001 rounds to 0.00, so it is refused as not positive, just like 0.
        assertSays(run(alice, "city deposit 0.001"), positive);
        assertSays(run(alice, "city deposit 500"), "You don't have enough money. Balance: $100.00");
        // 12.345 rounds to 12.35, which leaves 100 − 12.35 = 87.65 in the purse and shows that the
        // refused commands took nothing.
        assertSays(run(alice, "city deposit 12.345"), "Deposited $12.35");
        assertSays(run(alice, "city pay Nowhere 5"), "No city with that name exists.");
        assertEquals(87.65, money(alice));
    }

    @Test
    void groupBankTakesDepositsAndOnlyTheLeaderWithdraws() {
        Player alice = join("Alice");
        Player bob = join("Bob");
        group("Knights", alice, bob);
        give(bob, 50);

        assertSays(run(bob, "group deposit 1000"), "You only have $50.00.");
        assertSays(run(bob, "group deposit 50"), "Deposited $50.00 into the group bank.", "Group balance: $50.00");
        // 0.004 rounds to zero cents and is refused like any other amount that is not positive.
        assertSays(run(bob, "group deposit 0.004"), "Amount must be a positive number.");
        assertSays(run(bob, "group withdraw 10"), "Only the leader can withdraw from the group bank.");
        assertSays(run(alice, "group withdraw 100"), "The group bank only has $50.00.");
        // 19.999 rounds to 20.00 before it is taken, so the bank drops from 50 to 30 and Alice
        // gets exactly 20.
        assertSays(run(alice, "group withdraw 19.999"), "Withdrew $20.00 from the group bank.", "Group balance: $30.00");
        assertEquals(20, money(alice));
        assertSays(run(bob, "group balance"), "Knights bank", "Balance: $30.00");
        assertSays(run(bob, "group baltop"), "#1 Knights \u2014 $30.00");
    }

    @Test
    void withoutThunderEconomyBankCommandsSaySoAndTheRestWorks() throws Exception {
        // The server restarts with start(false), and the log check below shows that this start has
        // no ThunderEconomy.
        stop();
        start(false);
        Player alice = join("Alice");
        run(alice, "city create Rome");
        String cityBanks = "City banks require ThunderEconomy. Ask an admin to install it.";

        assertTrue(log.contains("ThunderEconomy not found! Bank commands will be disabled."), log.toString());
        for (String command : List.of("deposit 5", "withdraw 5", "pay Rome 5", "balance", "baltop")) {
            assertSays(run(alice, "city " + command), cityBanks);
        }
        for (String command : List.of("create Knights", "deposit 5", "balance Knights", "baltop")) {
            // Creating a group is refused as well, because founding one costs money.
            assertSays(run(alice, "group " + command), "Group banks require ThunderEconomy.");
        }
        String info = run(alice, "city info");
        assertSays(info, "Mayor: Alice");
        // City info still answers but leaves out the Bank line.
        assertFalse(info.contains("Bank:"));
    }
}
