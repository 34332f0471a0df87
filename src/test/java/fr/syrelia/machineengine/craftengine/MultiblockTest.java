/*
 * Drives the example kiln, whose controller is at 4 64 0, through console scripts and matches each
 * inspect output against the kiln header line followed by its state. The first run breaks and
 * replaces the stone on top and expects the state to go from scheduled to sleeping and back. The
 * second run pushes a crusher's gravel through the valve into the formed kiln, breaks the
 * controller, and expects the next gravel to stay in the crusher's output.
 */
package fr.syrelia.machineengine.craftengine;

import fr.syrelia.machineengine.testing.StandInServer;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** The example kiln multiblock: its controller with a stone block or its valve on top. */
class MultiblockTest {

    /**
     * This is the header line of every inspect of the controller, and prefixing it to an expected
     * state ties that state to the kiln.
     */
    private static final String KILN = "[console] Machine example:kiln at minecraft:overworld 4 64 0 facing NORTH\n";

    @TempDir
    Path folder;

    @Test
    void formsWithTheStoneUnformsWithoutItAndFormsAgainWhenItIsBack() throws Exception {
        String out = StandInServer.run(folder, "join Alex", "place Alex example:kiln 4 64 0",
                "place Alex stone 4 65 0", "tick 5", "machineengine inspect 4 64 0", "tick",
                "break Alex 4 65 0", "tick 101", "machineengine inspect 4 64 0", "tick",
                "place Alex stone 4 65 0", "tick 5", "machineengine inspect 4 64 0", "tick");
        assertTrue(out.contains(KILN + "[console]   state: SCHEDULED, last woken by machineengine:timer\n"
                + "[console]   storage items: empty / 64\n"), out);
        assertTrue(out.contains(KILN + "[console]   state: SLEEPING"), out);
        assertTrue(out.contains(KILN + "[console]   state: SCHEDULED, last woken by machineengine:neighbor_changed"), out);
    }

    @Test
    void theValvePassesWhatACrusherPushesIntoItToTheFormedKilnAndNothingOnceUnformed() throws Exception {
        String out = StandInServer.run(folder, "join Alex", "place Alex example:kiln 4 64 0",
                "place Alex example:kiln_valve 4 65 0", "place Alex example:crusher 4 65 1 north",
                "machineengine fill input minecraft:cobblestone 1 4 65 1", "tick 45",
                "machineengine inspect 4 64 0", "tick", "break Alex 4 64 0",
                "machineengine fill input minecraft:cobblestone 1 4 65 1", "tick 45",
                "machineengine inspect 4 65 1", "tick");
        assertTrue(out.contains(KILN + "[console]   state: SCHEDULED, last woken by machineengine:timer\n"
                + "[console]   storage items: 1 machineengine:item{machineengine:item_data=minecraft:gravel"), out);
        // With the controller broken, the gravel from the second cobblestone is found in the
        // crusher at 4 65 1.
        assertTrue(out.contains("storage output: 1 machineengine:item{machineengine:item_data=minecraft:gravel"), out);
    }
}
