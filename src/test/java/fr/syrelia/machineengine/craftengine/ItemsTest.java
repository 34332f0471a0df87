/*
 * Runs scripted console sessions against the example addon with StandInServer.run and searches the
 * printed log. One test installs a speed upgrade through a machine's menu and reads the process
 * length. The other fills a canister from a crate and reads storages and item lore. Each test gets
 * a fresh temporary server folder.
 */
package fr.syrelia.machineengine.craftengine;

import fr.syrelia.machineengine.testing.StandInServer;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** The example pack's upgrade, resource and energy items and storage reader. */
class ItemsTest {

    /**
     * Passed to each run so the example addon is loaded.
     */
    private static final List<String> ADDON = List.of("--addon", "ExampleAddon");

    @TempDir
    Path folder;

    @Test
    void aSpeedUpgradeInstalledThroughTheMenuHalvesTheProcessDuration() throws Exception {
        // The upgrade goes from the hotbar (slot 54 below the 27 of the menu) to the upgrades button.
        String out = StandInServer.run(folder, ADDON, "join Alex", "place Alex example:crusher 0 64 0 south",
                "give Alex example:speed_upgrade", "use Alex 0 64 0", "click Alex 54", "click Alex 8",
                "machineengine fill input minecraft:cobblestone 1 0 64 0", "tick 2",
                "machineengine inspect 0 64 0", "tick");
        assertTrue(out.contains("/20 ticks"), out);
        // Checks that the upgrade was actually installed in the machine, not just that the player
        // clicked it.
        assertTrue(out.contains("upgrades: [InstalledUpgrade[type=UpgradeType[example:speed], count=1]]"), out);
    }

    @Test
    void aCanisterFillsFromACrateTheReaderListsStoragesAndTheLoreShowsWhatItemsHold() throws Exception {
        String out = StandInServer.run(folder, ADDON, "join Alex", "place Alex example:crate 0 64 2",
                "machineengine fill items example:steam 1000 0 64 2", "tick",
                "give Alex example:steam_canister", "use Alex 0 64 2", "give Alex example:energy_cell",
                "give Alex example:storage_reader", "hold Alex 2", "use Alex 0 64 2", "use Alex 5 64 5");
        // Anchoring on the next echoed command ties this zero reading to the output printed just
        // before the reader is used on the crate.
        assertTrue(out.contains("[console]   example:steam: 0 / 4,000 mB\n> use Alex 0 64 2\n"), out);
        assertTrue(out.contains("[action bar Alex] Filled 1000 of example:steam"), out);
        assertTrue(out.contains("[console]   Energy: 0 / 10,000 J"), out);
        assertTrue(out.contains("crate:\n") && out.contains("  items: 0 / 4,096 (-)\n"), out);
        // The last use targets 5 64 5, where nothing was placed.
        assertTrue(out.contains("Not a machine"), out);
    }
}
