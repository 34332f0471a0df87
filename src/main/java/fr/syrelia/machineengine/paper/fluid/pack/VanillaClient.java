package fr.syrelia.machineengine.paper.fluid.pack;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The vanilla client jar, read for its water textures, shaders, biome water colors and
 * version: a local file, or the official jar downloaded once into the cache.
 */
public final class VanillaClient implements AutoCloseable {

    /** Mojang's version manifest; the system property {@code machineengine.version-manifest} points it elsewhere. */
    private static final String MANIFEST = System.getProperty("machineengine.version-manifest",
            "https://piston-meta.mojang.com/mc/game/version_manifest_v2.json");

    private final ZipFile zip;

    private VanillaClient(ZipFile zip) {
        this.zip = zip;
    }

    /**
     * The client jar to read. {@code setting} is {@code world-fluids.client-jar}: "download" takes
     * the jar kept in the cache as {@code minecraft-client-<version>.jar}, downloaded there first when
     * missing; anything else is the path of a local client jar.
     *
     * @throws IOException when the jar is not there or cannot be downloaded
     */
    @NotNull
    public static Path locate(@NotNull String setting, @NotNull String version, @NotNull Path cache)
            throws IOException {
        if (!setting.equalsIgnoreCase("download")) {
            Path jar = Path.of(setting);
            if (!Files.isRegularFile(jar)) {
                throw new IOException("world-fluids.client-jar: " + jar + " does not exist");
            }
            return jar;
        }
        Path cached = cache.resolve("minecraft-client-" + version + ".jar");
        if (!Files.isRegularFile(cached)) {
            download(version, cached);
        }
        return cached;
    }

    /**
     * Downloads the client jar of a Minecraft version as the launcher finds it: the version
     * manifest names that version's JSON, whose client download gives the jar and its SHA-1.
     */
    private static void download(String version, Path target) throws IOException {
        var http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(20)).followRedirects(HttpClient.Redirect.NORMAL).build();
        JsonObject listed = null;

        for (var element : JsonParser.parseString(SodiumShaders.get(http, MANIFEST)).getAsJsonObject().getAsJsonArray("versions")) {
            if (element.getAsJsonObject().get("id").getAsString().equals(version)) listed = element.getAsJsonObject();
        }

        if (listed == null) throw new IOException("Minecraft " + version + " is not in the version manifest");

        var client = JsonParser.parseString(SodiumShaders.get(http, listed.get("url").getAsString())).getAsJsonObject()
                .getAsJsonObject("downloads").getAsJsonObject("client");
        SodiumShaders.download(http, client.get("url").getAsString(), client.get("sha1").getAsString(), target);
    }

    @NotNull
    public static VanillaClient open(@NotNull Path jar) throws IOException {
        return new VanillaClient(new ZipFile(jar.toFile()));
    }

    /** The bytes of an entry, or null when the jar has none at that path. */
    public byte @Nullable [] read(@NotNull String path) throws IOException {
        ZipEntry entry = zip.getEntry(path);
        if (entry == null) {
            return null;
        }
        try (InputStream in = zip.getInputStream(entry)) {
            return in.readAllBytes();
        }
    }

    /** An entry as UTF-8 text, or null when the jar has none at that path. */
    @Nullable
    public String text(@NotNull String path) throws IOException {
        byte[] bytes = read(path);
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * A texture by its name under {@code textures/}, such as "block/water_still"; a
     * "namespace:" prefix picks another namespace than minecraft.
     */
    @NotNull
    public BufferedImage texture(@NotNull String name) throws IOException {
        byte[] png = read(texturePath(name) + ".png");
        BufferedImage image = png == null ? null : ImageIO.read(new ByteArrayInputStream(png));
        if (image == null) {
            throw new IOException("the client jar has no readable texture " + name);
        }
        return image;
    }

    /** The ticks each frame of a texture shows, from its mcmeta; 1 when it names none. */
    public int frameTime(@NotNull String name) throws IOException {
        String meta = text(texturePath(name) + ".png.mcmeta");
        if (meta == null) {
            return 1;
        }
        JsonObject animation = JsonParser.parseString(meta).getAsJsonObject().getAsJsonObject("animation");
        return animation != null && animation.has("frametime") ? animation.get("frametime").getAsInt() : 1;
    }

    /**
     * The distinct water colors ({@code 0xRRGGBB}) of the biomes the client jar defines, read from
     * the biome effects or, where those have none, from the biome attributes.
     */
    @NotNull
    public List<Integer> waterColors() throws IOException {
        Set<Integer> colors = new LinkedHashSet<>();
        // Sorted by name, so the colors come out in the same order on every build.
        List<? extends ZipEntry> biomes = zip.stream()
                .filter(entry -> entry.getName().startsWith("data/minecraft/worldgen/biome/")
                        && entry.getName().endsWith(".json"))
                .sorted(Comparator.comparing(ZipEntry::getName))
                .toList();
        for (ZipEntry entry : biomes) {
            JsonObject biome = JsonParser.parseString(text(entry.getName())).getAsJsonObject();
            JsonObject effects = biome.getAsJsonObject("effects");
            JsonObject attributes = biome.getAsJsonObject("attributes");
            JsonElement color = effects != null && effects.has("water_color") ? effects.get("water_color")
                    : attributes != null ? attributes.get("minecraft:visual/water_color") : null;
            if (color != null) {
                // Either a number or a "#rrggbb" string.
                String text = color.getAsString();
                colors.add(text.startsWith("#") ? Integer.parseInt(text.substring(1), 16) & 0xFFFFFF
                        : color.getAsInt() & 0xFFFFFF);
            }
        }
        return new ArrayList<>(colors);
    }

    @Override
    public void close() throws IOException {
        zip.close();
    }

    private static String texturePath(String name) {
        int colon = name.indexOf(':');
        return colon < 0 ? "assets/minecraft/textures/" + name
                : "assets/" + name.substring(0, colon) + "/textures/" + name.substring(colon + 1);
    }
}
