package fr.syrelia.machineengine.paper.fluid;

import fr.syrelia.machineengine.testing.StandInServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** The world fluids resource pack, built from the client jar {@code world-fluids.client-jar} names. */
class FluidPackTest {

    @TempDir
    Path folder;

    @Test
    void buildsThePackFromTheClientJarIntoCraftEnginesResources() throws Exception {
        Path jar = clientJar(folder.resolve("client.jar"));
        Files.createDirectories(folder.resolve("plugins/MachineEngine"));
        Files.writeString(folder.resolve("plugins/MachineEngine/config.yml"),
                "world-fluids:\n  client-jar: '" + jar + "'\n  sodium: false\n");
        String out = StandInServer.run(folder, "machineengine reload fluids", "tick 1");
        assertTrue(out.contains("[INFO] [MachineEngine] [fluids] World fluids pack written: 1 looks, tint only (no "
                + "texture grid), rendertype_translucent shader, no Sodium shader, pack format 46"), out);
        assertTrue(out.contains("[console] [MachineEngine] World fluids pack written: 1 looks"), out);
        Path pack = folder.resolve("plugins/CraftEngine/resources/machineengine/resourcepack");
        assertTrue(Files.readString(pack.resolve("pack.mcmeta")).contains("\"directory\": \"machineengine_world_fluids\""));
        assertTrue(Files.readString(pack.resolve("machineengine_world_fluids/assets/minecraft/shaders/core/"
                + "rendertype_translucent.fsh")).contains("MachineEngine world fluids"));
        assertTrue(Files.isRegularFile(pack.resolve(
                "machineengine_world_fluids/assets/minecraft/textures/block/water_still.png")));
    }

    /** A client jar with what the pack is built from: its version, blank water textures and a translucent shader. */
    private static Path clientJar(Path jar) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), "png", png);
        String shaders = "assets/minecraft/shaders/core/rendertype_translucent";
        Map<String, byte[]> entries = Map.of(
                "version.json", "{\"pack_version\": {\"resource\": 46}}".getBytes(StandardCharsets.UTF_8),
                "assets/minecraft/textures/block/water_still.png", png.toByteArray(),
                "assets/minecraft/textures/block/water_flow.png", png.toByteArray(),
                "assets/minecraft/textures/item/water_bucket.png", png.toByteArray(),
                shaders + ".vsh", """
                        in vec4 Color;
                        in vec2 UV0;
                        out vec4 vertexColor;
                        out vec2 texCoord0;
                        void main() {
                            vertexColor = Color * minecraft_sample_lightmap(Sampler2, UV2);
                            texCoord0 = UV0;
                        }
                        """.getBytes(StandardCharsets.UTF_8),
                shaders + ".fsh", """
                        uniform sampler2D Sampler0;
                        in vec4 vertexColor;
                        in vec2 texCoord0;
                        out vec4 fragColor;
                        void main() {
                            vec4 color = texture(Sampler0, texCoord0) * vertexColor * ColorModulator;
                            fragColor = color;
                        }
                        """.getBytes(StandardCharsets.UTF_8));
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(jar))) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue());
            }
        }
        return jar;
    }
}
