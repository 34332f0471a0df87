package fr.syrelia.machineengine.paper.player;

import fr.syrelia.machineengine.testing.StandInServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** {@code /machinesettings}: list, show, set and reset, with the owner's defaults and locks. */
class PlayerSettingsTest {

    /**
     * JUnit gives each test its own empty folder, so no saved settings carry over from another
     * test.
     */
    @TempDir
    Path folder;

    @Test
    void readsAndChangesSettings() throws Exception {
        // The config is written before the server starts, so the default and the lock are in place
        // from the first console line.
        Path config = folder.resolve("plugins/MachineEngine/config.yml");
        Files.createDirectories(config.getParent());
        Files.writeString(config, """
                players:
                  setting-defaults:
                    radiation:volume: "30"
                  locked-settings: [radiation:hud]
                """);
        // Without zMenu, /machinesettings lists the settings in chat.
        String out = StandInServer.run(folder, List.of("--addon", "PlayerDataAddon", "--without", "zMenu"),
                "machinesettings volume", "join Alex", "as Alex machinesettings", "as Alex machinesettings volume",
                "as Alex machinesettings radiation:volume 80", "as Alex machinesettings volume 170",
                "as Alex machinesettings volume", "as Alex machinesettings volume reset",
                "as Alex machinesettings hud off");
        // The first line runs from the console before anyone joins, and it is refused.
        assertTrue(out.contains("[console] Only players have settings."), out);
        // The list shows the short name with the full key in brackets. The value is the config
        // default 30, because Alex has set nothing yet.
        assertTrue(out.contains("[to Alex] Your settings (/machinesettings <setting> <value>):\n"
                + "[to Alex] volume: 30 (radiation:volume)"), out);
        // The locked setting is left out of the list.
        assertFalse(out.contains("(radiation:hud)"), out);
        assertTrue(out.contains("[to Alex] volume: 30\n"), out);
        // The full key radiation:volume is accepted as well as the short name.
        assertTrue(out.contains("[to Alex] volume is now 80."), out);
        // 170 is out of range. The next echoed command and its answer show that the value stays
        // 80.
        assertTrue(out.contains("[to Alex] '170' is not a whole number from 0 to 100.\n"
                + "> as Alex machinesettings volume\n[to Alex] volume: 80"), out);
        // The reset goes back to the config default of 30.
        assertTrue(out.contains("[to Alex] volume is now 30."), out);
        // The locked setting is answered as if it did not exist.
        assertTrue(out.contains("[to Alex] There is no setting hud."), out);
    }
}
