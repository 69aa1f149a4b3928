/*
 * Checks that an operator can read the server policy and reload the config. A non-operator gets
 * the command parser's incorrect-argument lines for both commands. A reload sends a fresh policy
 * to the client with a higher revision.
 */
package za.co.weldedor.neromaps.command;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

import za.co.weldedor.neromaps.GameTest;
import za.co.weldedor.neromaps.client.ClientState;

/** {@code /neromaps policy} and {@code /neromaps reload}, for operators only. */
class OperatorCommandsTest extends GameTest {

    @Test
    void operatorsSeeThePolicyAndReloadItIntoANewHello() throws IOException {
        game.run("/neromaps policy");
        saw("NeroMaps server policy (revision 1):");
        saw("  waypointLimit=256");
        saw("Edit these in the NeroMaps server config, then run /neromaps reload");

        game.run("deop Dev");
        // Records the log length so that only the lines produced after the deop are compared.
        int before = game.lines().size();
        game.run("/neromaps policy");
        game.run("/neromaps reload");
        assertEquals(List.of("[chat] Incorrect argument for command", "[chat] neromaps policy<--[HERE]",
                "[chat] Incorrect argument for command", "[chat] neromaps reload<--[HERE]"),
                game.lines().subList(before, game.lines().size()));

        game.run("op Dev");
        // The saw line after this config change shows that it triggers a reload, which raises the
        // client's policy revision from 1 to 2 and carries the new limit of 7.
        config("waypointLimit", "7");
        saw("NeroMaps configuration reloaded");
        assertEquals(2, ClientState.INSTANCE.policy().revision());
        assertEquals(7, ClientState.INSTANCE.policy().waypointLimit());
    }
}
