/*
 * Checks the network, fill and drain console commands on a crate with an item pipe beside it.
 * Besides the working cases, it covers an unknown resource, an unknown storage name and a position
 * with no machine. Each assertion matches several consecutive output lines as one string, so a
 * change to any message or to their order fails it.
 */
package fr.syrelia.machineengine.craftengine;

import fr.syrelia.machineengine.testing.StandInServer;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** {@code /machineengine network}, {@code fill} and {@code drain}, on a machine or transport and beside. */
class MachineCommandsTest {

    @TempDir
    Path folder;

    @Test
    void networkFillAndDrainAnswerOnGoodPositionsWrongArgumentsAndEmptyPositions() throws Exception {
        // The crate is asked for 5000 cobblestone and takes 4096, which the drain later removes.
        // Nothing was placed at 9 64 9.
        String out = StandInServer.run(folder, List.of("--addon", "ExampleAddon"), "join Alex",
                "place Alex example:crate 0 64 2", "place Alex example:item_pipe 0 64 1",
                "machineengine fill items minecraft:cobblestone 5000 0 64 2",
                "machineengine fill items example:nothing 5 0 64 2",
                "machineengine fill chest minecraft:cobblestone 5 0 64 2",
                "machineengine fill items minecraft:cobblestone 5 9 64 9", "tick",
                "machineengine drain items 0 64 2", "machineengine drain items 9 64 9", "tick",
                "machineengine network 0 64 1", "machineengine network 0 64 2", "tick");
        assertTrue(out.contains("[console] Put 4096 of 5000 minecraft:cobblestone into items"
                + " (it is full, or does not take minecraft:cobblestone).\n"
                + "[console] No resource or item example:nothing.\n"
                + "[console] example:crate has no storage 'chest'. Storages: [items]\n"
                + "[console] No machine is loaded at minecraft:overworld 9 64 9.\n"), out);
        assertTrue(out.contains("[console] Removed 4096 from items.\n"
                + "[console] No machine is loaded at minecraft:overworld 9 64 9.\n"), out);
        // The pipe at 0 64 1 forms a one-transport network with the crate listed as its endpoint.
        // network on the crate's own position finds no transport.
        assertTrue(out.contains("[console] Network example:items: 1 transports, rate 8/tick, sleeping, moved 0 last tick\n"
                + "[console]   endpoint: minecraft:overworld 0 64 2 NORTH\n"
                + "[console] No loaded transport at minecraft:overworld 0 64 2.\n"), out);
    }
}
