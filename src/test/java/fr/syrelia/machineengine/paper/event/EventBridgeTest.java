/*
 * Reloads the recipe registry twice with the ReloadListener addon. With the config the first run
 * writes, the listener logs the mirrored event. After config.yml's bukkit-bridge is set to false,
 * the reload still reports success but nothing is logged.
 */
package fr.syrelia.machineengine.paper.event;

import fr.syrelia.machineengine.testing.StandInServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The Bukkit event bridge ({@code events.bukkit-bridge}): engine events seen by a plain Bukkit listener. */
class EventBridgeTest {

    @TempDir
    Path folder;

    @Test
    void mirrorsARegistryReloadToABukkitListenerOnlyWhileOn() throws Exception {
        List<String> addon = List.of("--addon", "ReloadListener");
        String out = StandInServer.run(folder, addon, "machineengine reload recipes");
        assertTrue(out.contains("[INFO] [ReloadListener] Bukkit event: machineengine:recipe reloaded, accepted true"), out);

        Path config = folder.resolve("plugins/MachineEngine/config.yml");
        // This plain text replace relies on the first run having written the line "bukkit-bridge:
        // true". If the text differs, the file stays unchanged and the final assertFalse fails.
        Files.writeString(config, Files.readString(config).replace("bukkit-bridge: true", "bukkit-bridge: false"));
        out = StandInServer.run(folder, addon, "machineengine reload recipes");
        assertTrue(out.contains("[console] Reloaded machineengine:recipe."), out);
        assertFalse(out.contains("Bukkit event:"), out);
    }
}
