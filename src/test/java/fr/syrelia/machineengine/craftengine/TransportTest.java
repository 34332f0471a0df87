/*
 * Runs two sessions in one folder. The first lines up a crusher, an item pipe and a crate, prints
 * the pipe's network, and uses the wrench three times on the pipe's north side, so crushed
 * cobblestone does not reach the crate. The second run reads the network kept from the first.
 * After one more wrench use, gravel reaches the crate within 20 ticks.
 */
package fr.syrelia.machineengine.craftengine;

import fr.syrelia.machineengine.testing.StandInServer;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** A transport of the example pack between two machines, and the wrench on its sides. */
class TransportTest {

    /**
     * These arguments are passed to both runs, so the example blocks and the wrench exist in each.
     */
    private static final List<String> ADDON = List.of("--addon", "ExampleAddon");
    /**
     * This is the network header as printed while nothing moves, and the endpoint line expected
     * right after it shows which machine the pipe links to at that moment.
     */
    private static final String NETWORK = "[console] Network example:items: 1 transports, rate 8/tick, sleeping,"
            + " moved 0 last tick\n";
    private static final String CRUSHER = "[console]   endpoint: minecraft:overworld 0 64 0 SOUTH\n";

    @TempDir
    Path folder;

    @Test
    void movesTheCrusherOutputToTheCrateUnlessTheWrenchClosedTheSideEvenAfterARestart() throws Exception {
        String out = StandInServer.run(folder, ADDON, "join Alex", "place Alex example:crusher 0 64 0 south",
                "place Alex example:item_pipe 0 64 1", "place Alex example:crate 0 64 2", "tick",
                "machineengine network 0 64 1", "tick", "give Alex example:wrench",
                "use Alex 0 64 1 north", "use Alex 0 64 1 north", "use Alex 0 64 1 north", "tick",
                "machineengine fill input minecraft:cobblestone 1 0 64 0", "tick 60",
                "machineengine inspect 0 64 2", "tick");
        assertTrue(out.contains(NETWORK + CRUSHER), out);
        // After 60 ticks the crate still reports empty storage, because the wrench uses left the
        // side closed.
        assertTrue(out.contains("[console]   storage items: empty /"), out);

        out = StandInServer.run(folder, ADDON, "join Alex", "tick", "machineengine network 0 64 1", "tick",
                "give Alex example:wrench", "use Alex 0 64 1 north", "tick 20", "machineengine inspect 0 64 2", "tick");
        assertTrue(out.contains(NETWORK + "[console]   endpoint: minecraft:overworld 0 64 2 NORTH\n"), out);
        assertTrue(out.contains("storage items: 1 machineengine:item{machineengine:item_data=minecraft:gravel"), out);
    }
}
