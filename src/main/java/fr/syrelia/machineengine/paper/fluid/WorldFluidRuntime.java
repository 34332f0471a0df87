package fr.syrelia.machineengine.paper.fluid;

import fr.syrelia.machineengine.api.MachineEngine;
import fr.syrelia.machineengine.api.config.ConfigValues;
import fr.syrelia.machineengine.api.diagnostic.Diagnostic;
import fr.syrelia.machineengine.api.diagnostic.DiagnosticCodes;
import fr.syrelia.machineengine.api.paper.PaperItems;
import fr.syrelia.machineengine.api.paper.ResourceNames;
import fr.syrelia.machineengine.api.paper.WorldFluids;
import fr.syrelia.machineengine.api.paper.event.WorldFluidPlaceEvent;
import fr.syrelia.machineengine.api.paper.event.WorldFluidRemoveEvent;
import fr.syrelia.machineengine.api.platform.Nms;
import fr.syrelia.machineengine.api.platform.Scheduler;
import fr.syrelia.machineengine.api.platform.Task;
import fr.syrelia.machineengine.api.platform.WorldFluidNms;
import fr.syrelia.machineengine.api.registry.Registries;
import fr.syrelia.machineengine.api.resource.Fluids;
import fr.syrelia.machineengine.api.resource.ResourceType;
import fr.syrelia.machineengine.api.resource.fluid.FluidEffect;
import fr.syrelia.machineengine.api.resource.fluid.FluidItems;
import fr.syrelia.machineengine.api.resource.fluid.FluidLook;
import fr.syrelia.machineengine.api.resource.fluid.FluidMixing;
import fr.syrelia.machineengine.api.resource.fluid.FluidPhysics;
import fr.syrelia.machineengine.api.resource.fluid.FluidReaction;
import fr.syrelia.machineengine.api.resource.fluid.FluidType;
import fr.syrelia.machineengine.api.resource.fluid.WorldFluidConfig;
import fr.syrelia.machineengine.libs.messageflow.formatter.Placeholder;
import fr.syrelia.machineengine.libs.messageflow.logger.Logger;
import fr.syrelia.machineengine.nms.ReflectiveWorldFluids;
import fr.syrelia.machineengine.paper.fluid.client.BiomeZoom;
import fr.syrelia.machineengine.paper.fluid.client.Cells;
import fr.syrelia.machineengine.paper.fluid.client.FluidBiomeRemapper;
import fr.syrelia.machineengine.paper.fluid.client.FluidCells;
import fr.syrelia.machineengine.paper.fluid.client.FluidKeys;
import fr.syrelia.machineengine.paper.fluid.pack.FluidPackService;
import fr.syrelia.machineengine.paper.message.EngineMessage;
import fr.syrelia.machineengine.paper.message.EngineMessages;

