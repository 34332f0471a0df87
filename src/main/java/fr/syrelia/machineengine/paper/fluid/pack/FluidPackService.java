/*
 * Builds a fluid resource pack under CraftEngine/resources/machineengine, in a folder beside the
 * plugin's data folder, from the vanilla client jar, the fluid keys and config values. start runs
 * at server start and either builds at once or hands the work to rebuild. rebuild runs build on
 * the plugin's async scheduler and stores the future in running, which stop waits on at shutdown.
 * build is synchronized, so the startup build and later rebuilds run one after another. It reports
 * its outcome through the done callback, including the failures it catches.
 */
package fr.syrelia.machineengine.paper.fluid.pack;

import fr.syrelia.machineengine.api.MachineEngine;
import fr.syrelia.machineengine.api.config.ConfigValues;
import fr.syrelia.machineengine.api.paper.WorldFluids;
import fr.syrelia.machineengine.api.resource.fluid.WorldFluidConfig;
import fr.syrelia.machineengine.libs.messageflow.formatter.Placeholder;
import fr.syrelia.machineengine.libs.messageflow.logger.Logger;
import fr.syrelia.machineengine.paper.fluid.client.FluidKeys;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Writes the world fluids pack into CraftEngine's resources: bucket textures, the fluid shader
 * built from the vanilla client jar and, when configured, Sodium's shaders.
 */
public final class FluidPackService {

    private final Plugin plugin;
    private final ConfigValues config;
    private final FluidKeys keys;
    private final Path pack;
    private final Path resources;
    private final Path cache;
    /**
     * Holds only the latest future from rebuild. It is volatile so that stop, called on another
     * thread, sees that latest write.
     */
    private volatile @Nullable CompletableFuture<Void> running;

    public FluidPackService(@NotNull Plugin plugin, @NotNull ConfigValues config, @NotNull FluidKeys keys) {
        this.plugin = plugin;
        this.config = config;
        this.keys = keys;
        // Resolved against the parent of the data folder, so CraftEngine's folder must be a
        // sibling: a data folder at plugins/X gives plugins/CraftEngine/resources.
        this.resources = plugin.getDataFolder().toPath().getParent().resolve("CraftEngine/resources");
        this.pack = resources.resolve("machineengine");
        // Downloaded client jars and Sodium jars are kept here, named per Minecraft version.
        this.cache = plugin.getDataFolder().toPath().resolve("cache");
    }

    /**
     * Builds the pack at server start: in the background when the client jar still has to be
     * downloaded, otherwise right away, followed by a background build when Sodium's shader is missing.
     */
    public void start() {
        // Runs before either path below, so the warning appears however the pack gets built.
        warnIfCraftEngineDropsShaders();

        // The file name includes the exact Minecraft version, so a server version change finds no
        // cached jar and takes the download path.
        var cachedJar = cache.resolve("minecraft-client-" + Bukkit.getMinecraftVersion() + ".jar");
        var setting = config.get(WorldFluidConfig.CLIENT_JAR);

        // The build goes fully off-thread only when the jar must be downloaded. The pack then
        // lands after startup, which is why the reply asks for a pack reload.
        if (setting.equalsIgnoreCase("download") && !Files.isRegularFile(cachedJar)) {
            Logger.info("[fluids]", "Downloading the official Minecraft %version% client jar (once) for the world fluids pack...",
                    Placeholder.of("version", Bukkit.getMinecraftVersion()));
            rebuild(message -> Logger.info("[fluids]", "%message% Send it with /ce reload pack.", Placeholder.of("message", message)));

            return;
        }

        // offline = true means Sodium is taken from the cache only, never fetched, so this call
        // does no Sodium download on the starting thread.
        build(message -> Logger.info("[fluids]", "%message%", Placeholder.of("message", message)), true);

        // A second, async build is queued only when the offline build lacked a cached Sodium that
        // download mode would fetch. It downloads the shaders and rewrites the pack.
        if (sodiumMissing()) {
            rebuild(message -> Logger.info("[fluids]", "Sodium's shader downloaded. %message% Send it with /ce reload pack.",
                    Placeholder.of("message", message)));
        }
    }

