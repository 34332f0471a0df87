// Stand-in for Mojang's version manifest and download servers and Modrinth's API, as the world fluids pack downloads from them; a small local server, not the real services.
package org.standin.downloads;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Serves, on a free local port, what the world fluids pack downloads: the version manifest, the JSON of the
 * server's Minecraft version and its client jar, Modrinth's list of {@code sodium} versions for that Minecraft
 * version and the Sodium jar it names.
 */
public final class DownloadServer {

    private static final String SHADERS = "assets/minecraft/shaders/core/rendertype_translucent";

    private DownloadServer() {
    }

    /**
     * Starts serving for this Minecraft version; stop it with {@link HttpServer#stop}.
     *
     * @return the server, whose address is {@link #address}
     */
    public static HttpServer start(String version) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String base = address(server);
        byte[] client = clientJar(version);
        byte[] sodium = sodiumJar();
        Map<String, byte[]> files = new LinkedHashMap<>();
        // Mojang's manifest also has a latest block, and each of its entries has a time, release
        // time and sha1; this one lists only the single version it was started for.
        files.put("/mc/game/version_manifest_v2.json", ("{\"versions\": [{\"id\": \"" + version
                + "\", \"type\": \"release\", \"url\": \"" + base + "/v1/packages/" + version + ".json\"}]}").getBytes(StandardCharsets.UTF_8));
        // Only the client download is given, whereas Mojang's version JSON also names the server
        // jar, the libraries, the asset index and the main class.
        files.put("/v1/packages/" + version + ".json", ("{\"id\": \"" + version + "\", \"downloads\": {\"client\": {\"sha1\": \""
                + sha1(client) + "\", \"size\": " + client.length + ", \"url\": \"" + base + "/v1/objects/client.jar\"}}}")
                .getBytes(StandardCharsets.UTF_8));
        files.put("/v1/objects/client.jar", client);
        files.put("/data/sodium.jar", sodium);
        // Modrinth's version entries also carry an id, game versions and loaders, and each of
        // their files has a sha512 hash, a file name and a size; these entries keep only a few of
        // those fields.
        String sodiumVersions = "[{\"version_number\": \"mc" + version + "-0.9.0\", \"version_type\": \"release\", "
                + "\"date_published\": \"2026-10-01T00:00:00Z\", \"files\": [{\"url\": \"" + base
                + "/data/sodium.jar\", \"primary\": true, \"hashes\": {\"sha1\": \"" + sha1(sodium) + "\"}}]}]";
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Unlike Modrinth, this ignores any loaders filter, and it matches when the version
            // appears in quotes anywhere in the decoded query, under any parameter.
            String query = exchange.getRequestURI().getRawQuery();
            // Modrinth lists the Sodium builds of the Minecraft versions the query names: here the server's only.
            byte[] body = !path.equals("/v2/project/sodium/version") ? files.get(path)
                    : (query != null && URLDecoder.decode(query, StandardCharsets.UTF_8).contains("\"" + version + "\"")
                    ? sodiumVersions : "[]").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) out.write(body);
            }
        });
        server.start();
        return server;
    }

    /** Such as {@code http://127.0.0.1:41234}. */
    public static String address(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * A client jar with what the world fluids pack is built from: its version.json, blank water and bucket
     * textures and the translucent shader.
     */
    public static byte[] clientJar(String version) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), "png", png);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Map<String, byte[]> entries = new LinkedHashMap<>();
        // Minecraft's own version.json holds more fields, such as a data pack version beside the
        // resource one, which this one leaves out.
        entries.put("version.json", ("{\"id\": \"" + version + "\", \"pack_version\": {\"resource\": 46}}")
                .getBytes(StandardCharsets.UTF_8));
        entries.put("assets/minecraft/textures/block/water_still.png", png.toByteArray());
        entries.put("assets/minecraft/textures/block/water_flow.png", png.toByteArray());
        entries.put("assets/minecraft/textures/item/water_bucket.png", png.toByteArray());
        entries.put(SHADERS + ".vsh", """
                in vec4 Color;
                in vec2 UV0;
                out vec4 vertexColor;
                out vec2 texCoord0;
                void main() {
                    vertexColor = Color * minecraft_sample_lightmap(Sampler2, UV2);
                    texCoord0 = UV0;
                }
                """.getBytes(StandardCharsets.UTF_8));
        entries.put(SHADERS + ".fsh", """
                uniform sampler2D Sampler0;
                in vec4 vertexColor;
                in vec2 texCoord0;
                out vec4 fragColor;
                void main() {
                    vec4 color = texture(Sampler0, texCoord0) * vertexColor * ColorModulator;
                    fragColor = color;
                }
                """.getBytes(StandardCharsets.UTF_8));
        return zip(entries);
    }

    /** A Sodium 0.9 jar: its fabric.mod.json, its opaque block shaders and an include. */
    private static byte[] sodiumJar() {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put("fabric.mod.json", "{\"id\": \"sodium\", \"version\": \"0.9.0\"}".getBytes(StandardCharsets.UTF_8));
        entries.put("assets/sodium/shaders/blocks/block_layer_opaque.vsh", """
                #import <sodium:include/light.glsl>
                in vec4 _vert_color;
                in vec2 _vert_tex_diffuse_coord;
                in ivec2 _vert_tex_light_coord;
                out vec4 v_Color;
                out vec2 v_TexCoord;
                void main() {
                    v_Color = _vert_color * _sample_light(_vert_tex_light_coord);
                    v_TexCoord = _vert_tex_diffuse_coord;
                }
                """.getBytes(StandardCharsets.UTF_8));
        entries.put("assets/sodium/shaders/blocks/block_layer_opaque.fsh", """
                uniform sampler2D u_BlockTex;
                in vec4 v_Color;
                in vec2 v_TexCoord;
                out vec4 fragColor;
                void main() {
                    vec4 color = texture(u_BlockTex, v_TexCoord);
                    color *= v_Color;
                    fragColor = color;
                }
                """.getBytes(StandardCharsets.UTF_8));
        entries.put("assets/sodium/shaders/include/light.glsl", """
                uniform sampler2D u_LightTex;
                vec4 _sample_light(ivec2 uv) {
                    return texelFetch(u_LightTex, uv, 0);
                }
                """.getBytes(StandardCharsets.UTF_8));
        return zip(entries);
    }

    private static byte[] zip(Map<String, byte[]> entries) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    private static String sha1(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
