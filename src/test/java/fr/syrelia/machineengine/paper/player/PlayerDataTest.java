package fr.syrelia.machineengine.paper.player;

import fr.syrelia.machineengine.testing.StandInServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Player data and settings in each storage: loaded on join, saved on quit, every save interval and on stop; reset on
 * death; legacy persistent data taken over.
 */
class PlayerDataTest {

    @TempDir
    Path folder;

    @ParameterizedTest
    @ValueSource(strings = {"machineengine:pdc", "machineengine:files"})
    void keptAcrossQuitJoinAndRestart(String storage) throws Exception {
        config("players:\n  storage: " + storage + "\n");
        String out = StandInServer.run(folder, List.of("--addon", "PlayerDataAddon"),
                "join Alex", "as Alex machinesettings volume 80", "machineengine player Alex set radiation:dose 12",
                "tick", "quit Alex", "join Alex", "as Alex machinesettings volume",
                "machineengine player Alex get radiation:dose", "tick", "as Alex machinesettings volume 90");
        assertTrue(out.contains("> as Alex machinesettings volume\n[to Alex] volume: 80"), out);
        assertTrue(out.contains("[console] [MachineEngine] Alex radiation:dose: 12"), out);
        // Alex is still online at the stop.
        out = StandInServer.run(folder, List.of("--addon", "PlayerDataAddon"),
                "join Alex", "as Alex machinesettings volume");
        assertTrue(out.contains("[to Alex] volume: 90"), out);
    }

    @Test
    void savesEveryIntervalAndRefusesUnreadableData() throws Exception {
        config("players:\n  storage: machineengine:files\n  save-interval: 5\n");
        Path players = Files.createDirectories(folder.resolve("plugins/MachineEngine/players"));
        // Bob's data cannot be read; Alex's can be read (there is none) but not written.
        Files.createDirectories(players.resolve(id("Bob") + ".dat"));
        Files.createSymbolicLink(players.resolve(id("Alex") + ".dat"), Path.of("missing", "Alex.dat"));
        String out = StandInServer.run(folder, List.of("--addon", "PlayerDataAddon"),
                "join Bob", "join Alex", "as Alex machinesettings volume 80", "tick 90", "wait 300",
                "tick 20", "wait 300");
        assertTrue(out.contains("[kick Bob] Your data could not be loaded. Please try again in a moment."), out);
        assertFalse(out.contains("Bob joined the game"), out);
        // The 5 s interval (100 ticks) ends in the second tick line; a failed save is tried again on stop.
        String failed = "[WARN] [MachineEngine] Could not save the data of MachinePlayer[Alex]";
        int first = out.indexOf(failed);
        assertTrue(first > out.indexOf("> tick 20") && first < out.indexOf("Stopping the server"), out);
        assertTrue(out.lastIndexOf(failed) > out.indexOf("Stopping the server"), out);
    }

    @Test
    void deathResetsTheKeysDeclaredResetOnDeath() throws Exception {
        String out = StandInServer.run(folder, List.of("--addon", "PlayerDataAddon"),
                "join Alex", "machineengine player Alex set radiation:dose 12",
                "machineengine player Alex set radiation:badge gold", "tick", "die Alex",
                "machineengine player Alex get radiation:badge", "machineengine player Alex get radiation:dose", "tick");
        assertTrue(out.contains("[console] [MachineEngine] Set radiation:badge of Alex to gold."), out);
        assertTrue(out.contains("[INFO] Alex died\n> machineengine player Alex get radiation:badge\n"
                + "> machineengine player Alex get radiation:dose\n> tick\n"
                + "[console] [MachineEngine] Alex radiation:badge: none\n[console] [MachineEngine] Alex radiation:dose: 12"), out);
    }

    @Test
    void takesOverTheLegacyPersistentDataOnce() throws Exception {
        // The badge an older version left in Alex's persistent data is taken over at the join and saved with the rest;
        // from then on the legacy text is no longer read.
        String out = StandInServer.run(folder, List.of("--addon", "PlayerDataAddon"),
                "pdc Alex radiation:badge gold", "join Alex", "pdc Alex radiation:badge silver", "quit Alex",
                "join Alex", "machineengine player Alex get radiation:badge", "tick");
        assertTrue(out.contains("[console] [MachineEngine] Alex radiation:badge: gold"), out);
    }

    private void config(String text) throws Exception {
        Path config = folder.resolve("plugins/MachineEngine/config.yml");
        Files.createDirectories(config.getParent());
        Files.writeString(config, text);
    }

    /** The id the stand-in server gives a player. */
    private static UUID id(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }
}