    /** Rebuilds the pack off-thread and reports the outcome through {@code done}. At most one build runs. */
    public @NotNull CompletableFuture<Void> rebuild(@NotNull Consumer<String> done) {
        // The executor forwards each task to the plugin's async scheduler. offline = false lets
        // this build download Sodium.
        var build = CompletableFuture.runAsync(() -> build(done, false), command -> MachineEngine.scheduler(plugin).runAsync(command));
        // Replaces any earlier future, so stop waits only on the most recent rebuild.
        running = build;

        return build;
    }

    /** Waits up to five seconds for a build still under way. */
    public void stop() {
        // Read once into a local, so the null check and get see the same future even if rebuild
        // runs meanwhile.
        var build = running;

        if (build == null || build.isDone()) return;

        try {
            // A bounded wait: on timeout the build keeps running and shutdown goes on.
            build.get(5, TimeUnit.SECONDS);
        } catch (InterruptedException _) {
            // Restores the interrupt flag so the shutdown thread still sees the interrupt.
            Thread.currentThread().interrupt();
        } catch (ExecutionException | TimeoutException _) {
            Logger.warn("[fluids]", "The world fluids pack was still being written at shutdown; it is written at the next start");
        }
    }

    /** Whether Sodium should be fetched but its shader is not on disk yet (26.2+ only): needs a second build. */
    private boolean sodiumMissing() {
        // An explicit jar path is read during the build itself, so only download mode can need a
        // second pass.
        if (!config.get(WorldFluidConfig.SODIUM) || !config.get(WorldFluidConfig.SODIUM_JAR).equalsIgnoreCase("download")) {
            return false;
        }

        // Before 26.2, sodium() returns null in download mode, so there is nothing to wait for.
        if (!atLeast(Bukkit.getMinecraftVersion(), 26, 2)) return false;

        try {
            // A cache that cannot be read counts as missing, so a downloading rebuild is still
            // tried.
            return SodiumShaders.cached(Bukkit.getMinecraftVersion(), cache) == null;
        } catch (IOException _) {
            return true;
        }
    }

    /**
     * Synchronized on this service, so two builds never write the pack at the same time. When
     * offline is true, Sodium is read from the cache only.
     */
    private synchronized void build(Consumer<String> done, boolean offline) {
        try {
            var minecraft = Bukkit.getMinecraftVersion();
            var jar = VanillaClient.locate(config.get(WorldFluidConfig.CLIENT_JAR), minecraft, cache);

            // try-with-resources closes the client jar on every exit, including the early return
            // and thrown exceptions.
            try (var client = VanillaClient.open(jar)) {
                // Bucket textures do not depend on the shader setting. The count is 0 when they
                // are turned off.
                var buckets = config.get(WorldFluidConfig.BUCKET_TEXTURES)
                        ? FluidPackBuilder.buckets(client, keys.fluids(), pack) : 0;

                // With the shader off, the pack folder is passed to FluidPackBuilder.remove. The
                // reply still counts the bucket textures written above.
                if (!config.get(WorldFluidConfig.SHADER)) {
                    FluidPackBuilder.remove(pack);
                    done.accept("world-fluids.shader is off: no fluid shader in the pack (fluids show their key colors); " + buckets
                            + " bucket textures.");

                    return;
                }

                // The grid choice feeds both the Settings and the wording of the Sodium messages.
                var grid = grid(config.get(WorldFluidConfig.TEXTURES), minecraft);
                // With Sodium turned off no jar is looked up at all, and the builder gets null.
                var sodium = config.get(WorldFluidConfig.SODIUM) ? sodium(minecraft, grid, offline) : null;
                var result = FluidPackBuilder.build(client, keys, WorldFluids::look, new FluidPackBuilder.Settings(
                        config.get(WorldFluidConfig.NEUTRAL_COLOR),
                        config.get(WorldFluidConfig.UNIFORM_WATER),
                        config.get(WorldFluidConfig.EDGE) == WorldFluidConfig.Edge.SHARP,
                        config.get(WorldFluidConfig.TEXTURE_GRID),
                        grid,
                        config.get(WorldFluidConfig.WATER_MODELS),
                        config.get(WorldFluidConfig.DEBUG_COLORS)
                ), resources, pack, sodium);

                // Each note from the builder becomes its own console warning.
                result.notes().forEach(note -> Logger.warn("[fluids]", "%note%", Placeholder.of("note", note)));

                // For example, textures() 12 and columns() 4 give "12 textures (4×4 grid)".
                var look = grid ? result.textures() + " textures (" + result.columns() + "×" + result.columns() + " grid)" : "tint only (no texture grid)";
                done.accept("World fluids pack written: " + result.looks() + " looks, " + look + ", " + result.shader() + " shader, "
                        + result.sodium() + ", pack format " + result.format() + ", " + buckets + " bucket textures"
                        + (grid ? ", " + result.waterModels() + " models redirected to plain water." : "."));
            }
        } catch (IOException | ShaderPatch.MismatchException | RuntimeException e) {
            Logger.warn("[fluids]", "The world fluids pack could not be written; fluids show their key colors: %error%",
                    Placeholder.of("error", String.valueOf(e.getMessage())));
            done.accept("The world fluids pack could not be written (see the console).");
        }
    }

