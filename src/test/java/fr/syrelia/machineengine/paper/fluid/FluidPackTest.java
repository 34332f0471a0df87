/*
 * Checks the world fluids resource pack in three setups: a client jar named in config.yml, a
 * downloaded and cached jar at default settings, and a Minecraft 26.3 server that also gets Sodium
 * shaders. The assertions read the log line summarising the pack and the files written under
 * CraftEngine's resources folder.
 */
package fr.syrelia.machineengine.paper.fluid;

import fr.syrelia.machineengine.testing.StandInServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.standin.downloads.DownloadServer;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The world fluids resource pack, built from the client jar {@code world-fluids.client-jar} names. */
class FluidPackTest {

    @TempDir
    Path folder;

    @Test
    void buildsThePackFromTheClientJarIntoCraftEnginesResources() throws Exception {
        // The jar bytes from DownloadServer.clientJar are written into the temp folder, and that
        // path is put in single quotes in the YAML so that characters in it are kept as they are.
        Path jar = Files.write(folder.resolve("client.jar"), DownloadServer.clientJar("1.21.4"));
        Files.createDirectories(folder.resolve("plugins/MachineEngine"));
        Files.writeString(folder.resolve("plugins/MachineEngine/config.yml"),
                "world-fluids:\n  client-jar: '" + jar + "'\n  sodium: false\n");
        // The reload command starts the build. The summary appears twice: once in the log with the
        // [fluids] tag and once as the console reply.
        String out = StandInServer.run(folder, "machineengine reload fluids", "tick 1");
        assertTrue(out.contains("[INFO] [MachineEngine] [fluids] World fluids pack written: 1 looks, tint only (no "
                + "texture grid), rendertype_translucent shader, no Sodium shader, pack format 46"), out);
        assertTrue(out.contains("[console] [MachineEngine] World fluids pack written: 1 looks"), out);
        // pack.mcmeta must name the machineengine_world_fluids directory, and the shader and water
        // texture checked below sit inside that directory.
        Path pack = folder.resolve("plugins/CraftEngine/resources/machineengine/resourcepack");
        assertTrue(Files.readString(pack.resolve("pack.mcmeta")).contains("\"directory\": \"machineengine_world_fluids\""));
        assertTrue(Files.readString(pack.resolve("machineengine_world_fluids/assets/minecraft/shaders/core/"
                + "rendertype_translucent.fsh")).contains("MachineEngine world fluids"));
        assertTrue(Files.isRegularFile(pack.resolve(
                "machineengine_world_fluids/assets/minecraft/textures/block/water_still.png")));
    }

    @Test
    void downloadsTheClientJarOnceAtDefaultSettings() throws Exception {
        // The first run at default settings caches the client jar under
        // plugins/MachineEngine/cache. The second run in the same folder must build the pack
        // without printing the download message.
        String first = StandInServer.run(folder, "tick 1");
        assertTrue(first.contains("[INFO] [MachineEngine] [fluids] World fluids pack written: 1 looks, tint only"), first);
        assertTrue(Files.isRegularFile(folder.resolve("plugins/MachineEngine/cache/minecraft-client-1.21.4.jar")), first);
        String second = StandInServer.run(folder, "tick 1");
        assertFalse(second.contains("Downloading the official Minecraft"), second);
        assertTrue(second.contains("[INFO] [MachineEngine] [fluids] World fluids pack written: 1 looks"), second);
    }

    @Test
    void writesSodiumsShadersOnMinecraft26() throws Exception {
        // Only the version flag changes here. The summary then names a Sodium entry in place of
        // "no Sodium shader", and a shader file appears under assets/sodium.
        String out = StandInServer.run(folder, List.of("--minecraft-version", "26.3"), "tick 1");
        assertTrue(out.contains("rendertype_translucent shader, Sodium mc26.3-0.9.0, pack format 46"), out);
        assertTrue(Files.readString(folder.resolve("plugins/CraftEngine/resources/machineengine/resourcepack/"
                + "machineengine_world_fluids/assets/sodium/shaders/blocks/block_layer_opaque.fsh"))
                .contains("MachineEngine world fluids"), out);
    }
}
