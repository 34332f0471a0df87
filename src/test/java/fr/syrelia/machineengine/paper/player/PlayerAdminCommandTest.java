/*
 * Runs /machineengine player against the radiation keys with file storage. It lists Alex's data
 * while online, then sets, rejects and gets values. After Alex quits, it resets, gets, sets and
 * lists the data offline. Finally it asks about a player who never joined.
 */
package fr.syrelia.machineengine.paper.player;

import fr.syrelia.machineengine.testing.StandInServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** {@code /machineengine player}: list, get, set and reset of an online and of an offline player's data. */
class PlayerAdminCommandTest {

    @TempDir
    Path folder;

    @Test
    void editsOnlineAndOfflinePlayers() throws Exception {
        Path config = folder.resolve("plugins/MachineEngine/config.yml");
        Files.createDirectories(config.getParent());
        // File storage is named explicitly and radiation:hud is put in locked-settings, and both
        // show in the listing asserted below.
        Files.writeString(config, "players:\n  storage: machineengine:files\n  locked-settings: [radiation:hud]\n");
        // An online player's data is changed on their own thread, at the next tick; an offline player's
        // is read and written on the storage's thread, which the console waits for.
        String out = StandInServer.run(folder, List.of("--addon", "PlayerDataAddon"),
                "join Alex", "machineengine player Alex", "tick",
                "machineengine player Alex set radiation:dose 12", "machineengine player Alex set radiation:volume 120",
                "machineengine player Alex get radiation:nope", "tick", "machineengine player Alex get radiation:dose",
                "tick", "quit Alex",
                "machineengine player Alex reset radiation:dose", "wait 300",
                "machineengine player Alex get radiation:dose", "wait 300",
                "machineengine player Alex set radiation:dose 7", "wait 300",
                "machineengine player Alex", "wait 300", "machineengine player Nobody");
        // The first listing shows every addon key with its default: dose 0, badge none, hud true
        // and volume 50.
        assertTrue(out.contains("""
                [console] [MachineEngine] Player data of Alex (storage FilePlayerStorage)
                [console] [MachineEngine]   radiation:dose: 0 (saved)
                [console] [MachineEngine]   radiation:badge: none (saved)
                [console] [MachineEngine]   radiation:hud: true (setting, locked)
                [console] [MachineEngine]   radiation:volume: 50 (setting)
                """), out);
        assertTrue(out.contains("[console] [MachineEngine] Set radiation:dose of Alex to 12."), out);
        // 120 is refused against the volume range of 0 to 100, and an unknown key gets its own
        // message rather than a value.
        assertTrue(out.contains("[console] [MachineEngine] '120' is not a whole number from 0 to 100."), out);
        assertTrue(out.contains("[console] [MachineEngine] No player data key radiation:nope."), out);
        assertTrue(out.contains("[console] [MachineEngine] Alex radiation:dose: 12"), out);
        // Offline results carry an (offline) tag. The reset brings the dose from 12 back to its
        // default of 0, then the set stores 7, which the final offline listing shows.
        assertTrue(out.contains("[console] [MachineEngine] Reset radiation:dose of Alex (offline)."), out);
        assertTrue(out.contains("[console] [MachineEngine] Alex (offline) radiation:dose: 0"), out);
        assertTrue(out.contains("[console] [MachineEngine] Set radiation:dose of Alex (offline) to 7."), out);
        assertTrue(out.contains("""
                [console] [MachineEngine] Player data of Alex (offline) (storage FilePlayerStorage)
                [console] [MachineEngine]   radiation:dose: 7 (saved)
                """), out);
        assertTrue(out.contains("[console] [MachineEngine] Nobody has never played here."), out);
    }
}
