/*
 * Runs one server session with only the bundled definitions addon. It sends every /machineengine
 * subcommand from the console, including a bare one and an unknown registry. It then sends the
 * status command from a player twice, before and after granting machineengine.admin.
 */
package fr.syrelia.machineengine.plugin;

import fr.syrelia.machineengine.testing.StandInServer;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** {@code /machineengine}: usage, status, report, registry, reload and its permission. */
class AdminCommandsTest {

    @TempDir
    Path folder;

    @Test
    void answersTheConsoleAndRefusesPlayersWithoutThePermission() throws Exception {
        String out = StandInServer.run(folder, "machineengine", "machineengine status", "machineengine report",
                "machineengine registry machine_type", "machineengine registry nope",
                "machineengine reload config", "machineengine reload recipes", "machineengine reload tags",
                "join Alex", "as Alex machineengine status",
                "perm Alex machineengine.admin true", "as Alex machineengine status");
        // Only the start of the usage line is matched.
        assertTrue(out.contains("[console] Usage: /machineengine <status|report|"), out);
        // The folder is fresh and nothing is placed, so every count is zero.
        assertTrue(out.contains("[console] Loaded machines: 0 (0 active, 0 sleeping, 0 placeholders)"), out);
        assertTrue(out.contains("[console] No problems found."), out);
        // A registry line shows the key followed by the addon that registered it.
        assertTrue(out.contains("[console] example:crusher: definitions"), out);
        // The short registry name nope is reported with the machineengine namespace.
        assertTrue(out.contains("[console] No registry machineengine:nope."), out);
        assertTrue(out.contains("[console] Reloaded config.yml."), out);
        assertTrue(out.contains("[console] Reloaded machineengine:recipe."), out);
        // Reloading tags reloads both tag registries in one answer.
        assertTrue(out.contains("[console] Reloaded [machineengine:item_tag, machineengine:resource_tag]."), out);
        // Without the permission, Alex gets the same answer as for a command that does not exist.
        assertTrue(out.contains("[to Alex] Unknown or incomplete command"), out);
        // Once the permission is granted, the status answer reaches Alex.
        assertTrue(out.contains("[to Alex] Enabled addons: [definitions]"), out);
    }
}
