package fr.syrelia.machineengine.plugin;

import fr.syrelia.machineengine.testing.StandInServer;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Start and stop of the plugin, its refusal without CraftEngine, and addons registered by other plugins. */
class StartupTest {

    @TempDir
    Path folder;

    @Test
    void startsAndStops() throws Exception {
        // The explicit stop is the last console line.
        String out = StandInServer.run(folder, "machineengine status", "stop");
        assertTrue(out.contains("[INFO] [MachineEngine] Started with 1 addon(s) [definitions]"), out);
        assertTrue(out.contains("[console] Enabled addons: [definitions]"), out);
        assertTrue(out.contains("[INFO] [MachineEngine] Disabling MachineEngine"), out);
        // Nothing along the start and the stop may log an error.
        assertFalse(out.contains("[ERROR]"), out);
    }

    @Test
    void refusesToStartWithoutCraftEngine() throws Exception {
        // --without CraftEngine is passed on to the server's Main.
        String out = StandInServer.run(folder, List.of("--without", "CraftEngine"), "machineengine status");
        assertTrue(out.contains("[ERROR] [MachineEngine] CraftEngine is required but is not enabled."), out);
        // With CraftEngine missing, the startup message never appears.
        assertFalse(out.contains("Started with"), out);
        // The refused plugin leaves /machineengine unanswered, so the console gets the
        // unknown-command reply.
        assertTrue(out.contains("[console] Unknown or incomplete command"), out);
    }

    @Test
    void listsAddonsRegisteredFromAnotherPluginsLoad() throws Exception {
        String out = StandInServer.run(folder, List.of("--addon", "SampleAddons"),
                "machineengine status", "machineengine registry recipe_type", "machineengine report");
        // The addon registered by the other plugin is listed before the bundled definitions addon.
        assertTrue(out.contains("[console] Enabled addons: [sample, definitions]"), out);
        // broken requires missing, which no plugin provides, so broken is disabled.
        assertTrue(out.contains("[console] Disabled addons: [broken]"), out);
        // The recipe type registered by sample is listed with sample as its owner.
        assertTrue(out.contains("[console] sample:mixing: sample"), out);
        // The report names the dependency problem with its key, the affected addon and the missing
        // requirement.
        assertTrue(out.contains("[console] error machineengine:missing_dependency [broken]: broken requires missing"), out);
    }
}
