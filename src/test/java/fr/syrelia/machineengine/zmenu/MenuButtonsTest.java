/*
 * One run with the MenuMachines addon, whose menutest:panel has data fields, an items port group
 * and two upgrade slots. A CraftEngine pack file ties a block to that machine type and an item to
 * the menutest:speed upgrade. Alex clicks the bundled menu's buttons, follows its link to the
 * settings menu and steps the volume setting. He finally runs /machinesettings, and the output is
 * checked in order.
 */
package fr.syrelia.machineengine.zmenu;

import fr.syrelia.machineengine.testing.StandInServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The buttons of the bundled machine menu on the test addon's {@code menutest:panel} (data fields, port group,
 * upgrade slots), the menu link to the player settings menu and {@code /machinesettings}.
 */
class MenuButtonsTest {

    @TempDir
    Path folder;

    @Test
    void buttonsChangeTheMachineAndThePlayerSettings() throws Exception {
        // The pack file must exist before the server starts.
        Path pack = Files.createDirectories(folder.resolve("plugins/CraftEngine/resources/menutest/configuration"));
        // The block's machine behavior names the machine type menutest:panel, and the item's
        // upgrade behavior names menutest:speed.
        Files.writeString(pack.resolve("panel.yml"), """
                blocks:
                  menutest:panel:
                    template: machineengine:machine_block
                    behaviors:
                      - {type: machineengine:machine, machine: menutest:panel}
                items:
                  menutest:speed_upgrade:
                    behaviors:
                      - {type: machineengine:upgrade, upgrade: menutest:speed}
                """);
        // The menu is reopened after the first round of clicks, so the assertions read the values
        // shown at the reopen.
        String out = StandInServer.run(folder, List.of("--addon", "MenuMachines"), "join Alex",
                "place Alex menutest:panel 0 64 0", "give Alex menutest:speed_upgrade 2", "use Alex 0 64 0",
                // flip, cycle twice, next side; one upgrade by the upgrades button, the other by the action
                "click Alex 0", "click Alex 1", "click Alex 1", "click Alex 18",
                "click Alex 54", "click Alex 8 right", "click Alex 7", "use Alex 0 64 0",
                // empty hands take both back
                "click Alex 8", "click Alex 7", "click Alex 54",
                "click Alex 26", "tick", "click Alex 10", "click Alex 10 right", "click Alex 10 right",
                "as Alex machinesettings");
        // The first render shows the data defaults given by the type: true and "ignore".
        assertTrue(out.contains("slot 0: Enabled: true\n[menu Alex] slot 1: Redstone: ignore"), out);
        // The port group starts with its front face set to Input.
        assertTrue(out.contains("slot 18: Front face: Input"), out);
        // A right click on the upgrades button takes one of the two upgrades and leaves one on the
        // cursor. Slot 7 then takes the other one.
        assertTrue(out.contains("> click Alex 8 right\n[menu Alex] cursor: paper\n> click Alex 7\n[menu Alex] cursor: (empty)"), out);
        // At the reopen, enabled is flipped and redstone has been cycled twice. Both upgrades are
        // counted.
        assertTrue(out.contains("slot 0: Enabled: false\n[menu Alex] slot 1: Redstone: low\n"
                + "[menu Alex] slot 7: menutest:speed x2\n[menu Alex] slot 8: Upgrades: 2"), out);
        // The next-side click moved the front face from Input to Output.
        assertTrue(out.contains("slot 18: Front face: Output"), out);
        // The link in slot 26 closes the machine menu only after a tick, and then the settings
        // menu opens.
        assertTrue(out.contains("> click Alex 54\n[menu Alex] cursor: 2x paper\n> click Alex 26\n> tick\n[menu Alex] closed\n"
                + "[menu Alex] open Your settings (27 slots)"), out);
        // The name and description appear as their untranslated keys.
        String volume = "[menu Alex] slot 10: setting.menutest.volume | setting.menutest.volume.description"
                + " | Value: ";
        // A left click moves from the default NORMAL to the next value in the enum's order, LOUD.
        assertTrue(out.contains("> click Alex 10\n" + volume + "loud"), out);
        // Right clicks step backwards: LOUD to NORMAL, then NORMAL to QUIET.
        assertTrue(out.contains("> click Alex 10 right\n" + volume + "normal | Left click: next · right click: previous\n"
                + "> click Alex 10 right\n" + volume + "quiet"), out);
        // The command closes the open menu before it opens the settings menu.
        assertTrue(out.contains("> as Alex machinesettings\n[menu Alex] closed\n[menu Alex] open Your settings"), out);
    }
}
