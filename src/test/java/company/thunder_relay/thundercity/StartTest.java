package company.thunder_relay.thundercity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** Job 1: enabling and disabling ThunderCity on the server. */
class StartTest extends ServerTest {

    @Test
    void foundedCityIsSavedWhenTheServerStops() {
        Player alice = join("Alice");

        String reply = run(alice, "city create Testville");
        stop();

        assertTrue(reply.contains("Your city Testville has been founded! You are the mayor."), reply);
        assertEquals(alice.getUniqueId().toString(), data("cities.yml").getString("cities.testville.mayor"));
    }
}
