/*
 * Places an example crate and crusher, then checks that an attack and a use on the crate each send
 * Alex one click message, while the attack on the crusher sends none and no menu opens.
 */
package fr.syrelia.machineengine.craftengine;

import fr.syrelia.machineengine.testing.StandInServer;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Clicks on a machine offered to the interactions an addon registered for its type. */
class MachineInteractionsTest {

    @TempDir
    Path folder;

    @Test
    void leftAndRightClicksReachTheTypesInteractionsBeforeTheMenu() throws Exception {
        String out = StandInServer.run(folder, List.of("--addon", "ExampleAddon"), "join Alex",
                "place Alex example:crate 0 64 0", "place Alex example:crusher 2 64 0",
                "attack Alex 0 64 0", "use Alex 0 64 0", "attack Alex 2 64 0");
        // Each command is echoed as a "> " line, so matching the echo followed directly by the
        // reply ties each message to the click that caused it.
        assertTrue(out.contains("> attack Alex 0 64 0\n[to Alex] left click on example:crate\n"), out);
        assertTrue(out.contains("> use Alex 0 64 0\n[to Alex] right click on example:crate\n"), out);
        assertFalse(out.contains("click on example:crusher"), out);
        assertFalse(out.contains("[menu Alex] open"), out);
    }
}