    /** Whether the texture grid is used: always, never, or from Minecraft 26.2 on. */
    static boolean grid(WorldFluidConfig.Textures setting, String minecraft) {
        return switch (setting) {
            case GRID -> true;
            case TINT -> false;
            // For example, "26.2" gives true and "1.21.4" gives false, because major 1 is below
            // 26.
            case AUTO -> atLeast(minecraft, 26, 2);
        };
    }

    private @Nullable SodiumShaders sodium(String minecraft, boolean grid, boolean offline) {
        var setting = config.get(WorldFluidConfig.SODIUM_JAR);

        try {
            // Any setting other than "download" is a path to a Sodium jar. In download mode before
            // 26.2 there is no Sodium; otherwise an offline build reads the cache and an online
            // one calls load.
            var sodium = !setting.equalsIgnoreCase("download") ? SodiumShaders.fromJar(Path.of(setting))
                    : !atLeast(minecraft, 26, 2) ? null
                    : offline ? SodiumShaders.cached(minecraft, cache) : SodiumShaders.load(minecraft, cache);

            // sodiumMissing reads the cache again here. When it is true, start has queued a
            // downloading rebuild, so the message below is left to that build.
            if (offline && sodium == null && sodiumMissing()) return null; // The downloading build will report.

            // Null also covers a jar whose Sodium version is before 0.9, since fromJar and cached
            // return null then.
            if (sodium == null) {
                Logger.info("[fluids]", grid
                        ? "No Sodium for Minecraft %version% takes shaders from resource packs (Sodium 0.9, 26.2+): Sodium players see the texture grid on water (world-fluids.textures: tint avoids it)"
                        : "No Sodium for Minecraft %version% takes shaders from resource packs (Sodium 0.9, 26.2+): Sodium players see water, fluids in their code color",
                        Placeholder.of("version", minecraft));
            }

            return sodium;
        } catch (IOException e) {
            // An unreadable Sodium jar does not fail the build: the pack is written without
            // Sodium's shaders.
            Logger.warn("[fluids]", "Sodium's shader could not be read; Sodium players see " + (grid ? "the texture grid on water" : "fluids in their code color") + ": %error%",
                    Placeholder.of("error", String.valueOf(e.getMessage())));

            return null;
        }
    }

    static boolean atLeast(String version, int major, int minor) {
        // For example, "26.2-rc1" splits into ["26", "2", "rc1"]. With (26, 2) that gives true.
        var parts = version.split("[.-]");

        try {
            var actualMajor = Integer.parseInt(parts[0]);
            // Strips from the first non-digit on, so "2pre1" reads as 2. With a single part the
            // minor is 0.
            var actualMinor = parts.length > 1 ? Integer.parseInt(parts[1].replaceAll("\\D.*", "")) : 0;

            // A different major decides on its own; only an equal major compares the minor.
            // Unparsable input counts as older.
            return actualMajor != major ? actualMajor > major : actualMinor >= minor;
        } catch (NumberFormatException _) {
            return false;
        }
    }

    /** Warns when CraftEngine's resource-pack.exclude-core-shaders would leave the fluid shader out of the pack. */
    private void warnIfCraftEngineDropsShaders() {
        // resources.getParent() is CraftEngine's own folder, where its config.yml sits.
        var config = resources.getParent().resolve("config.yml");

        // With no CraftEngine config on disk, nothing is checked and nothing is logged.
        if (!Files.isRegularFile(config)) return;

        var yaml = YamlConfiguration.loadConfiguration(config.toFile());

        if (yaml.getBoolean("resource-pack.exclude-core-shaders", false)) {
            Logger.warn("[fluids]", "CraftEngine's resource-pack.exclude-core-shaders is on: the world fluids shader is left out of the pack");
        }
    }
}