import io.papermc.paper.event.packet.PlayerChunkLoadEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.momirealms.craftengine.bukkit.plugin.network.listener.game.LevelChunkWithLightListener;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Dispenser;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.Levelled;
import org.bukkit.block.data.Waterlogged;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockDispenseEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.CauldronLevelChangeEvent;
import org.bukkit.event.block.FluidLevelChangeEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The running world-fluids subsystem.
 *
 * <p>It tracks which blocks hold which placeable fluid, saves them with their chunks,
 * handles spreading, buckets and dispensers, sends the fluid colours to clients as biomes
 * and serves the {@link WorldFluids} access for the rest of the engine.
 *
 * <p>{@link #install} builds it when the server can run it, and returns {@code null}
 * otherwise.
 */
public final class WorldFluidRuntime implements Listener, WorldFluids.Access {

    /**
     * The saved fluids of a chunk, kept in the chunk itself across restarts.
     */
    private static final NamespacedKey SAVED = new NamespacedKey("machineengine", "fluids");
    /**
     * Marks an item as a bucket of a fluid, holding the fluid's key.
     */
    static final NamespacedKey BUCKET = new NamespacedKey("machineengine", "fluid_bucket");
    /**
     * The biome the fluid biomes are built from.
     */
    private static final Key BASE_BIOME = Key.key("minecraft", "plains");
    /** The four horizontal neighbours. */
    private static final BlockFace[] SIDES = {BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST};
    /**
     * How many blocks beyond a changed cell the chunks to resend reach.
     */
    private static final int COLOR_REACH = 10;
    /**
     * Marks a water change that needs no handling.
     */
    private static final int UNCHANGED = -1;
    /**
     * Marks a water change that must be stopped: it would form a source that is not allowed.
     */
    private static final int NO_SOURCE = -2;

    private final Plugin plugin;
    private final MachineEngine engine;
    private final WorldFluidNms nms;
    private final ConfigValues config;
    private final Scheduler scheduler;
    private final FluidKeys keys;
    private final FluidCells cells;
    /**
     * The server's own biome count; fluid biomes are added after them. -1 until known.
     */
    private final AtomicInteger base = new AtomicInteger(-1);
    /**
     * The seed the zoom of each world's biome grid runs from.
     */
    private final Map<UUID, Long> seeds = new ConcurrentHashMap<>();
    /**
     * Chunks whose fluid biomes will be sent after a short delay: many changes to one chunk are sent once.
     */
    private final Set<String> pendingChunks = ConcurrentHashMap.newKeySet();
    /**
     * Fluids saved as keys this server does not know: kept verbatim while their chunk is loaded.
     */
    private final Map<UUID, Map<Long, Map<Long, Key>>> unknown = new ConcurrentHashMap<>();
    /**
     * Chunks whose saved fluids could not be read: their saved data is left untouched.
     */
    private final Map<UUID, Set<Long>> paddingRetry = new ConcurrentHashMap<>();
    /**
     * Per world, the chunk keys whose saved fluids could not be decoded. Load adds to it, save
     * skips those chunks, and unload removes them.
     */
    private final Map<UUID, Set<Long>> unreadable = new ConcurrentHashMap<>();
    /**
     * Biome-only chunk updates sent.
     */
    private final AtomicLong updatesSent = new AtomicLong();
    private final List<Task> tasks = new ArrayList<>();
    /**
     * The effects of world fluids on entities.
     */
    private final FluidEntities entities;
    private final FluidPackService pack;
    @Nullable
    private FluidBiomeRemapper remapper;
    @Nullable
    private Listener chunkSends;
    /**
     * Whether biome-only chunk updates passed their startup check.
     */
    private volatile boolean biomeUpdates = true;

    private WorldFluidRuntime(Plugin plugin, MachineEngine engine, WorldFluidNms nms,
                              ConfigValues config, FluidKeys keys) {
        this.plugin = plugin;
        this.engine = engine;
        this.nms = nms;
        this.config = config;
        this.scheduler = MachineEngine.scheduler(plugin);
        this.keys = keys;
        boolean uniform = config.get(WorldFluidConfig.UNIFORM_WATER);
        // Uniform water uses no neutral rings around cells.
        this.cells = new FluidCells(this::zoomSeed, keys,
                uniform ? 0 : config.get(WorldFluidConfig.NEUTRAL_RINGS));
        this.entities = new FluidEntities(this, scheduler, config.get(WorldFluidConfig.ENTITY_TICKS));
        this.pack = new FluidPackService(plugin, config, keys);
    }

    /**
     * Starts world fluids when the server can run them; appends diagnostics.
     *
     * @return the running subsystem, or {@code null} when this server cannot run them.
     */
    @Nullable
    public static WorldFluidRuntime install(@NotNull Plugin plugin, @NotNull MachineEngine engine,
                                            @NotNull ConfigValues config, @NotNull List<Diagnostic> report) {
        // The JVM property must be "true" to use the reflective implementation; otherwise the
        // platform's own is used.
        WorldFluidNms nms = Boolean.getBoolean("machineengine.reflectiveWorldFluids")
                ? ReflectiveWorldFluids.create(line -> Logger.warn("[fluids]", "%line%",
                Placeholder.of("line", line)))
                : Nms.get().worldFluids();
        if (nms == null) {
            report.add(Diagnostic.warning(DiagnosticCodes.DEFINITION_SKIPPED,
                            "World fluids don't run on Minecraft " + Bukkit.getMinecraftVersion()
                                    + " yet: fluids stay in tanks and pipes")
                    .location("world-fluids").build());
            return null;
        }
        // The placeable fluids; the room in the biome space decides which get a key.
        List<FluidType> placeable = new ArrayList<>();
        for (ResourceType type : engine.registries().registry(Registries.RESOURCE_TYPE).values()) {
            if (type instanceof FluidType fluid && fluid.placeable()) {
                placeable.add(fluid);
            }
        }
        boolean uniform = config.get(WorldFluidConfig.UNIFORM_WATER);
        int neutral = config.get(WorldFluidConfig.NEUTRAL_COLOR);
        FluidKeys keys = FluidKeys.of(placeable, WorldFluids::look, neutral, uniform);
        if (!keys.withoutKey().isEmpty()) {
            report.add(Diagnostic.warning(DiagnosticCodes.DEFINITION_SKIPPED,
                            keys.keyCount() + " different fluid looks are the most "
                                    + (uniform ? "the shader tells apart"
                                    : "there is room for without world-fluids.uniform-water")
                                    + "; these fluids can't be placed: "
                                    + keys.withoutKey().stream().map(fluid -> fluid.key().asString()).toList())
                    .location("world-fluids").build());
        }
        var runtime = new WorldFluidRuntime(plugin, engine, nms, config, keys);
        try {
            runtime.start(uniform ? neutral : null, report);
            return runtime;
        } catch (RuntimeException | LinkageError e) {
            Logger.warn("[fluids]", "World fluids could not start", e);
            report.add(Diagnostic.error(DiagnosticCodes.DEFINITION_SKIPPED,
                            "World fluids could not start: " + e + "; fluids stay in tanks and pipes")
                    .location("world-fluids").build());
            try {
                // Undoes whatever part of the start already ran.
                runtime.uninstall();
            } catch (RuntimeException | LinkageError ignored) {
                // Cleanup after a failed start is best effort
            }
            return null;
        }
    }

    private void start(@Nullable Integer uniformWater, List<Diagnostic> report) {
        // The seeds of the loaded worlds are read up front.
        for (World world : Bukkit.getWorlds()) {
            zoomSeed(world.getUID());
        }
        // The fluid biomes are added to the server; the server's biome count is reported back.
        nms.install(BASE_BIOME, keys.keyBiomes(), uniformWater,
                count -> {
                    // The count is logged only when it differs from the last one stored, so
                    // repeated reports of the same count stay quiet.
                    if (base.getAndSet(count) != count) {
                        Logger.info("[fluids]", "Server biomes: %count%",
                                Placeholder.of("count", String.valueOf(count)));
                    }
                }, line -> Logger.info("[fluids]", "%line%", Placeholder.of("line", line)));
        // The colours reach the client by remapping the biomes chunks are sent with.
        try {
            // Building the remapper or adding it can throw a LinkageError on a CraftEngine without
            // the hook. The field is only set once adding succeeded.
            var created = new FluidBiomeRemapper(cells, base::get);
            LevelChunkWithLightListener.addBiomeRemapper(created);
            remapper = created;
        } catch (LinkageError e) {
            // A CraftEngine without the biome hook: the biomes are sent again after each chunk.
            chunkSends = new ChunkSends(this);
            Bukkit.getPluginManager().registerEvents(chunkSends, plugin);
            Logger.info("[fluids]", "This CraftEngine has no biome hook: fluid colors follow each chunk a moment later");
        }
        // Updating only the biomes of a chunk is checked at startup; without it a changed
        // colour resends the whole chunk.
        int sample = 100 + keys.entryCount();
        // Biome-only updates stay on only when the check returns exactly "200/200". Any other
        // result switches every later change to whole-chunk resends.
        String check = nms.checkBiomeWriter(sample);
        if (!check.equals("200/200")) {
            biomeUpdates = false;
            report.add(Diagnostic.warning(DiagnosticCodes.DEFINITION_SKIPPED,
                            "Biome-only chunk updates failed their check (" + check
                                    + "): changed fluids resend whole chunks")
                    .location("world-fluids").build());
        }
        Bukkit.getPluginManager().registerEvents(this, plugin);
        Bukkit.getPluginManager().registerEvents(entities, plugin);
        // Padding, saving and stale-fluid cleanup run once a second.
        tasks.add(scheduler.runTimer(this::sweep, 20L, 20L));
        if (config.get(WorldFluidConfig.ENTITY_EFFECTS)) {
            long every = config.get(WorldFluidConfig.ENTITY_TICKS);
            tasks.add(scheduler.runTimer(entities::scanChunks, every, every));
        }
        for (Player player : Bukkit.getOnlinePlayers()) {
            entities.start(player);
        }
        for (World world : Bukkit.getWorlds()) {
            for (var chunk : world.getLoadedChunks()) {
                // Chunks loaded before the listener was registered never fire ChunkLoadEvent, so
                // they are read here on their own threads.
                scheduler.run(world, chunk.getX(), chunk.getZ(), () -> load(chunk));
            }
        }
        pack.start();
        Logger.info("[fluids]", "World fluids: %fluids% placeable fluids, %looks% looks",
                Placeholder.of("fluids", String.valueOf(keys.fluidCount()),
                        "looks", String.valueOf(keys.keyCount())));
    }

    /**
     * Stops world fluids: unsaved fluids are written into their loaded chunks, the tasks
     * and handlers stop and the hooks are removed.
     */
    public void uninstall() {
        for (World world : Bukkit.getWorlds()) {
            // Only chunks that are still loaded can be written; the fluids of the others stay
            // unsaved.
            for (long chunk : cells.unsavedChunks(world.getUID())) {
                try {
                    if (world.isChunkLoaded(Cells.chunkX(chunk), Cells.chunkZ(chunk))) {
                        save(world.getChunkAt(Cells.chunkX(chunk), Cells.chunkZ(chunk)));
                    }
                } catch (RuntimeException e) {
                    Logger.warn("[fluids]", "Could not save the fluids of a chunk at shutdown", e);
                }
            }
        }
        tasks.forEach(Task::cancel);
        HandlerList.unregisterAll(this);
        HandlerList.unregisterAll(entities);
        if (chunkSends != null) {
            HandlerList.unregisterAll(chunkSends);
        }
        if (remapper != null) {
            remapper.stop();
        }
        // Each of these steps runs on its own, so one failing does not skip the others.
        quietly(pack::stop);
        quietly(nms::uninstall);
        quietly(entities::stopAll);
    }

    private static void quietly(Runnable step) {
        try {
            step.run();
        } catch (RuntimeException e) {
            Logger.warn("[fluids]", "A world fluids shutdown step failed", e);
        }
    }

    @NotNull
    public FluidKeys keys() {
        return keys;
    }

    /**
     * The resource pack service run alongside.
     */
    @NotNull
    public FluidPackService pack() {
        return pack;
    }

    @NotNull
    WorldFluidNms nms() {
        return nms;
    }

    @NotNull
    FluidCells cells() {
        return cells;
    }

    /**
     * The server's biome count and the number of biome-only chunk updates sent.
     */
    long @NotNull [] counters() {
        // The first value is -1 until the server reports its biome count.
        return new long[]{base.get(), updatesSent.get()};
    }

    /**
     * The seed a world's colour grid runs from, read the first time it is needed.
     */
    private long zoomSeed(UUID world) {
        return seeds.computeIfAbsent(world, id -> {
            var loaded = Bukkit.getWorld(id);
            // A world that is not loaded reads as seed 0. The result is cached per world id for as
            // long as this runtime lives.
            return BiomeZoom.zoomSeed(loaded == null ? 0 : loaded.getSeed());
        });
    }

    FluidRules.Settings settings() {
        return new FluidRules.Settings(
                config.get(WorldFluidConfig.CONFLICT) == WorldFluidConfig.Conflict.STOP,
                config.get(WorldFluidConfig.FLUID_GAP),
                config.get(WorldFluidConfig.PADDING),
                config.get(WorldFluidConfig.DISPERSION));
    }

    /**
     * How rules read blocks: water or waterlogged blocks count as water, and only columns
     * of loaded chunks owned by this thread are readable.
     */
    FluidRules.Blocks blocks(World world) {
        return new FluidRules.Blocks() {
            @Override
            public boolean isWater(int x, int y, int z) {
                return WorldFluidRuntime.isWater(world.getBlockAt(x, y, z));
            }

            @Override
            public boolean readable(int x, int z) {
                // A column is readable only if its chunk is loaded and owned by the calling
                // thread.
                return world.isChunkLoaded(x >> 4, z >> 4)
                        && scheduler.isOwnedByCurrentThread(world, x >> 4, z >> 4);
            }
        };
    }

    /**
     * What is flowing at this place; a tracked placeable fluid in water, otherwise what
     * vanilla has there.
     */
    @Override
    @Nullable
    public ResourceType at(@NotNull Block block) {
        int number = number(block);
        // A number recorded under a block that is no longer water is ignored, and vanilla decides.
        if (number != 0 && isWater(block)) {
            var fluid = keys.fluid(number);
            if (fluid != null) {
                return fluid;
            }
        }
        return WorldFluids.vanillaOnly().at(block);
    }

    @Override
    public WorldFluids.@NotNull Placement canPlace(@NotNull Block block, @NotNull FluidType fluid) {
        var refusal = refusal(block, fluid);
        return refusal == null
                ? WorldFluids.Placement.ALLOWED
                : WorldFluids.Placement.refused(EngineMessages.component(
                        refusal.message(), null, refusal.placeholders()));
    }

    @Override
    @NotNull
    public FluidPhysics physics(@NotNull FluidType fluid) {
        return fluid.physics();
    }

    @Override
    @NotNull
    public FluidLook look(@NotNull FluidType fluid) {
        return fluid.look();
    }

    @Override
    @NotNull
    public FluidMixing mixing(@NotNull FluidType fluid) {
        return fluid.mixing();
    }

    @Override
    @NotNull
    public List<FluidEffect> effects(@NotNull FluidType fluid) {
        return fluid.effects();
    }

    /**
     * Why a fluid cannot be placed here, and the message naming it.
     */
    record Refusal(@NotNull EngineMessage message, @NotNull Placeholder placeholders) {
    }

    /**
     * The reason a fluid cannot be placed at this place, or null when it can.
     */
    @Nullable
    Refusal refusal(@NotNull Block block, @NotNull FluidType fluid) {
        var name = Placeholder.of("fluid", name(fluid));
        if (fluid == Fluids.lava()) {
            return WorldFluids.vanillaOnly().canPlace(block, fluid).allowed()
                    ? null
                    : new Refusal(EngineMessage.FLUID_NOT_HERE, name);
        }
        // Water is number 0. Any other fluid that got no key also has number 0 and cannot be
        // placed.
        int number = fluid == Fluids.water() ? 0 : keys.number(fluid);
        if (fluid != Fluids.water() && number == 0) {
            return new Refusal(EngineMessage.FLUID_NOT_PLACEABLE, name);
        }
        if (!block.getType().isAir() && !isWater(block)) {
            return new Refusal(EngineMessage.FLUID_NOT_HERE, name);
        }
        // Placing a fluid where the same fluid already is, is allowed without running the rules
        // again.
        if (number != 0 && number(block) == number) {
            return null;
        }
        // Plain water may not replace a tracked fluid.
        if (number == 0 && number(block) != 0) {
            return new Refusal(EngineMessage.FLUID_NOT_HERE, name);
        }
        var refusal = FluidRules.check(cells, block.getWorld().getUID(), blocks(block.getWorld()),
                block.getX(), block.getY(), block.getZ(), number, settings());
        return refusal == null ? null : message(refusal, fluid);
    }

    Refusal message(FluidRules.Refusal refusal, FluidType fluid) {
        var other = keys.fluid(refusal.other());
        // The gap is counted in 4-block cells, so the message shows blocks: a gap of 3 reads "12".
        var placeholders = Placeholder.builder()
                .register("fluid", name(fluid))
                .register("other", other == null ? Component.empty() : name(other))
                .register("blocks", String.valueOf(config.get(WorldFluidConfig.FLUID_GAP) * 4))
                .build();
        EngineMessage message = switch (refusal.reason()) {
            case NO_KEY -> EngineMessage.FLUID_NO_KEY;
            case OTHER_FLUID_NEAR -> EngineMessage.FLUID_TOO_CLOSE;
            case AREA_OF_FLUID -> EngineMessage.FLUID_AREA_OF_FLUID;
            case AREA_READ_BY_OTHER_FLUID -> EngineMessage.FLUID_AREA_OF_OTHER;
            case AREA_READ_BY_WATER -> EngineMessage.FLUID_AREA_OF_WATER;
        };
        return new Refusal(message, placeholders);
    }

    /**
     * A fluid's display name.
     */
    @NotNull
    static Component name(@NotNull ResourceType type) {
        return MiniMessage.miniMessage().deserialize(ResourceNames.of(type.variant()));
    }

    @Override
    public boolean place(@NotNull Block block, @NotNull FluidType fluid, WorldFluidPlaceEvent.@NotNull Cause cause) {
        // The placement rules run before the event, so listeners only see placements that are
        // allowed.
        if (refusal(block, fluid) != null) {
            return false;
        }
        if (!new WorldFluidPlaceEvent(block, fluid, cause).callEvent()) {
            return false;
        }
        if (fluid == Fluids.lava()) {
            // Lava is plain vanilla lava and needs no fluid-map entry.
            block.setType(Material.LAVA);
            return true;
        }
        // An existing water source is kept; anything else becomes a water source.
        if (!isSource(block)) {
            // A waterlogged block counts as a source and so stays waterlogged, and an existing
            // source is not reset.
            block.setType(Material.WATER);
        }
        setFluid(block, keys.number(fluid));
        return true;
    }

    @Override
    @Nullable
    public ResourceType take(@NotNull Block block, WorldFluidRemoveEvent.@NotNull Cause cause) {
        // Only a lava source, level 0, can be taken. Flowing lava falls through to the water
        // checks and yields null.
        if (block.getType() == Material.LAVA && block.getBlockData() instanceof Levelled lava && lava.getLevel() == 0) {
            block.setType(Material.AIR);
            return Fluids.lava();
        }
        if (!isSource(block)) {
            return null;
        }
        var fluid = keys.fluid(number(block));
        if (fluid != null) {
            // A tracked fluid is cleared from the fluid map and reported.
            setFluid(block, 0);
            new WorldFluidRemoveEvent(block, fluid, cause).callEvent();
        }
        // A waterlogged source loses only its water, so the block itself stays.
        if (block.getBlockData() instanceof Waterlogged waterlogged) {
            waterlogged.setWaterlogged(false);
            block.setBlockData(waterlogged);
        } else {
            block.setType(Material.AIR);
        }
        return fluid == null ? Fluids.water() : fluid;
    }

    /**
     * The number of the world fluid at a position, 0 for vanilla water or none.
     */
    int number(@NotNull Block block) {
        return cells.get(block.getWorld().getUID(), block.getX(), block.getY(), block.getZ());
    }

    /**
     * Records the fluid at a block in the fluid map, 0 to clear it, and marks the chunks
     * whose colours change for resending.
     */
    void setFluid(@NotNull Block block, int number) {
        var cell = cells.set(block.getWorld().getUID(), block.getX(), block.getY(), block.getZ(), number);
        if (cell != null) {
            markCellDirty(block.getWorld(), cell, cells.neutralRings());
        }
    }

    /**
     * Forgets a fluid the world has already removed, firing the remove event.
     */
    void forget(Block block, WorldFluidRemoveEvent.Cause cause) {
        var fluid = keys.fluid(number(block));
        if (fluid == null) {
            return;
        }
        setFluid(block, 0);
        new WorldFluidRemoveEvent(block, fluid, cause).callEvent();
    }

    /**
     * Marks every chunk within reach of a changed cell, and of the rings around it, for
     * resending its biomes.
     */
    private void markCellDirty(World world, long cell, int rings) {
        // Each cell spans 4 blocks on x and z, so its blocks run from 4·x to 4·x+3. The range is
        // widened by the rings and then by COLOR_REACH blocks on each side. Example: cell x = 5
        // with 1 ring gives blocks 6..37, which is chunks 0..2.
        int minX = (Cells.x(cell) - rings) * 4 - COLOR_REACH;
        int maxX = (Cells.x(cell) + rings) * 4 + 3 + COLOR_REACH;
        int minZ = (Cells.z(cell) - rings) * 4 - COLOR_REACH;
        int maxZ = (Cells.z(cell) + rings) * 4 + 3 + COLOR_REACH;
        // The shift by 4 floors negative block coordinates too: block -1 falls in chunk -1, not
        // chunk 0.
        for (int cx = minX >> 4; cx <= maxX >> 4; cx++) {
            for (int cz = minZ >> 4; cz <= maxZ >> 4; cz++) {
                markDirty(world, cx, cz);
            }
        }
    }

    void markDirty(World world, int chunkX, int chunkZ) {
        var id = world.getUID() + ":" + chunkX + ":" + chunkZ;
        // Adds return false while a send is pending, so many changes in one chunk share one
        // delayed send.
        if (!pendingChunks.add(id)) {
            return;
        }
        scheduler.runLater(world, chunkX, chunkZ, () -> {
            // The id is removed before sending, so a change made after this point schedules
            // another send.
            pendingChunks.remove(id);
            if (world.isChunkLoaded(chunkX, chunkZ)) {
                sendBiomes(world, chunkX, chunkZ, world.getChunkAt(chunkX, chunkZ).getPlayersSeeingChunk());
            }
        }, config.get(WorldFluidConfig.UPDATE_DELAY));
    }

    /**
     * Sends a chunk's fluid biomes to its viewers. Without a working biome writer the whole
     * chunk is resent instead.
     */
    void sendBiomes(World world, int chunkX, int chunkZ, Collection<? extends Player> viewers) {
        if (viewers.isEmpty()) {
            return;
        }
        int base = this.base.get();
        // A negative base means the server has not reported its biome count yet. Until it does,
        // and whenever the startup check failed, the whole chunk is refreshed instead.
        if (biomeUpdates && base >= 0) {
            var id = world.getUID();
            // Cells without a key keep their biome; keyed cells get the matching fluid biome.
            nms.sendBiomes(viewers, world, chunkX, chunkZ,
                    cell -> {
                        int entry = cells.key(id, cell);
                        // Fluid biomes follow the server's own biomes. Entry 1 maps to id base,
                        // and entry n to base + n - 1. With base 64, entry 3 is sent as biome 66.
                        // Entry 0 returns UNCHANGED, so the client keeps the biome it already has.
                        return entry == 0 ? UNCHANGED : base + entry - 1;
                    }, base + keys.entryCount());
            updatesSent.incrementAndGet();
            return;
        }
        world.refreshChunk(chunkX, chunkZ);
    }

    /**
     * Recomputes the padding of the cells around changed cells, and of cells that had to
     * be retried.
     */
    private void updatePadding(World world) {
        // Cells around each changed cell may need new padding.
        int rings = 2;
        Set<Long> candidates = new HashSet<>();
        for (long cell : cells.takeDirtyCells(world.getUID())) {
            int cx = Cells.x(cell);
            int cy = Cells.y(cell);
            int cz = Cells.z(cell);
            for (int dx = -rings; dx <= rings; dx++) {
                for (int dy = -rings; dy <= rings; dy++) {
                    for (int dz = -rings; dz <= rings; dz++) {
                        candidates.add(Cells.pack(cx + dx, cy + dy, cz + dz));
                    }
                }
            }
            int reach = 2;
            for (int dx = -reach; dx <= reach; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dz = -reach; dz <= reach; dz++) {
                        candidates.add(Cells.pack(cx + dx, cy + dy, cz + dz));
                    }
                }
            }
        }
        var id = world.getUID();
        var retry = paddingRetry.get(id);
        if (retry != null) {
            // The retry set is copied before removal. A cell added by another thread meanwhile
            // stays in the set for the next sweep and is not lost.
            var taken = List.copyOf(retry);
            taken.forEach(retry::remove);
            candidates.addAll(taken);
        }
        if (candidates.isEmpty()) {
            return;
        }
        var settings = settings();
        Map<Long, List<Long>> byChunk = new HashMap<>();
        for (long cell : candidates) {
            // Four cells make a chunk, so the shift by 2 turns a cell coordinate into a chunk
            // coordinate. Cell -1 lands in chunk -1.
            byChunk.computeIfAbsent(Cells.chunk(Cells.x(cell) >> 2, Cells.z(cell) >> 2),
                    ignored -> new ArrayList<>()).add(cell);
        }
        byChunk.forEach((chunk, inChunk) -> {
            int chunkX = Cells.chunkX(chunk);
            int chunkZ = Cells.chunkZ(chunk);
            if (!world.isChunkLoaded(chunkX, chunkZ)) {
                return;
            }
            scheduler.run(world, chunkX, chunkZ, () -> {
                for (long cell : inChunk) {
                    // A cell reading chunks owned by another thread is computed again later.
                    if (readsForeignColumn(world, cell)) {
                        paddingRetry.computeIfAbsent(id, ignored -> ConcurrentHashMap.newKeySet())
                                .add(cell);
                    }
                    int entry = FluidRules.surroundingEntry(cells, id, blocks(world), cell, settings);
                    int before = cells.key(id, cell);
                    cells.setPadding(id, cell, entry);
                    // The chunks are only resent when the cell's effective key changed. Padding
                    // changes pass 0 rings, so only COLOR_REACH is added around the cell.
                    if (cells.key(id, cell) != before) {
                        markCellDirty(world, cell, 0);
                    }
                }
            });
        });
    }

    /**
     * Whether the padding scan of a cell reads a loaded chunk this thread does not own.
     */
    private boolean readsForeignColumn(World world, long cell) {
        int cx = Cells.x(cell);
        int cz = Cells.z(cell);
        // The padding scan covers the cell's 4 blocks plus 2 blocks on each side, 4·c - 2 to 4·c +
        // 5. Example: cell 3 reads blocks 10..17, which is chunks 0..1.
        for (int chunkX = (4 * cx - 2) >> 4; chunkX <= (4 * cx + 5) >> 4; chunkX++) {
            for (int chunkZ = (4 * cz - 2) >> 4; chunkZ <= (4 * cz + 5) >> 4; chunkZ++) {
                if (world.isChunkLoaded(chunkX, chunkZ) && !scheduler.isOwnedByCurrentThread(world, chunkX, chunkZ)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Called when the fluid settings change: all padding is cleared and recomputed, and
     * every tracked chunk is resent.
     */
    public void settingsChanged() {
        cells.clearPadding();
        for (World world : Bukkit.getWorlds()) {
            // Every cell is marked, so the next sweep recomputes all padding.
            cells.markAllDirty(world.getUID());
            for (long chunk : cells.trackedChunks(world.getUID())) {
                markDirty(world, Cells.chunkX(chunk), Cells.chunkZ(chunk));
            }
        }
    }

    /**
     * Once a second: updates padding, saves unsaved chunks and forgets fluids whose block
     * is no longer water.
     */
    private void sweep() {
        for (World world : Bukkit.getWorlds()) {
            var id = world.getUID();
            updatePadding(world);
            for (long chunk : cells.unsavedChunks(id)) {
                int chunkX = Cells.chunkX(chunk);
                int chunkZ = Cells.chunkZ(chunk);
                scheduler.run(world, chunkX, chunkZ, () -> {
                    if (world.isChunkLoaded(chunkX, chunkZ)) {
                        save(world.getChunkAt(chunkX, chunkZ));
                    }
                });
            }
            for (long chunk : cells.trackedChunks(id)) {
                int chunkX = Cells.chunkX(chunk);
                int chunkZ = Cells.chunkZ(chunk);
                scheduler.run(world, chunkX, chunkZ, () -> {
                    if (!world.isChunkLoaded(chunkX, chunkZ)) {
                        return;
                    }
                    for (long at : cells.blocksIn(id, chunkX, chunkZ)) {
                        var block = world.getBlockAt(Cells.x(at), Cells.y(at), Cells.z(at));
                        // This catches removals that fired no event handled here.
                        if (!isWater(block)) {
                            forget(block, WorldFluidRemoveEvent.Cause.REPLACED);
                        }
                    }
                });
            }
        }
    }

    /**
     * Forgets every tracked fluid in the loaded chunks of a world.
     */
    void clear(@NotNull World world) {
        var id = world.getUID();
        for (long chunk : cells.trackedChunks(id)) {
            int chunkX = Cells.chunkX(chunk);
            int chunkZ = Cells.chunkZ(chunk);
            scheduler.run(world, chunkX, chunkZ, () -> {
                if (!world.isChunkLoaded(chunkX, chunkZ)) {
                    return;
                }
                for (long at : cells.blocksIn(id, chunkX, chunkZ)) {
                    forget(world.getBlockAt(Cells.x(at), Cells.y(at), Cells.z(at)),
                            WorldFluidRemoveEvent.Cause.COMMAND);
                }
            });
        }
    }

    private void load(Chunk chunk) {
        var data = chunk.getPersistentDataContainer();
        byte[] saved = data.get(SAVED, PersistentDataType.BYTE_ARRAY);
        if (saved == null) {
            return;
        }
        var world = chunk.getWorld();
        var id = world.getUID();
        long chunkKey = Cells.chunk(chunk.getX(), chunk.getZ());
        Map<Long, Key> blocks;
        try {
            blocks = FluidChunkCodec.decode(saved);
        } catch (FluidChunkCodec.NewerFormatException | IOException e) {
            // Left as it was and never rewritten: saving over it would throw away what
            // this server could not read. Saving skips it for the same reason.
            unreadable.computeIfAbsent(id, ignored -> ConcurrentHashMap.newKeySet()).add(chunkKey);
            Logger.warn("[fluids]", "Fluids of chunk %x% %z% in %world% left as saved: %error%",
                    Placeholder.builder()
                            .register("x", String.valueOf(chunk.getX()))
                            .register("z", String.valueOf(chunk.getZ()))
                            .register("world", world.getName())
                            .register("error", String.valueOf(e.getMessage()))
                            .build());
            return;
        }
        var registry = engine.registries().registry(Registries.RESOURCE_TYPE);
        Map<Long, Key> missing = new HashMap<>();
        for (Map.Entry<Long, Key> entry : blocks.entrySet()) {
            // Fluids without a key on this server are kept as saved.
            int number = keys.number(registry.get(entry.getValue()).orElse(null) instanceof FluidType fluid
                    ? fluid
                    : null);
            long packed = entry.getKey();
            // Number 0 means the saved key is not a fluid type with a key here. The entry is kept
            // with its original key so saving writes it back.
            if (number == 0) {
                missing.put(packed, entry.getValue());
                continue;
            }
            var cell = cells.set(id, Cells.x(packed), Cells.y(packed), Cells.z(packed), number);
            if (cell != null) {
                markCellDirty(world, cell, cells.neutralRings());
            }
        }
        if (!missing.isEmpty()) {
            unknown.computeIfAbsent(id, ignored -> new ConcurrentHashMap<>())
                    .put(chunkKey, missing);
        }
    }

    /**
     * Writes a chunk's fluids, together with the unknown ones it was loaded with, into
     * the chunk's data.
     */
    private void save(Chunk chunk) {
        var id = chunk.getWorld().getUID();
        int chunkX = chunk.getX();
        int chunkZ = chunk.getZ();
        long chunkKey = Cells.chunk(chunkX, chunkZ);
        // This runs before the unreadable check, so chunks that are skipped still go through it.
        cells.saving(id, chunkKey);
        var skipped = unreadable.get(id);
        if (skipped != null && skipped.contains(chunkKey)) {
            // The saved data was not understood, so it is left as it is.
            return;
        }
        var data = chunk.getPersistentDataContainer();
        Map<Long, Key> blocks = new HashMap<>();
        var unknownHere = unknown.get(id);
        // Unknown fluids go in first; a tracked fluid at the same position then overwrites its
        // entry.
        if (unknownHere != null && unknownHere.get(chunkKey) != null) {
            blocks.putAll(unknownHere.get(chunkKey));
        }
        for (long at : cells.blocksIn(id, chunkX, chunkZ)) {
            var fluid = keys.fluid(cells.get(id, Cells.x(at), Cells.y(at), Cells.z(at)));
            if (fluid != null) {
                blocks.put(at, fluid.key());
            }
        }
        // With nothing to store, the key is removed from the chunk's data rather than saved empty.
        if (blocks.isEmpty()) {
            data.remove(SAVED);
        } else {
            data.set(SAVED, PersistentDataType.BYTE_ARRAY, FluidChunkCodec.encode(blocks));
        }
    }

    @EventHandler
    public void onChunkLoad(ChunkLoadEvent event) {
        load(event.getChunk());
        // The padding around the loaded chunk is recomputed.
        cells.markDirtyAround(event.getWorld().getUID(), event.getChunk().getX(), event.getChunk().getZ());
    }

    @EventHandler
    public void onChunkUnload(ChunkUnloadEvent event) {
        var chunk = event.getChunk();
        var id = chunk.getWorld().getUID();
        // The chunk is saved before its cells, unknown fluids and unreadable mark are dropped,
        // because saving reads all three.
        save(chunk);
        cells.forgetChunk(id, chunk.getX(), chunk.getZ());
        long chunkKey = Cells.chunk(chunk.getX(), chunk.getZ());
        var unknownHere = unknown.get(id);
        if (unknownHere != null) {
            unknownHere.remove(chunkKey);
        }
        var skipped = unreadable.get(id);
        if (skipped != null) {
            skipped.remove(chunkKey);
        }
    }

    /**
     * Stops water sources that may not form, and lets plugins refuse a fluid source that
     * forms.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onLevelChange(FluidLevelChangeEvent event) {
        // The HIGH handler decides; the MONITOR handler below computes the same result again to
        // record the fluid once the change went through.
        int number = newSource(event);
        if (number == NO_SOURCE) {
            event.setCancelled(true);
            return;
        }
        var fluid = keys.fluid(number);
        if (fluid != null
                && !new WorldFluidPlaceEvent(event.getBlock(), fluid, WorldFluidPlaceEvent.Cause.SPREAD).callEvent()) {
            event.setCancelled(true);
        }
    }

    /**
     * Records the fluid of a water change that went through.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onLevelChanged(FluidLevelChangeEvent event) {
        var block = event.getBlock();
        // No longer water: the fluid is gone
        if (event.getNewData().getMaterial() != Material.WATER) {
            forget(block, WorldFluidRemoveEvent.Cause.DRIED);
            return;
        }
        // Number 0 here means the new source holds plain water, so any fluid recorded there is
        // forgotten.
        int number = newSource(event);
        if (number == UNCHANGED || number == NO_SOURCE) {
            return;
        }
        if (number == 0) {
            forget(block, WorldFluidRemoveEvent.Cause.REPLACED);
        } else {
            setFluid(block, number);
        }
    }

    /**
     * The fluid a new water source will hold: UNCHANGED when no new source forms,
     * NO_SOURCE when it must not form, 0 when it holds plain water.
     */
    private int newSource(FluidLevelChangeEvent event) {
        var block = event.getBlock();
        var next = event.getNewData();
        if (next.getMaterial() != Material.WATER
                || !(next instanceof Levelled levelled) || levelled.getLevel() != 0) {
            // Not becoming a water source
            return UNCHANGED;
        }
        // A block that is already a source keeps its current fluid.
        if (block.getBlockData() instanceof Levelled current && current.getLevel() == 0) {
            // Already a source
            return UNCHANGED;
        }
        // The neighbouring sources decide what the new source holds
        Set<Integer> fluids = new HashSet<>();
        // Only horizontal neighbours that are sources count. Their numbers include 0 for plain
        // water.
        for (var face : SIDES) {
            var around = block.getRelative(face);
            if (isSource(around)) {
                fluids.add(number(around));
            }
        }
        if (fluids.isEmpty()) {
            return UNCHANGED;
        }
        // A single neighbouring fluid spreads its source only when its physics allow an infinite
        // source; otherwise the source is stopped. Plain water alone gives 0.
        if (fluids.size() == 1) {
            int number = fluids.iterator().next();
            var fluid = keys.fluid(number);
            if (fluid == null) {
                return 0;
            }
            return WorldFluids.physics(fluid).infiniteSource() ? number : NO_SOURCE;
        }
        // Mixed sources become plain water only when every fluid among them allows it
        for (int number : fluids) {
            // One keyed fluid without the WATER mixed-source rule stops the whole source from
            // forming.
            var fluid = keys.fluid(number);
            if (fluid != null && WorldFluids.physics(fluid).mixedSource() != FluidPhysics.MixedSource.WATER) {
                return NO_SOURCE;
            }
        }
        return 0;
    }

    /**
     * A block placed where a fluid was, that is not water, forgets the fluid.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        var block = event.getBlockPlaced();
        // A water block placed over a fluid keeps the fluid.
        if (number(block) != 0 && !isWater(block)) {
            forget(block, WorldFluidRemoveEvent.Cause.REPLACED);
        }
    }

    /**
     * Decides whether water or a fluid may flow into a block: placement rules, reactions
     * with what is there, spread range and spread speed.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onFlow(BlockFromToEvent event) {
        var from = event.getBlock();
        var to = event.getToBlock();
        if (from.getType() != Material.WATER && !isWater(from)) {
            return;
        }
        int number = number(from);
        int present = number(to);
        // A record left under a block that is no longer water is forgotten first, so the flow is
        // judged on what is really there.
        if (present != 0 && !isWater(to)) {
            // The fluid recorded there was already replaced: it is forgotten first.
            forget(to, WorldFluidRemoveEvent.Cause.REPLACED);
            present = 0;
        }
        var settings = settings();
        var id = to.getWorld().getUID();
        if (number == 0) {
            // Plain water may not flow into a fluid or where the rules refuse it.
            if (present != 0 || FluidRules.check(cells, id, blocks(to.getWorld()),
                    to.getX(), to.getY(), to.getZ(), 0, settings) != null) {
                event.setCancelled(true);
            }
            return;
        }
        var fluid = keys.fluid(number);
        if (fluid == null) {
            return;
        }
        // The fluid being flowed into is the tracked one, else water, else lava, else nothing.
        var there = present != 0 ? keys.fluid(present)
                : isWater(to) ? Fluids.water()
                : to.getType() == Material.LAVA ? Fluids.lava() : null;
        if (there != null && there != fluid) {
            var reaction = WorldFluids.mixing(fluid).reactionWith(there, engine.tags());
            // The reaction runs first, with whatever effect it has. A lava target then always
            // cancels the flow, whatever the outcome.
            if (reaction.react(to, fluid, there) == FluidReaction.Outcome.STOP || to.getType() == Material.LAVA) {
                event.setCancelled(true);
                return;
            }
        }
        if (FluidRules.check(cells, id, blocks(to.getWorld()),
                to.getX(), to.getY(), to.getZ(), number, settings) != null) {
            event.setCancelled(true);
            return;
        }
        var physics = WorldFluids.physics(fluid);
        var data = flowingState(from, event.getFace());
        // Only sideways flow is limited by the spread range; downward flow is not. Example: with
        // range 3, a sideways step reaching level 4 is cancelled.
        if (data == null
                || (event.getFace() != BlockFace.DOWN && ((Levelled) data).getLevel() > physics.spread().range())) {
            // Beyond the fluid's spread range
            event.setCancelled(true);
            return;
        }
        int delay = physics.spread().ticks();
        // Spread ticks of 5 or fewer let the vanilla flow through. Above that, the block is placed
        // delay - 5 ticks after this event: 20 spread ticks places it 15 ticks later.
        if (delay > 5) {
            // Slow fluids: the vanilla flow is stopped and the block is placed later
            event.setCancelled(true);
            // The world may change while waiting. The source must still be water holding the same
            // fluid, and the target must still be air or water. The rules and the place event are
            // run again before the block is set.
            scheduler.runLater(to.getLocation(), () -> {
                if (number(from) != number || !isWater(from)) {
                    return;
                }
                if (!to.getType().isAir() && to.getType() != Material.WATER) {
                    return;
                }
                if (FluidRules.check(cells, id, blocks(to.getWorld()),
                        to.getX(), to.getY(), to.getZ(), number, settings()) != null) {
                    return;
                }
                if (!new WorldFluidPlaceEvent(to, fluid, WorldFluidPlaceEvent.Cause.SPREAD).callEvent()) {
                    return;
                }
                to.setBlockData(data, true);
                setFluid(to, number);
            }, delay - 5L);
            return;
        }
        if (!new WorldFluidPlaceEvent(to, fluid, WorldFluidPlaceEvent.Cause.SPREAD).callEvent()) {
            event.setCancelled(true);
        }
    }

    /**
     * Records the fluid in the block a fast fluid flowed into; slow fluids record it when
     * they are placed later.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onFlowed(BlockFromToEvent event) {
        var from = event.getBlock();
        if (from.getType() != Material.WATER && !isWater(from)) {
            return;
        }
        int number = number(from);
        var fluid = keys.fluid(number);
        // Slow flows were cancelled at HIGH, so with ignoreCancelled they never reach this
        // handler. Only fluids of 5 ticks or fewer are recorded here; the delayed task records the
        // slow ones.
        if (fluid != null && WorldFluids.physics(fluid).spread().ticks() <= 5) {
            setFluid(event.getToBlock(), number);
        }
    }

    /**
     * The water state a flow from a block into the given direction leaves: a falling
     * column downwards, the next level sideways, or null when it would go past level 7.
     */
    @Nullable
    private static BlockData flowingState(Block from, BlockFace face) {
        if (Material.WATER.createBlockData() instanceof Levelled levelled) {
            int fromLevel = from.getBlockData() instanceof Levelled l ? l.getLevel() : 0;
            // Going down always gives level 8, a falling column. Going sideways from a falling
            // column restarts at level 1; any other level goes up by one. Example: a source (0)
            // flows sideways as 1, and level 7 would become 8, so null is returned.
            int level = face == BlockFace.DOWN ? 8 : (fromLevel >= 8 ? 1 : fromLevel + 1);
            if (level > 7 && face != BlockFace.DOWN) {
                return null;
            }
            levelled.setLevel(level);
            return levelled;
        }
        return null;
    }

    /**
     * Refuses pouring a water or fluid bucket where the fluid may not be placed, telling
     * the player why.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBucketEmpty(PlayerBucketEmptyEvent event) {
        // Only water buckets matter here: fluid buckets are water buckets carrying a fluid.
        if (event.getBucket() != Material.WATER_BUCKET) {
            return;
        }
        var fluid = bucketFluid(event.getPlayer().getInventory().getItem(event.getHand()));
        // A plain water bucket is checked as water, so it obeys the placement rules too.
        var refusal = refusal(event.getBlock(), fluid == null ? Fluids.water() : fluid);
        if (refusal != null) {
            event.setCancelled(true);
            EngineMessages.send(event.getPlayer(), refusal.message(), refusal.placeholders());
        }
    }

    /**
     * Lets plugins refuse a fluid poured from a bucket.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBucketEmptyEvent(PlayerBucketEmptyEvent event) {
        // This runs at HIGHEST with ignoreCancelled, so the place event only fires once the HIGH
        // refusal has let the pour through.
        if (event.getBucket() != Material.WATER_BUCKET) {
            return;
        }
        var fluid = bucketFluid(event.getPlayer().getInventory().getItem(event.getHand()));
        if (fluid != null
                && !new WorldFluidPlaceEvent(event.getBlock(), fluid, WorldFluidPlaceEvent.Cause.BUCKET).callEvent()) {
            event.setCancelled(true);
        }
    }

    /**
     * Records the poured fluid once the water source is in place.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBucketEmptied(PlayerBucketEmptyEvent event) {
        if (event.getBucket() != Material.WATER_BUCKET) {
            return;
        }
        var fluid = bucketFluid(event.getPlayer().getInventory().getItem(event.getHand()));
        if (fluid == null) {
            return;
        }
        var block = event.getBlock();
        int number = keys.number(fluid);
        // The source is not in place yet while the event runs, so it is recorded a tick later, and
        // only if the block became a source.
        scheduler.run(block.getLocation(), () -> {
            if (isSource(block)) {
                setFluid(block, number);
            }
        });
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBucketFill(PlayerBucketFillEvent event) {
        var fluid = keys.fluid(number(event.getBlock()));
        if (fluid == null) {
            return;
        }
        var bucket = bucket(fluid);
        // A fluid without a bucket item cannot be scooped. The fill is cancelled rather than
        // turning into a plain water bucket.
        if (bucket == null) {
            event.setCancelled(true);
        } else {
            event.setItemStack(bucket);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBucketFilled(PlayerBucketFillEvent event) {
        var block = event.getBlock();
        var fluid = keys.fluid(number(block));
        if (fluid == null) {
            return;
        }
        // Reached only for fills that were not cancelled, so the fluid left the world in a bucket.
        setFluid(block, 0);
        new WorldFluidRemoveEvent(block, fluid, WorldFluidRemoveEvent.Cause.BUCKET).callEvent();
    }

    /**
     * Applies the placement rules to dispensed water buckets, and lets dispensed empty
     * buckets scoop up fluids.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDispense(BlockDispenseEvent event) {
        var dispenser = event.getBlock();
        if (dispenser.getType() != Material.DISPENSER || !(dispenser.getBlockData() instanceof Directional facing)) {
            return;
        }
        var target = dispenser.getRelative(facing.getFacing());
        var item = event.getItem();
        if (item.getType() == Material.WATER_BUCKET) {
            var fluid = bucketFluid(item);
            boolean refused;
            // Into air or water the full placement rules apply. Anything else would be
            // waterlogged.
            if (target.getType().isAir() || isWater(target)) {
                // For a plain water bucket only the rules run; the place event is fired for fluid
                // buckets only.
                refused = refusal(target, fluid == null ? Fluids.water() : fluid) != null
                        || fluid != null
                        && !new WorldFluidPlaceEvent(target, fluid, WorldFluidPlaceEvent.Cause.BUCKET).callEvent();
            } else {
                // A fluid bucket may not waterlog a block
                refused = fluid != null && target.getBlockData() instanceof Waterlogged;
            }
            if (refused) {
                event.setCancelled(true);
            }
        } else if (item.getType() == Material.BUCKET) {
            // Scooping a fluid source is done by hand, one tick later
            var fluid = keys.fluid(number(target));
            if (fluid == null || !isSource(target)) {
                return;
            }
            // The vanilla dispense is always cancelled for a tracked source, even when the fluid
            // has no bucket and nothing is scooped.
            event.setCancelled(true);
            var bucket = bucket(fluid);
            if (bucket != null) {
                // The exchange is done a tick later on the dispenser's thread.
                scheduler.run(dispenser.getLocation(), () -> takeWithDispenser(dispenser, target, fluid, bucket));
            }
        }
    }

    /**
     * Records the fluid a dispenser poured once the water source is in place.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDispensed(BlockDispenseEvent event) {
        var dispenser = event.getBlock();
        if (dispenser.getType() != Material.DISPENSER || !(dispenser.getBlockData() instanceof Directional facing)) {
            return;
        }
        var fluid = event.getItem().getType() == Material.WATER_BUCKET ? bucketFluid(event.getItem()) : null;
        if (fluid == null) {
            return;
        }
        var target = dispenser.getRelative(facing.getFacing());
        int number = keys.number(fluid);
        scheduler.run(target.getLocation(), () -> {
            // Waterlogged targets are skipped, in line with the refusal at HIGH.
            if (isSource(target) && !(target.getBlockData() instanceof Waterlogged)) {
                setFluid(target, number);
            }
        });
    }

    private void takeWithDispenser(Block dispenser, Block target, FluidType fluid, ItemStack bucket) {
        // A tick has passed, so the source must still hold the same fluid.
        if (keys.fluid(number(target)) != fluid || !isSource(target)) {
            return;
        }
        if (!(dispenser.getState(false) instanceof Dispenser state)) {
            return;
        }
        var inventory = state.getInventory();
        int slot = inventory.first(Material.BUCKET);
        if (slot < 0) {
            return;
        }
        var empty = inventory.getItem(slot);
        if (empty == null) {
            return;
        }
        // A single empty bucket is swapped in place. From a stack, one is taken and the filled
        // bucket needs a free slot.
        if (empty.getAmount() == 1) {
            inventory.setItem(slot, bucket);
        } else {
            int free = inventory.firstEmpty();
            // With no free slot nothing is scooped and the fluid stays; the vanilla dispense was
            // already cancelled.
            if (free < 0) {
                return;
            }
            empty.setAmount(empty.getAmount() - 1);
            inventory.setItem(free, bucket);
        }
        // The fluid is removed only after the filled bucket is in the inventory.
        take(target, WorldFluidRemoveEvent.Cause.BUCKET);
    }

    /**
     * A fluid bucket may not be poured into a cauldron as water.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onCauldron(CauldronLevelChangeEvent event) {
        if (event.getReason() != CauldronLevelChangeEvent.ChangeReason.BUCKET_EMPTY
                || !(event.getEntity() instanceof Player player)) {
            return;
        }
        if (event.getNewState().getType() != Material.WATER_CAULDRON) {
            return;
        }
        var main = player.getInventory().getItemInMainHand();
        // The main hand is used when it holds a water bucket; otherwise the off hand is checked.
        var poured = main.getType() == Material.WATER_BUCKET ? main : player.getInventory().getItemInOffHand();
        if (bucketFluid(poured) != null) {
            event.setCancelled(true);
        }
    }

    /**
     * The fluid a bucket item holds, if it is one of ours.
     */
    @Nullable
    FluidType bucketFluid(@Nullable ItemStack item) {
        if (item == null || item.getType().isAir()) {
            return null;
        }
        var id = PaperItems.idOf(item);
        String tagged = item.hasItemMeta()
                ? item.getItemMeta().getPersistentDataContainer().get(BUCKET, PersistentDataType.STRING)
                : null;
        // Own bucket items match by item id; auto buckets match by the tag string. The first fluid
        // that matches wins.
        for (var fluid : keys.fluids()) {
            var bucket = fluid.items().bucket();
            if (bucket instanceof FluidItems.Bucket.Item own && own.item().equals(id)) {
                return fluid;
            }
            if (bucket instanceof FluidItems.Bucket.Auto && fluid.key().asString().equals(tagged)) {
                return fluid;
            }
        }
        return null;
    }

    /**
     * The bucket that carries a fluid: its own bucket item, or a water bucket tagged with
     * the fluid.
     */
    @Nullable
    ItemStack bucket(@NotNull FluidType fluid) {
        var kind = fluid.items().bucket();
        if (kind instanceof FluidItems.Bucket.Item own) {
            var item = PaperItems.itemOf(own.item());
            // When the bucket item does not exist, null is returned: a fill is then cancelled and
            // a dispenser does not scoop.
            if (item == null) {
                Logger.warn("[fluids]", "The bucket item %item% of %fluid% does not exist",
                        Placeholder.of("item", own.item().asString(), "fluid", fluid.key().asString()));
            }
            return item;
        }
        if (!(kind instanceof FluidItems.Bucket.Auto)) {
            return null;
        }
        var bucket = new ItemStack(Material.WATER_BUCKET);
        var meta = bucket.getItemMeta();
        meta.displayName(EngineMessages.component(EngineMessage.FLUID_BUCKET_NAME, null,
                Placeholder.builder().register("fluid", name(fluid)).build()));
        meta.getPersistentDataContainer().set(BUCKET, PersistentDataType.STRING, fluid.key().asString());
        bucket.setItemMeta(meta);
        return bucket;
    }

    /**
     * A water source: a full water block or a waterlogged block.
     */
    static boolean isSource(@NotNull Block block) {
        BlockData data = block.getBlockData();
        // For waterloggable blocks the waterlogged state alone decides, whatever the block type.
        if (data instanceof Waterlogged waterlogged) {
            return waterlogged.isWaterlogged();
        }
        return block.getType() == Material.WATER
                && data instanceof Levelled levelled && levelled.getLevel() == 0;
    }

    /**
     * Any block of water: the bare block or a waterlogged one.
     */
    static boolean isWater(@NotNull Block block) {
        if (block.getType() == Material.WATER) {
            return true;
        }
        return block.getBlockData() instanceof Waterlogged waterlogged && waterlogged.isWaterlogged();
    }

    /**
     * The re-sending fallback, for a CraftEngine without the biome hook.
     *
     * @param runtime the runtime this listener serves.
     */
    private record ChunkSends(WorldFluidRuntime runtime) implements Listener {
        @EventHandler
        public void onChunkSent(PlayerChunkLoadEvent event) {
            var chunk = event.getChunk();
            var world = chunk.getWorld();
            if (runtime.cells.blocksIn(world.getUID(), chunk.getX(), chunk.getZ()).isEmpty()
                    && !hasKeyedSection(world.getUID(), chunk)) {
                return;
            }
            Player player = event.getPlayer();
            // Biomes go to this player alone, 2 ticks after the chunk was sent.
            runtime.scheduler.runLater(world, chunk.getX(), chunk.getZ(),
                    () -> runtime.sendBiomes(world, chunk.getX(), chunk.getZ(), List.of(player)), 2L);
        }

        /**
         * Whether any section of the chunk carries fluid keys.
         */
        private boolean hasKeyedSection(UUID world, Chunk chunk) {
            var loaded = chunk.getWorld();
            // Covers every section from the lowest to the highest block. A world from -64 to 320
            // gives sections -4..19, which is 24 sections.
            for (int sy = loaded.getMinHeight() >> 4; sy <= (loaded.getMaxHeight() - 1) >> 4; sy++) {
                if (runtime.cells.hasSection(world, chunk.getX(), sy, chunk.getZ())) {
                    return true;
                }
            }
            return false;
        }
    }
}
