/*
 * Drives machines of the example pack through scripted console sessions and checks the printed
 * log. It covers processing and pushing into a crate across a restart, a crate keeping its
 * contents in its item, and developer checks for hoppers, comparators and drops. It also covers
 * waking by a neighbour and by the admin command, placeholders for a machine whose type was
 * renamed, and the per-chunk machine limit. Runs inside one test share its temporary folder, so a
 * later run sees the world and files an earlier run left behind.
 */
package fr.syrelia.machineengine.craftengine;

import fr.syrelia.machineengine.testing.StandInServer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Machines as CraftEngine blocks of the example pack, driven through the console. */
class MachineBlockTest {

    /**
     * Prefix of gravel as printed from a storage; assertions append only a count before it, so any
     * further item data after it does not break the match.
     */
    private static final String GRAVEL = "machineengine:item{machineengine:item_data=minecraft:gravel";

    @TempDir
    Path folder;

    @Test
    void processesPushesToTheCrateInFrontAndFinishesAfterARestart() throws Exception {
        // The crusher faces north and the crate is at z -1, the block on its north side. Two
        // cobblestone are filled, then 50 ticks pass.
        String out = StandInServer.run(folder, "join Alex",
                "place Alex example:crusher 0 64 0 north", "place Alex example:crate 0 64 -1",
                "machineengine fill input minecraft:cobblestone 2 0 64 0", "tick 50",
                "machineengine inspect 0 64 -1", "tick");
        // Only one gravel has arrived when this run ends.
        assertTrue(out.contains("storage items: 1 " + GRAVEL), out);

        // A second run on the same folder: loading chunks 0 0 and 0 -1 brings back the crusher at
        // z 0 and the crate at z -1. After 40 more ticks the second gravel is in the crate.
        out = StandInServer.run(folder, "chunk load 0 0", "chunk load 0 -1", "tick 40",
                "machineengine inspect 0 64 -1", "tick");
        assertTrue(out.contains("storage items: 2 " + GRAVEL), out);
    }

    @Test
    void aCrateKeepsItsContentsInItsItemAndTakesThemBackWhenPlaced() throws Exception {
        // Fill 5 stone, break the crate, pick up its drop and place it again at the same spot.
        String out = StandInServer.run(folder, "join Alex", "place Alex example:crate 3 64 3",
                "machineengine fill items minecraft:stone 5 3 64 3", "tick",
                "break Alex 3 64 3", "pickup Alex", "tick 2",
                "place Alex example:crate 3 64 3", "machineengine inspect 3 64 3", "tick");
        // The drop is a single paper item whose lore mentions kept contents. No loose stone is
        // dropped, and all 5 return when the crate is placed again.
        assertTrue(out.contains("[console] Alex picked up minecraft:paper x 1\n[console]   ") && out.contains("Contents kept"), out);
        assertFalse(out.contains("minecraft:stone x 5"), out);
        assertTrue(out.contains("storage items: 5 machineengine:item{machineengine:item_data=minecraft:stone"), out);
    }

    @Test
    void hoppersComparatorsAndDropsThroughTheDevChecks() throws Exception {
        // Each check runs at its own x position, with ticks in between before the next check
        // starts.
        String out = StandInServer.run(folder, "machineengine check drop 10 64 10", "tick 10",
                "machineengine check hopper 20 64 10", "tick 305",
                "machineengine check comparator 30 64 10", "tick 25",
                "machineengine check fill 2 40 64 10", "tick");
        assertTrue(out.contains("check drop: inserted 100 iron ingots, 100 dropped"), out);
        assertTrue(out.contains("check hopper: top hopper 0, bin 0, bottom hopper 0, chest 10"), out);
        assertTrue(out.contains("check comparator: half full 8 (expected 8), empty 0"), out);
        assertTrue(out.contains("check fill: placed 4 idle crushers"), out);
    }

    @Test
    void wakesOnANeighbourAndAnswersCommandsOnMachinesAndEmptyPositions() throws Exception {
        // The crate is inspected while sleeping, then stone is placed beside it at z 6 and the
        // crate is inspected again. The wake and inspect at 9 64 9 target an empty position.
        String out = StandInServer.run(folder, "join Alex", "op Alex", "place Alex example:crate 5 64 5", "tick",
                "machineengine inspect 5 64 5", "tick", "place Alex stone 5 64 6", "tick",
                "machineengine inspect 5 64 5", "tick",
                "machineengine wake 5 64 5", "machineengine wake 9 64 9", "machineengine inspect 9 64 9", "tick",
                "machineengine debug", "as Alex machineengine debug", "tick 10", "attack Alex 5 64 5", "tick 10");
        assertTrue(out.contains("5 64 5 facing NORTH\n[console]   state: SLEEPING\n"), out);
        assertTrue(out.contains("5 64 5 facing NORTH\n[console]   state: SLEEPING, last woken by machineengine:neighbor_changed"), out);
        assertTrue(out.contains("Woke up example:crate at minecraft:overworld 5 64 5; it was SLEEPING."), out);
        // Both the wake and the inspect at the empty position print the same message, one right
        // after the other.
        assertTrue(out.contains("No machine is loaded at minecraft:overworld 9 64 9.\n[console] No machine is loaded"), out);
        assertTrue(out.contains("[console] Only players can see the debug view."), out);
        // The log is cut at the player's debug command, and the debug action bar must first appear
        // after the later attack command.
        String view = out.substring(out.indexOf("> as Alex machineengine debug"));
        assertTrue(view.indexOf("[action bar Alex] example:crate | SLEEPING") > view.indexOf("> attack Alex"), out);
    }

