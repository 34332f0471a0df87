package fr.syrelia.machineengine.paper.fluid;

import fr.syrelia.machineengine.testing.StandInServer;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** The fluid colours a client gets with the chunks it is sent, as biomes remapped through CraftEngine's listener. */
class FluidClientBiomesTest {

    @TempDir
    Path folder;

    @Test
    void aJoiningPlayerGetsTheChunkWithTheFluidBiome() throws Exception {
        String out = StandInServer.run(folder, "join Alex", "op Alex", "place Alex minecraft:water 8 64 8",
                "as Alex machineengine fluid fill acid", "tick", "quit Alex", "join Alex");
        assertTrue(out.contains("[INFO] Alex joined the game\n[chunk Alex 0 0] biomes: [0]\n"), out);
        assertTrue(out.substring(out.indexOf("> quit Alex")).contains("[chunk Alex 0 0] biomes: [0, 5]"), out);
    }
}
