/*
 * Checks the menus that right clicks ("use") open on placed machines. A menus file sets the
 * crate's menu, and the crusher gets the bundled 27-slot machine menu. The tests move cobblestone
 * between the cursor and the crusher's input slot and read the state and progress placeholder.
 * They also check that PlaceholderAPI fills lang messages. The "[menu Alex]" output lines record
 * each open, slot content and cursor.
 */
package fr.syrelia.machineengine.zmenu;

import fr.syrelia.machineengine.testing.StandInServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Machine menus on right click, their storage slots and placeholders; PlaceholderAPI in messages. */
class MachineMenusTest {

    @TempDir
    Path folder;

    @Test
    void rightClickOpensTheMenuOfTheTypeAndMovesItemsThroughItsSlots() throws Exception {
        // The menus folder is created before the server starts.
        Path menus = Files.createDirectories(folder.resolve("plugins/MachineEngine/menus"));
        // This file gives the crate menu the title Crate and 9 slots, as the open line at 456
        // shows.
        Files.writeString(menus.resolve("example_crate.yml"), "name: Crate\nsize: 9\n");
        // Bob's machineengine.use is set to false, so his right click on the crusher must open
        // nothing.
        String out = StandInServer.run(folder, "join Alex", "join Bob", "perm Bob machineengine.use false",
                "place Alex example:crusher 0 64 0", "place Alex example:crate 2 64 0",
                "give Alex minecraft:cobblestone 5",
                "use Bob 0 64 0", "use Alex 2 64 0", "use Alex 0 64 0",
                "click Alex 54", "click Alex 10", "tick 10", "use Alex 0 64 0",
                "click Alex 22", "click Alex 10", "click Alex 54");
        assertFalse(out.contains("[menu Bob]"), out);
        assertTrue(out.contains("[menu Alex] open Crate (9 slots)"), out);
        // The crusher has no menus file, so it gets the bundled menu titled Machine.
        assertTrue(out.contains("[menu Alex] open Machine (27 slots)"), out);
        // Placing the cobblestone in slot 10 leaves the cursor empty.
        assertTrue(out.contains("> click Alex 10\n[menu Alex] slot 10: 5x cobblestone\n[menu Alex] cursor: (empty)"), out);
        // Reopened while crushing: what is left in the input slot, the state and a started process.
        assertTrue(Pattern.compile("slot 10: 4x cobblestone\n\\[menu Alex] slot 13: State: (active|scheduled) \\|"
                + " Progress: \\S+ [1-9]\\d*%\n").matcher(out).find(), out);
        // Cancelled, the cobblestone is back in the slot; an empty hand takes it.
        assertTrue(out.contains("> click Alex 22\n[menu Alex] slot 10: 5x cobblestone"), out);
        // With an empty hand, the empty slot shows its label Input, and the five cobblestone end
        // up on the cursor.
        assertTrue(out.contains("> click Alex 10\n[menu Alex] slot 10: Input\n> click Alex 54\n"
                + "[menu Alex] cursor: 5x cobblestone"), out);
    }

    @Test
    void bundledMenuShowsNoPlaceholderTextOnAMachineWithoutInputOrOutput() throws Exception {
        // The crate has no input or output, which is the case where placeholder text could show
        // through.
        String out = StandInServer.run(folder, "join Alex", "place Alex example:crate 0 64 0", "use Alex 0 64 0");
        assertTrue(out.contains("[menu Alex] open Machine (27 slots)"), out);
        // The exact bar and 0% are expected even though the state is active.
        assertTrue(out.contains("[menu Alex] slot 13: State: active | Progress: ░░░░░░░░░░ 0%\n"), out);
        // No raw zMenu placeholder may reach any output line.
        assertFalse(out.contains("%zmenu_"), out);
    }

    @Test
    void placeholderApiFillsPlayerMessages() throws Exception {
        // This lang override adds %player_name%, which only PlaceholderAPI fills, to the usage
        // message.
        Path lang = Files.createDirectories(folder.resolve("plugins/MachineEngine/lang"));
        Files.writeString(lang.resolve("en_us.yml"), "machineengine.admin.usage: \"%usage% (%player_name%)\"\n");
        // Alex is made op so that the admin command answers him. The word check gives the usage
        // message.
        String out = StandInServer.run(folder, "join Alex", "op Alex", "as Alex machineengine check");
        // The usage and the filled player name are matched separately.
        assertTrue(out.contains("[to Alex] [MachineEngine] Usage: /machineengine check") && out.contains("[world] (Alex)"), out);
    }
}