    @Test
    void theAdminWakeWakesABlockedMachine() throws Exception {
        // No crate is placed in front of this crusher. After 100 ticks the admin wake reports the
        // BLOCKED state it found, and inspect names the admin as the waker.
        String out = StandInServer.run(folder, "join Alex", "place Alex example:crusher 10 64 10 east",
                "machineengine fill input minecraft:cobblestone 2 10 64 10", "tick 100",
                "machineengine wake 10 64 10", "tick 3", "machineengine inspect 10 64 10", "tick");
        assertTrue(out.contains("it was BLOCKED."), out);
        assertTrue(out.contains("last woken by machineengine:admin"), out);
    }

    @Test
    void wakesWhenAVanillaBlockBesideItIsBroken() throws Exception {
        String out = StandInServer.run(folder, "join Alex", "place Alex stone 5 64 6", "place Alex example:crate 5 64 5",
                "tick", "break Alex 5 64 6", "tick", "machineengine inspect 5 64 5", "tick");
        assertTrue(out.contains("5 64 5 facing NORTH\n[console]   state: SLEEPING, last woken by machineengine:neighbor_changed"), out);
    }

    @Test
    void aMachineOfAMissingTypeStaysAPlaceholderUntilPurged() throws Exception {
        // The first run only places the crusher, so its record is saved for the next run.
        StandInServer.run(folder, "join Alex", "place Alex example:crusher 0 64 0 north");
        Path definitions = folder.resolve("plugins/MachineEngine/definitions/example.yml");
        // Renaming the type key in the pack's definitions leaves the saved crusher with no
        // registered type on the next run.
        Files.writeString(definitions, Files.readString(definitions).replace("example:crusher:", "example:grinder:"));

        // Purge runs twice on the same position: the first asks for confirmation, and the second
        // deletes the placeholder. The list afterwards counts none.
        String out = StandInServer.run(folder, "join Alex", "break Alex 0 64 0",
                "machineengine placeholders list", "machineengine placeholders 0 64 0", "tick",
                "machineengine placeholders 3 64 3", "tick",
                "machineengine placeholders purge 0 64 0", "tick", "machineengine placeholders purge 0 64 0", "tick",
                "machineengine placeholders list");
        assertTrue(out.contains("[to Alex] This machine (example:crusher) belongs to an addon that is not installed."), out);
        assertTrue(out.contains("[console]   minecraft:overworld 0 64 0: placeholder (example:crusher is not registered)"), out);
        assertTrue(out.contains("[console] %zmenu_machineengine_type%: example:crusher"), out);
        assertTrue(out.contains("[console] No machine is loaded at minecraft:overworld 3 64 3."), out);
        assertTrue(out.contains("Run the command again within 10 seconds to confirm."), out);
        assertTrue(out.contains("[console] Purged: placeholder machine example:crusher deleted with its block."), out);
        assertTrue(out.contains("[console] 0 loaded machine(s) keep data of missing content."), out);
    }

    @Test
    void refusesAMachinePastTheChunkLimitExceptToAdmins() throws Exception {
        // The config file is written before the run so the limit of 1 is in place when the server
        // starts.
        Files.createDirectories(folder.resolve("plugins/MachineEngine"));
        Files.writeString(folder.resolve("plugins/MachineEngine/config.yml"), "limits:\n  max-machines-per-chunk: 1\n");
        // Crates at 0 64 0 and 1 64 1 share chunk 0 0, so the second is refused. 20 64 1 lies in
        // chunk 1 0 and is accepted. Once opped, the player places 2 64 2 past the limit, leaving
        // 3 machines loaded.
        String out = StandInServer.run(folder, "join Alex", "place Alex example:crate 0 64 0",
                "place Alex example:crate 1 64 1", "place Alex example:crate 20 64 1", "op Alex",
                "place Alex example:crate 2 64 2", "machineengine status");
        assertTrue(out.contains("[to Alex] This chunk already holds 1 machines (limit 1)."), out);
        assertTrue(out.contains("Loaded machines: 3 "), out);
    }
}
