/*
 * Reads Sodium's opaque block shader pair and its include files out of a Sodium jar, for one
 * Minecraft version. The jar comes from a configured path (fromJar(Path)), from the newest
 * matching jar in the cache (cached), or from Modrinth's best Fabric build for that version
 * (load). That download is checked against its SHA-1 and kept in the cache, and load falls back to
 * the cache when the download throws. Each of these sources runs the version through overridable,
 * and a null result means no Sodium 0.9 or later was found. A download is written to a temporary
 * file next to the target and moved into place only after its checksum matches.
 */
package fr.syrelia.machineengine.paper.fluid.pack;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.HexFormat;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Sodium's block shaders, read from a Sodium jar. Sodium 0.9 (26.2+) takes shaders from resource
 * packs; older versions are not used.
 *
 * @param version  the Sodium version
 * @param vertex   Sodium's {@code blocks/block_layer_opaque.vsh}
 * @param fragment Sodium's {@code blocks/block_layer_opaque.fsh}
 * @param includes Sodium's shader includes, by resource path
 */
public record SodiumShaders(
        @NotNull String version,
        @NotNull String vertex,
        @NotNull String fragment,
        @NotNull Map<String, String> includes
) {

    public static final String VERTEX = "assets/sodium/shaders/blocks/block_layer_opaque.vsh";
    public static final String FRAGMENT = "assets/sodium/shaders/blocks/block_layer_opaque.fsh";
    /**
     * Every file under this prefix is copied into includes, keyed by its full path inside the jar.
     */
    public static final String INCLUDES = "assets/sodium/shaders/include/";

    /**
     * find takes the first major.minor[.patch] in the text: "0.9.1+mc26.2" gives 0 and 9.
     */
    private static final Pattern SODIUM_VERSION = Pattern.compile("(\\d+)\\.(\\d+)(?:\\.(\\d+))?");

    /** Modrinth's API; the system property {@code machineengine.modrinth-api} points it elsewhere. */
    private static final String MODRINTH = System.getProperty("machineengine.modrinth-api", "https://api.modrinth.com/v2");

    /** Whether this Sodium version (0.9 or later) takes shaders from resource packs. */
    public static boolean overridable(@NotNull String sodiumVersion) {
        // A leading "mc<version>-" is removed so the Minecraft digits are not read as Sodium's.
        // "mc26.2-0.9.1-fabric" becomes "0.9.1-fabric", which is 0.9, whereas without the strip
        // find would match 26.2.
        var match = SODIUM_VERSION.matcher(sodiumVersion.replaceFirst("^mc[^-]+-", ""));

        if (!match.find()) return false;

        var major = Integer.parseInt(match.group(1));
        var minor = Integer.parseInt(match.group(2));

        // For example, "0.8.3" is false and "1.0" is true.
        return major > 0 || minor >= 9;
    }

    /**
     * The shaders of the newest Sodium on Modrinth for this Minecraft version, or, when the
     * download fails, those of the jar already in the cache.
     *
     * @return {@code null} when no Sodium version that takes shaders from resource packs is found
     */
    public static @Nullable SodiumShaders load(@NotNull String minecraft, @NotNull Path cache) throws IOException {
        try {
            // A download that returns null, with no overridable version found, is returned as is
            // and does not fall back to the cache.
            return download(minecraft, cache);
        } catch (IOException e) {
            // Only an IOException leads here. If the cache read throws too, that newer exception
            // replaces e.
            var newest = cached(minecraft, cache);

            if (newest != null) return newest;

            // The original download error is rethrown only when the cache has nothing usable
            // either.
            throw e;
        }
    }

    /** The shader from the jar fetched at a previous start, if that version is still overridable. */
    public static @Nullable SodiumShaders cached(@NotNull String minecraft, @NotNull Path cache) throws IOException {
        // A cache folder that does not exist yet counts as "nothing cached", not as an error.
        if (!Files.isDirectory(cache)) return null;

        Path newest = null;

        try (var jars = Files.list(cache)) {
            for (var jar : jars.toList()) {
                var name = jar.getFileName().toString();

                // The trailing dash makes "26.2" miss jars for "26.20". Among the matches, the
                // newest file by modification time wins, not the highest version.
                if (name.startsWith("sodium-mc" + minecraft + "-") && name.endsWith(".jar")
                        && (newest == null || Files.getLastModifiedTime(jar).compareTo(Files.getLastModifiedTime(newest)) > 0)) {
                    newest = jar;
                }
            }
        }

        if (newest == null) return null;

        // Recovers the version text from the file name, in the form download wrote it with unusual
        // characters already replaced.
        var version = newest.getFileName().toString().replaceFirst("^sodium-", "").replaceFirst("\\.jar$", "");

        return overridable(version) ? fromJar(newest, version) : null;
    }

    private static @Nullable SodiumShaders download(String minecraft, Path cache) throws IOException {
        // Redirect.NORMAL follows redirects, except from HTTPS to HTTP.
        var http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(20)).followRedirects(HttpClient.Redirect.NORMAL).build();
        // Both values are JSON arrays, URL-encoded: loaders=["fabric"] and game_versions=["26.2"].
        var query = "loaders=" + URLEncoder.encode("[\"fabric\"]", StandardCharsets.UTF_8)
                + "&game_versions=" + URLEncoder.encode("[\"" + minecraft + "\"]", StandardCharsets.UTF_8);
        var versions = JsonParser.parseString(get(http, MODRINTH + "/project/sodium/version?" + query)).getAsJsonArray();

        JsonObject chosen = null;

        for (var element : versions) {
            var candidate = element.getAsJsonObject();

            // A higher rank wins, so a release beats a newer beta. Within one rank the later
            // date_published wins, compared as text, which orders correctly when both share the
            // same ISO-8601 form.
            if (chosen == null || rank(candidate) > rank(chosen)
                    || rank(candidate) == rank(chosen)
                    && candidate.get("date_published").getAsString().compareTo(chosen.get("date_published").getAsString()) > 0) {
                chosen = candidate;
            }
        }

        // An empty version list from Modrinth means no build exists for this Minecraft version.
        if (chosen == null) return null;

        var version = chosen.get("version_number").getAsString();

        // Checked before fetching, so a jar older than 0.9 is never downloaded.
        if (!overridable(version)) return null;

        JsonObject file = null;

        for (var element : chosen.getAsJsonArray("files")) {
            var candidate = element.getAsJsonObject();
            var primary = candidate.has("primary") && candidate.get("primary").getAsBoolean();

            // Keeps the first file listed until a primary one turns up, then stops at that
            // primary.
            if (file == null || primary) file = candidate;

            if (primary) break;
        }

        if (file == null) return null;

        // Modrinth's SHA-1 serves both for reusing the cached jar and for checking a new download.
        var sha1 = file.getAsJsonObject("hashes").get("sha1").getAsString();
        // Characters outside [A-Za-z0-9.+-] become '_', so the name is safe as a file name. cached
        // later reads the version back in this replaced form.
        var jar = cache.resolve("sodium-" + version.replaceAll("[^A-Za-z0-9.+-]", "_") + ".jar");

        // A jar already present is reused only if its hash still matches; otherwise it is fetched
        // again and replaced.
        if (!Files.isRegularFile(jar) || !sha1.equalsIgnoreCase(sha1(jar))) {
            download(http, file.get("url").getAsString(), sha1, jar);
        }

        return fromJar(jar, version);
    }

    /** The shaders inside a Sodium jar given by path. */
    public static @Nullable SodiumShaders fromJar(@NotNull Path jar) throws IOException {
        // A configured path that does not exist is an error rather than null, so the bad setting
        // is reported.
        if (!Files.isRegularFile(jar)) throw new IOException("world-fluids.sodium-jar: " + jar + " does not exist");

        String version;

        try (var zip = new ZipFile(jar.toFile())) {
            var entry = zip.getEntry("fabric.mod.json");
            // The Fabric descriptor is tried first, then the NeoForge one. A jar with neither is
            // rejected.
            if (entry == null) entry = zip.getEntry("META-INF/neoforge.mods.toml");
            if (entry == null) throw new IOException(jar + " is not a Sodium jar");

            var descriptor = read(zip, entry.getName());
            // Matches both JSON ("version": "x") and TOML (version="x"). A value containing $,
            // such as ${file.jarVersion}, does not match and leads to the manifest check below.
            var match = Pattern.compile("\"?version\"?\\s*[:=]\\s*\"([^\"$]+)\"").matcher(descriptor);
            version = match.find() ? match.group(1) : null;

            if (version == null) {
                var manifest = zip.getEntry("META-INF/MANIFEST.MF");
                var implementation = Pattern.compile("Implementation-Version:\\s*(\\S+)")
                        .matcher(manifest == null ? "" : read(zip, manifest.getName()));
                // "?" fails overridable, so a jar with no readable version yields null.
                version = implementation.find() ? implementation.group(1) : "?";
            }
        }

        if (!overridable(version)) return null; // Sodium before 0.9 ignores resource-pack shaders.

        return fromJar(jar, version);
    }

    private static SodiumShaders fromJar(Path jar, String version) throws IOException {
        try (var zip = new ZipFile(jar.toFile())) {
            // TreeMap keeps the includes in path order, so iterating them is repeatable.
            var includes = new TreeMap<String, String>();
            var entries = zip.entries();

            while (entries.hasMoreElements()) {
                var entry = entries.nextElement();

                // Directory entries are skipped. A missing VERTEX or FRAGMENT makes read below
                // throw.
                if (!entry.isDirectory() && entry.getName().startsWith(INCLUDES)) {
                    includes.put(entry.getName(), read(zip, entry.getName()));
                }
            }

            return new SodiumShaders(version, read(zip, VERTEX), read(zip, FRAGMENT), includes);
        }
    }

    /** Release over beta over anything else. */
    private static int rank(JsonObject version) {
        return switch (version.get("version_type").getAsString()) {
            case "release" -> 2;
            case "beta" -> 1;
            // Any other type, such as alpha, ranks lowest.
            default -> 0;
        };
    }

    private static String read(ZipFile zip, String path) throws IOException {
        var entry = zip.getEntry(path);

        // A missing entry becomes an IOException that names the path, which fromJar passes on.
        if (entry == null) throw new IOException("Sodium has no " + path);

        try (var in = zip.getInputStream(entry)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static String get(HttpClient http, String url) throws IOException {
        try {
            var response = http.send(HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(30))
                    .header("User-Agent", "MachineEngine (world fluids pack)").build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));

            // Redirects have already been followed, so this is the final status. Anything but 200
            // fails.
            if (response.statusCode() != 200) throw new IOException(url + ": HTTP " + response.statusCode());

            return response.body();
        } catch (InterruptedException e) {
            // The interrupt flag is set again before the interrupt is turned into an IOException
            // for callers.
            Thread.currentThread().interrupt();

            throw new IOException("interrupted", e);
        }
    }

    static void download(HttpClient http, String url, String sha1, Path target) throws IOException {
        Files.createDirectories(target.getParent());

        // The temporary file sits in the target's own folder, so the atomic move below stays on
        // one filesystem.
        var partial = Files.createTempFile(target.getParent(), "download-", ".part");

        try {
            var response = http.send(HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofMinutes(5))
                    .header("User-Agent", "MachineEngine (world fluids pack)").build(), HttpResponse.BodyHandlers.ofFile(partial,
                    StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING));

            if (response.statusCode() != 200) throw new IOException(url + ": HTTP " + response.statusCode());
            // The target is never touched unless the full body matches the expected SHA-1. The
            // comparison ignores case.
            if (!sha1.equalsIgnoreCase(sha1(partial))) {
                throw new IOException("the download of " + target.getFileName() + " does not match its checksum");
            }

            Files.move(partial, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();

            throw new IOException("download of " + target.getFileName() + " interrupted", e);
        } finally {
            // After a successful move this finds nothing. After any failure it removes the partial
            // file.
            Files.deleteIfExists(partial);
        }
    }

    private static String sha1(Path file) throws IOException {
        try (var in = Files.newInputStream(file)) {
            var digest = MessageDigest.getInstance("SHA-1");
            var buffer = new byte[65_536];

            // Reads until read returns -1 at end of stream, hashing each filled part of the
            // buffer.
            for (var read = in.read(buffer); read > 0; read = in.read(buffer)) digest.update(buffer, 0, read);

            // Gives lowercase hex. Callers compare it with equalsIgnoreCase.
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            // SHA-1 is required on every Java platform. Wrapping keeps the method's throws clause
            // to IOException.
            throw new IOException(e);
        }
    }
}
