/*
 * Makes clients see added and recolored biomes by reaching server internals through reflection,
 * resolving every class, method and field once in the constructor against whichever names the
 * running version uses. install encodes a base biome to NBT, derives a recolored copy for each key
 * biome and, with uniform water, a recolored version of every registered biome, then registers a
 * channel listener whose outbound handler swaps these into the biome registry packet and appends
 * the key biomes. sendBiomes rebuilds the biome sections of one loaded chunk from per-cell ids and
 * sends them as a biome packet. checkBiomeWriter round-trips random sections through the server's
 * own container reader. viscosity replaces a set of player attribute modifiers that share one key.
 */
package fr.syrelia.machineengine.nms;

import fr.syrelia.machineengine.api.platform.WorldFluidNms;
import fr.syrelia.machineengine.api.resource.fluid.Viscosity;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.LongToIntFunction;
import java.util.stream.IntStream;

import net.kyori.adventure.key.Key;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reaches the server through reflection to make the client see our biomes:
 * the key biomes joining the biome registry, the water color of every biome
 * when water is uniform, and the biome sections of single chunks. Viscosity
 * is applied as attribute modifiers.
 */
public final class ReflectiveWorldFluids implements WorldFluidNms {

    /**
     * Identifies the channel initialize listener, so install, uninstall and the hasListener check
     * all address the same registration.
     */
    private static final Key LISTENER = Key.key("machineengine", "world_fluids");
    /**
     * Name under which the Handler sits in each channel pipeline.
     */
    private static final String HANDLER = "machineengine_world_fluids";
    /**
     * Keys inside a biome's "attributes" compound, used by setFog and setWater next to the older
     * "effects" entries.
     */
    private static final String WATER_FOG = "minecraft:visual/water_fog_color";
    private static final String WATER_COLOR = "minecraft:visual/water_color";
    /**
     * One key is shared by all four viscosity modifiers, so removeModifier with this key clears
     * whatever an earlier viscosity call added.
     */
    private static final NamespacedKey MODIFIER =
            new NamespacedKey("machineengine", "fluid_viscosity");

    /** Versions before 1.21.5 write sections with a length prefix. */
    private final boolean lengthPrefix;

    /** Registry, locations and context handling. */
    private final Object biomeRegistryKey;
    /**
     * Filled in the constructor from whichever method names exist, and invoked on objects obtained
     * at call time rather than on objects cached here.
     */
    private final Method registryAccess, lookupRegistry, registryValue;
    private final Method registryEntrySet, registryGetId, resourceKeyLocation;
    private final Method parseLocation, createOps, encodeStart, getOrThrow;
    private final Object nbtOps, networkCodec;

    /** Compound tags: the network entries and the biome colors. */
    private final Method tagCopy, tagGet, tagPut, tagContains;
    private final Method getCompound;
    private final Constructor<?> newCompound;
    private final Class<?> intTag;
    private final Method intTagOf, stringTagOf;

    /** The registry synchronization packet and its listener registry. */
    private final Constructor<?> newPackedEntry, newRegistryDataPacket;
    private final Method packedId, packetRegistry, packetEntries;
    private final Class<?> registryDataPacket;
    private final Method addListener, hasListener, removeListener;
    private final Class<?> initializeListener;

    /** Reading live chunks and answering with biome sections. */
    private final Method worldHandle, chunkSource, chunkNow, sections, minSection;
    private final Method sectionBiomes, biomeAt, holderValue;
    private final Constructor<?> newChunkPos, newBiomesPacket, newBiomeData;
    private final Method playerHandle, send;
    private final Field connection;
    private final Class<?> idMap;
    @Nullable
    private final Method createStrategy;
    @Nullable
    private final Object sectionBiomesStrategy;
    private final Constructor<?> newContainer, newFriendlyByteBuf;
    private final Method containerRead, containerGet;

    /** Viscosity: the attributes it changes and the modifier it adds. */
    @Nullable
    private final Attribute speed, gravity, jump, swim;
    @Nullable
    private final Constructor<AttributeModifier> newModifier;
    @Nullable
    private final Object addition, multiplication, anySlot;
    @Nullable
    private final Method removeModifier;

    /**
     * Throws on the first missing class, method or field, and create turns that into a null
     * result. The viscosity lookups are the exception: their failure is caught and only disables
     * viscosity.
     */
    private ReflectiveWorldFluids(String version) throws ReflectiveOperationException {
        // Example: "1.21.4" gives true, while "1.21.5" and "1.22" give false.
        this.lengthPrefix = older(version, 1, 21, 5);
        // Server internals are loaded from the loader of the server implementation class, so
        // Class.forName finds classes that the plugin's own loader may not see.
        ClassLoader loader = Bukkit.getServer().getClass().getClassLoader();

        Class<?> minecraftServer = Class.forName("net.minecraft.server.MinecraftServer", true, loader);
        Class<?> registries = Class.forName("net.minecraft.core.registries.Registries", true, loader);
        this.biomeRegistryKey = registries.getField("BIOME").get(null);
        // A live registry access object is fetched here only so its runtime class can be searched
        // for the lookup method, whose name differs between versions.
        Object access = minecraftServer.getMethod("registryAccess")
                .invoke(minecraftServer.getMethod("getServer").invoke(null));
        this.registryAccess = minecraftServer.getMethod("registryAccess");
        Class<?> resourceKey = Class.forName("net.minecraft.resources.ResourceKey", true, loader);
        // The registry lookup has gone by two names.
        this.lookupRegistry = first(access.getClass(), new String[]{"registryOrThrow", "lookupOrThrow"}, resourceKey);
        // Guards against a method with a matching name that returns something other than a
        // Registry, since later code passes the result to Registry methods.
        if (!registry(loader).isAssignableFrom(lookupRegistry.getReturnType())) {
            throw new NoSuchMethodException(lookupRegistry + " does not return a Registry");
        }

        Class<?> location = classOf(loader, "net.minecraft.resources.Identifier",
                "net.minecraft.resources.ResourceLocation");
        this.parseLocation = location.getMethod("tryParse", String.class);
        Class<?> registry = Class.forName("net.minecraft.core.Registry", true, loader);
        Method value;
        // getValue is tried first, and get taken as the fallback. Either one may answer with the
        // value or with an Optional holder, which install unwraps.
        try {
            value = registry.getMethod("getValue", location);
        } catch (NoSuchMethodException old) {
            value = registry.getMethod("get", location);
        }
        this.registryValue = value;
        this.registryEntrySet = registry.getMethod("entrySet");
        // Takes a biome value and returns its numeric id. sendBiomes uses it for cells that keep
        // their current biome.
        this.registryGetId = first(registry, new String[]{"getId"}, Object.class);
        this.resourceKeyLocation = first(resourceKey, new String[]{"identifier", "location"});
        Class<?> dynamicOps = Class.forName("com.mojang.serialization.DynamicOps", true, loader);
        // The serialization context built from NbtOps is what lets encode turn a biome into a
        // compound tag via NETWORK_CODEC.
        this.createOps = first(access.getClass(), new String[]{"createSerializationContext"}, dynamicOps);
        this.nbtOps = Class.forName("net.minecraft.nbt.NbtOps", true, loader).getField("INSTANCE").get(null);
        this.networkCodec = Class.forName("net.minecraft.world.level.biome.Biome", true, loader)
                .getField("NETWORK_CODEC").get(null);
        Class<?> encoder = Class.forName("com.mojang.serialization.Encoder", true, loader);
        this.encodeStart = encoder.getMethod("encodeStart", dynamicOps, Object.class);
        this.getOrThrow = Class.forName("com.mojang.serialization.DataResult", true, loader)
                .getMethod("getOrThrow");

        Class<?> tag = Class.forName("net.minecraft.nbt.Tag", true, loader);
        Class<?> compound = Class.forName("net.minecraft.nbt.CompoundTag", true, loader);
        this.tagCopy = compound.getMethod("copy");
        this.tagGet = compound.getMethod("get", String.class);
        this.tagPut = compound.getMethod("put", String.class, tag);
        this.tagContains = compound.getMethod("contains", String.class);
        // Newer versions return an Optional or an empty compound here and older ones the tag
        // itself. The compound helper handles both shapes.
        this.getCompound = first(compound, new String[]{"getCompoundOrEmpty", "getCompound"}, String.class);
        this.newCompound = compound.getConstructor();
        this.intTag = Class.forName("net.minecraft.nbt.IntTag", true, loader);
        this.intTagOf = intTag.getMethod("valueOf", int.class);
        this.stringTagOf = Class.forName("net.minecraft.nbt.StringTag", true, loader)
                .getMethod("valueOf", String.class);

        // A packed registry entry pairs an id with optional data.
        Class<?> packed = Class.forName("net.minecraft.core.RegistrySynchronization$PackedRegistryEntry",
                true, loader);
        // The constructor takes a location and an Optional tag, and id() returns that location.
        // The Handler therefore looks up replacements by location, matching the keys install puts
        // into the replaced map.
        this.newPackedEntry = packed.getConstructor(location, Optional.class);
        this.packedId = packed.getMethod("id");
        this.registryDataPacket = Class.forName(
                "net.minecraft.network.protocol.configuration.ClientboundRegistryDataPacket", true, loader);
        this.newRegistryDataPacket = registryDataPacket.getConstructor(resourceKey, List.class);
        this.packetRegistry = registryDataPacket.getMethod("registry");
        this.packetEntries = registryDataPacket.getMethod("entries");

        // Paper's listener holder runs registered listeners as each new network channel is
        // initialized, which is how the Handler reaches every connection.
        Class<?> holder = Class.forName("io.papermc.paper.network.ChannelInitializeListenerHolder", true, loader);
        this.initializeListener = Class.forName(
                "io.papermc.paper.network.ChannelInitializeListener", true, loader);
        this.addListener = holder.getMethod("addListener", Key.class, initializeListener);
        this.hasListener = holder.getMethod("hasListener", Key.class);
        this.removeListener = holder.getMethod("removeListener", Key.class);

        // With a world loaded its class is used directly. Otherwise the CraftWorld class is found
        // in the server implementation's package.
        World anyWorld = Bukkit.getWorlds().isEmpty() ? null : Bukkit.getWorlds().getFirst();
        Class<?> craftWorld = anyWorld != null ? anyWorld.getClass()
                : Class.forName(Bukkit.getServer().getClass().getPackageName() + ".CraftWorld", true, loader);
        this.worldHandle = craftWorld.getMethod("getHandle");
        Class<?> level = worldHandle.getReturnType();
        this.chunkSource = level.getMethod("getChunkSource");
        // getChunkNow answers null for a chunk that is not loaded, which sendBiomes reports as
        // false instead of loading it.
        this.chunkNow = chunkSource.getReturnType().getMethod("getChunkNow", int.class, int.class);
        this.sections = Class.forName("net.minecraft.world.level.chunk.ChunkAccess", true, loader).getMethod("getSections");
        this.minSection = first(level, new String[]{"getMinSectionY", "getMinSection"});
        Class<?> section = Class.forName("net.minecraft.world.level.chunk.LevelChunkSection", true, loader);
        this.sectionBiomes = section.getMethod("getBiomes");
        this.biomeAt = sectionBiomes.getReturnType().getMethod("get", int.class, int.class, int.class);
        this.holderValue = Class.forName("net.minecraft.core.Holder", true, loader).getMethod("value");

        Class<?> chunkPos = Class.forName("net.minecraft.world.level.ChunkPos", true, loader);
        this.newChunkPos = chunkPos.getConstructor(int.class, int.class);
        Class<?> biomesPacket = Class.forName(
                "net.minecraft.network.protocol.game.ClientboundChunksBiomesPacket", true, loader);
        Class<?> chunkBiomeData = Class.forName(
                "net.minecraft.network.protocol.game.ClientboundChunksBiomesPacket$ChunkBiomeData", true, loader);
        this.newBiomesPacket = biomesPacket.getConstructor(List.class);
        this.newBiomeData = chunkBiomeData.getConstructor(chunkPos, byte[].class);
        Class<?> craftPlayer = Class.forName(
                Bukkit.getServer().getClass().getPackageName() + ".entity.CraftPlayer", true, loader);
        this.playerHandle = craftPlayer.getMethod("getHandle");
        // The public connection field of the server player holds the send method used to push
        // packets to one client.
        this.connection = playerHandle.getReturnType().getField("connection");
        Class<?> packet = Class.forName("net.minecraft.network.protocol.Packet", true, loader);
        this.send = connection.getType().getMethod("send", packet);

        // Reading sections back, to check what the section writer produces.
        this.idMap = Class.forName("net.minecraft.core.IdMap", true, loader);
        Class<?> container = Class.forName("net.minecraft.world.level.chunk.PalettedContainer", true, loader);
        Method create = null;
        Object biomesStrategy = null;
        Constructor<?> containerConstructor;
        // Exactly one of createStrategy and sectionBiomesStrategy ends up non-null, and
        // checkBiomeWriter picks the container constructor by testing createStrategy.
        try {
            // Newer versions build the biome strategy from the id map.
            Class<?> strategy = Class.forName("net.minecraft.world.level.chunk.Strategy", true, loader);
            create = strategy.getMethod("createForBiomes", idMap);
            containerConstructor = container.getConstructor(Object.class, strategy);
        } catch (ClassNotFoundException | NoSuchMethodException older) {
            // Older versions pass the id map and a fixed strategy to the container.
            Class<?> strategy = Class.forName(
                    "net.minecraft.world.level.chunk.PalettedContainer$Strategy", true, loader);
            biomesStrategy = strategy.getField("SECTION_BIOMES").get(null);
            containerConstructor = container.getConstructor(idMap, Object.class, strategy);
        }
        this.createStrategy = create;
        this.sectionBiomesStrategy = biomesStrategy;
        this.newContainer = containerConstructor;
        Class<?> friendly = Class.forName("net.minecraft.network.FriendlyByteBuf", true, loader);
        this.newFriendlyByteBuf = friendly.getConstructor(ByteBuf.class);
        this.containerRead = container.getMethod("read", friendly);
        this.containerGet = container.getMethod("get", int.class, int.class, int.class);

        // Each attribute is looked up by its plain name with a "generic." fallback, and any that
        // neither name finds stays null and is skipped later.
        this.speed = attribute("movement_speed");
        this.gravity = attribute("gravity");
        this.jump = attribute("jump_strength");
        this.swim = attribute("water_movement_efficiency");
        Class<?> operation = AttributeModifier.Operation.class;
        Constructor<AttributeModifier> modifier = null;
        Object add = null, multiply = null, any = null;
        Method remove = null;
        // The modifier constructor, the two operations, the ANY slot group and key-based removal
        // are looked up together. If any is missing, viscosity returns early because newModifier
        // or removeModifier is null.
        try {
            Class<?> slotGroup = Class.forName("org.bukkit.inventory.EquipmentSlotGroup", true, loader);
            modifier = AttributeModifier.class.getConstructor(NamespacedKey.class, double.class, operation, slotGroup);
            add = operation.getField("ADD_NUMBER").get(null);
            multiply = operation.getField("MULTIPLY_SCALAR_1").get(null);
            any = slotGroup.getField("ANY").get(null);
            remove = AttributeInstance.class.getMethod("removeModifier", NamespacedKey.class);
        } catch (ReflectiveOperationException slots) {
            // Without equipment slot groups, viscosity stays off.
            modifier = null;
        }
        this.newModifier = modifier;
        this.addition = add;
        this.multiplication = multiply;
        this.anySlot = any;
        this.removeModifier = remove;
    }

    /**
     * @return an implementation, or null when the server lacks the needed classes
     */
    @Nullable
    public static WorldFluidNms create(@NotNull Consumer<String> log) {
        // Also catches RuntimeException and LinkageError, so any failure while wiring the server
        // classes becomes a log line and a null result rather than a crash.
        try {
            return new ReflectiveWorldFluids(Bukkit.getMinecraftVersion());
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            log.accept("world fluids need server classes this version does not have: " + error);
            return null;
        }
    }

    // -- network -------------------------------------------------------------------------

    @Override
    public void install(@NotNull Key baseBiome, @NotNull List<WorldFluidNms.KeyBiome> keyBiomes,
                        @Nullable Integer uniformWater, @NotNull IntConsumer onBaseCount,
                        @NotNull Consumer<String> log) {
        // The registry is looked up at call time from the running server, so changes made since
        // the constructor ran are visible here.
        try {
            Object access = registryAccess.invoke(serverInstance());
            Object biomes = lookupRegistry.invoke(access, biomeRegistryKey);
            Object ops = createOps.invoke(access, nbtOps);
            Object base = registryValue.invoke(biomes, location(baseBiome.asString()));
            // A missing base biome turns into null here, either directly or as an empty Optional,
            // and is then rejected below with the biome's name.
            if (base instanceof java.util.Optional<?> optional) {
                // Some registries answer with an optional holder.
                base = optional.map(this::unholder).orElse(null);
            }
            if (base == null) {
                throw new IllegalArgumentException("unknown biome " + baseBiome.asString());
            }
            // The base biome is encoded once. With uniform water it is recolored before any copy
            // is taken, so every key biome starts from the uniform water color and then gets its
            // own.
            Object encoded = encode(ops, base);
            if (uniformWater != null) {
                setWater(encoded, uniformWater);
            }
            List<Object> extra = new ArrayList<>();
            for (WorldFluidNms.KeyBiome key : keyBiomes) {
                // Each key biome works on its own copy of the tag, so setting one biome's water
                // and fog colors does not alter the base tag or the other key biomes.
                Object copy = tagCopy.invoke(encoded);
                setWater(copy, key.waterColor());
                setFog(copy, key.fogColor());
                extra.add(newPackedEntry.newInstance(location(key.id().asString()), java.util.Optional.of(copy)));
            }
            // With uniform water, every real biome goes out with that water color too.
            Map<Object, Object> replaced = new HashMap<>();
            if (uniformWater != null) {
                // Every registered biome is re-encoded and recolored. The map is keyed by the
                // biome's location, which is the same value the packet entries return from id().
                for (Object entry : (Iterable<?>) registryEntrySet.invoke(biomes)) {
                    Map.Entry<?, ?> pair = (Map.Entry<?, ?>) entry;
                    Object biome = encode(ops, pair.getValue());
                    setWater(biome, uniformWater);
                    replaced.put(resourceKeyLocation.invoke(pair.getKey()), biome);
                }
            }
            Handler handler = new Handler(this, extra, replaced, onBaseCount);
            // Builds a ChannelInitializeListener at runtime through a Proxy, since the interface
            // comes from the server's class loader. Only afterInitChannel does work, and equals,
            // hashCode and toString fall back to identity behavior.
            Object listener = Proxy.newProxyInstance(initializeListener.getClassLoader(),
                    new Class[]{initializeListener},
                    (proxy, method, args) -> {
                        if (method.getName().equals("afterInitChannel")) {
                            addHandler((Channel) args[0], handler);
                            return null;
                        }
                        return objectMethod(proxy, method, args);
                    });
            addListener.invoke(null, LISTENER, listener);
            // Example log line: with 3 key biomes and 60 registered biomes under uniform water, it
            // reads "3 key biomes, 60 biomes with uniform water (reflection)".
            log.accept(extra.size() + " key biomes"
                    + (uniformWater == null ? "" : ", " + replaced.size() + " biomes with uniform water")
                    + " (reflection)");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("could not install world fluids", e);
        }
    }

    @Override
    public void uninstall() {
        try {
            // Removal is skipped when nothing is registered under the key. Reflective errors are
            // swallowed, so uninstall never throws.
            if ((boolean) hasListener.invoke(null, LISTENER)) {
                removeListener.invoke(null, LISTENER);
            }
        } catch (ReflectiveOperationException ignored) {
        }
    }

    // -- rendering -----------------------------------------------------------------------

    @Override
    public boolean sendBiomes(@NotNull Collection<? extends Player> viewers, @NotNull World world, int chunkX,
                              int chunkZ, @NotNull LongToIntFunction cellIds, int clientSize) {
        // Returns false for a chunk that is not loaded, true once the packet went to every viewer,
        // and wraps reflective failures in IllegalStateException.
        try {
            Object level = worldHandle.invoke(world);
            Object chunk = chunkNow.invoke(chunkSource.invoke(level), chunkX, chunkZ);
            if (chunk == null) {
                return false;
            }
            Object registry = lookupRegistry.invoke(registryAccess.invoke(serverInstance()), biomeRegistryKey);
            Object[] all = (Object[]) sections.invoke(chunk);
            // The minimum section index turns the array position s into an absolute section Y.
            int min = (int) minSection.invoke(level);

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The 64-cell buffer is reused for every section. The three loops overwrite all 64
            // entries each time, so no value carries over from the previous section.
            int[] ids = new int[64];
            for (int s = 0; s < all.length; s++) {
                Object biomes = sectionBiomes.invoke(all[s]);
                int sectionY = min + s;
                for (int y = 0; y < 4; y++) {
                    for (int z = 0; z < 4; z++) {
                        // Cells are 4×4×4-block quarts addressed in quart coordinates. Example:
                        // chunkX 2 and x 1 give quart x 9. With min −4, s 0 and y 0, sectionY is
                        // −4 and quart y is −16.
                        for (int x = 0; x < 4; x++) {
                            // A negative id keeps the biome the chunk already has.
                            int id = cellIds.applyAsInt(pack(
                                    chunkX * 4 + x, sectionY * 4 + y, chunkZ * 4 + z));
                            // The index is y·16 + z·4 + x, the same order checkBiomeWriter uses
                            // when it reads cells back.
                            ids[y << 4 | z << 2 | x] = id >= 0 ? id
                                    : (int) registryGetId.invoke(registry,
                                    holderValue.invoke(biomeAt.invoke(biomes, x, y, z)));
                        }
                    }
                }
                // Each section is written with the client's biome count and the version-dependent
                // length prefix, appended in order to one byte stream for the whole chunk.
                BiomeSections.write(out, ids, clientSize, lengthPrefix);
            }
            byte[] biomesData = out.toByteArray();
            Object data = newBiomeData.newInstance(newChunkPos.newInstance(chunkX, chunkZ), biomesData);
            // One packet instance is built and sent to every viewer.
            Object packet = newBiomesPacket.newInstance(List.of(data));
            for (Player viewer : viewers) {
                send.invoke(connection.get(playerHandle.invoke(viewer)), packet);
            }
            return true;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("could not send biomes", e);
        }
    }

    @Override
    @NotNull
    public String checkBiomeWriter(int clientSize) {
        // A Proxy id map that maps each id to itself over 0..clientSize−1, so written ids decode
        // to the same integers. byId answers null outside that range, and other methods go to
        // default implementations or identity behavior.
        Object ids = Proxy.newProxyInstance(idMap.getClassLoader(), new Class[]{idMap},
                (proxy, method, args) -> switch (method.getName()) {
                    case "getId", "getIdOrThrow" -> args[0];
                    case "byId", "byIdOrThrow" ->
                            (int) args[0] >= 0 && (int) args[0] < clientSize ? args[0] : null;
                    case "size" -> clientSize;
                    case "iterator" -> IntStream.range(0, clientSize).boxed().iterator();
                    default -> method.isDefault()
                            ? InvocationHandler.invokeDefault(proxy, method, args)
                            : objectMethod(proxy, method, args);
                });
        // The fixed seed makes every call test the same sections, so results can be compared
        // between runs.
        Random random = new Random(3);
        int good = 0, total = 0;
        // Ten distinct-value counts are tested with 20 rounds each, giving a total of 200.
        for (int distinct : new int[]{1, 2, 3, 4, 5, 8, 9, 17, 33, 64}) {
            for (int round = 0; round < 20; round++) {
                // The pool holds min(distinct, clientSize) different ids. The first pool.length
                // cells take each pool value once and the rest draw from the pool at random, so a
                // section holds exactly that many distinct values.
                int[] pool = random.ints(0, clientSize).distinct().limit(Math.min(distinct, clientSize)).toArray();
                int[] section = new int[64];
                for (int i = 0; i < 64; i++) {
                    section[i] = pool[i < pool.length ? i : random.nextInt(pool.length)];
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                BiomeSections.write(out, section, clientSize, lengthPrefix);
                total++;
                try {
                    ByteBuf raw = Unpooled.wrappedBuffer(out.toByteArray());
                    Object buf = newFriendlyByteBuf.newInstance(raw);
                    // The container starts filled with id 0 and is then overwritten by read, using
                    // whichever strategy form the constructor found.
                    Object container = createStrategy != null
                            ? newContainer.newInstance(0, createStrategy.invoke(null, ids))
                            : newContainer.newInstance(ids, 0, sectionBiomesStrategy);
                    containerRead.invoke(container, buf);
                    // A section counts as good only if the reader consumed every byte and all 64
                    // cells read back equal. Exceptions count as failures because good is not
                    // incremented.
                    boolean same = raw.readableBytes() == 0;
                    for (int i = 0; same && i < 64; i++) {
                        // Example: i 37 reads x 1, y 2, z 1, the inverse of the y·16 + z·4 + x
                        // index used to fill the section.
                        same = (int) containerGet.invoke(container, i & 3, i >> 4, i >> 2 & 3) == section[i];
                    }
                    if (same) {
                        good++;
                    }
                } catch (ReflectiveOperationException | RuntimeException ignored) {
                }
            }
        }
        return good + "/" + total;
    }

    @Override
    public void viscosity(@NotNull Player player, @Nullable Viscosity viscosity) {
        // Without the modifier constructor or key-based removal, viscosity does nothing at all,
        // not even removing old modifiers.
        if (newModifier == null || removeModifier == null) {
            return; // attribute modifiers are unavailable on this server
        }
        try {
            // Clears the previous modifier from all four attributes first, so a null viscosity
            // simply restores the players' normal values.
            for (Attribute attribute : new Attribute[]{speed, gravity, jump, swim}) {
                AttributeInstance instance = attribute == null ? null : player.getAttribute(attribute);
                if (instance != null) {
                    removeModifier.invoke(instance, MODIFIER);
                }
            }
            if (viscosity == null) {
                return;
            }
            // Factors are sent as amount − 1 with the scalar multiply operation, which scales the
            // value by 1 + amount. Example: speed 0.5 gives −0.5 and halves movement speed. A
            // factor of exactly 1 adds nothing.
            add(player, speed, viscosity.speed() - 1, multiplication, viscosity.speed() != 1);
            add(player, gravity, viscosity.gravity() - 1, multiplication, viscosity.gravity() != 1);
            add(player, jump, viscosity.jump() - 1, multiplication, viscosity.jump() != 1);
            // Swim is added directly rather than as a factor, and is skipped when it is 0.
            add(player, swim, viscosity.swim(), addition, viscosity.swim() != 0);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("could not change attributes", e);
        }
    }

    /**
     * Does nothing when the modifier is not needed, the attribute was not found, or the player
     * lacks it. The modifier is added as transient and applies to any equipment slot.
     */
    private void add(Player player, @Nullable Attribute attribute, double amount, Object operation, boolean needed)
            throws ReflectiveOperationException {
        if (!needed || attribute == null) {
            return;
        }
        AttributeInstance instance = player.getAttribute(attribute);
        if (instance != null && newModifier != null) {
            instance.addTransientModifier(newModifier.newInstance(MODIFIER, amount, operation, anySlot));
        }
    }

    @Nullable
    private static Attribute attribute(String name) {
        // Tries the plain name first and then the "generic."-prefixed form, returning null when
        // neither is registered.
        Attribute found = Registry.ATTRIBUTE.get(NamespacedKey.minecraft(name));
        return found != null ? found : Registry.ATTRIBUTE.get(NamespacedKey.minecraft("generic." + name));
    }

    // -- data ----------------------------------------------------------------------------

    private Object encode(Object ops, Object biome) throws ReflectiveOperationException {
        // getOrThrow makes an encoding failure surface as an exception from the invoked method
        // instead of an empty result.
        return getOrThrow.invoke(encodeStart.invoke(networkCodec, ops, biome));
    }

    /**
     * Returns the child compound under the key. A missing child comes back as a new empty compound
     * that is not yet attached to the parent, so callers must put it back.
     */
    private Object compound(Object parent, String key) throws ReflectiveOperationException {
        Object value = getCompound.invoke(parent, key);
        if (value instanceof java.util.Optional<?> optional) {
            value = optional.orElse(null);
        }
        return value != null ? value : newCompound.newInstance();
    }

    /** Sets the water color in the effects and, when present, in the attributes. */
    private void setWater(Object biome, int rgb) throws ReflectiveOperationException {
        // Effects always get water_color. The attributes entry is written only when it already
        // exists, so no attributes compound is created for biomes that have none.
        Object effects = compound(biome, "effects");
        tagPut.invoke(effects, "water_color", colorLike(tagGet.invoke(effects, "water_color"), rgb));
        tagPut.invoke(biome, "effects", effects);
        Object attributes = compound(biome, "attributes");
        if ((boolean) tagContains.invoke(attributes, WATER_COLOR)) {
            tagPut.invoke(attributes, WATER_COLOR, colorLike(tagGet.invoke(attributes, WATER_COLOR), rgb));
            tagPut.invoke(biome, "attributes", attributes);
        }
    }

    /**
     * Sets the water fog color in the effects, or in the attributes when the
     * effects have none.
     */
    private void setFog(Object biome, int rgb) throws ReflectiveOperationException {
        // The effects entry is preferred when present. Otherwise the fog goes into attributes,
        // which are created if missing.
        Object effects = compound(biome, "effects");
        if ((boolean) tagContains.invoke(effects, "water_fog_color")) {
            tagPut.invoke(effects, "water_fog_color", colorLike(tagGet.invoke(effects, "water_fog_color"), rgb));
            tagPut.invoke(biome, "effects", effects);
        } else {
            // Shaped like the sky color attribute.
            Object attributes = compound(biome, "attributes");
            // The sky color sample chooses the tag type. Without one, colorLike falls back to an
            // int tag.
            tagPut.invoke(attributes, WATER_FOG,
                    colorLike(tagGet.invoke(attributes, "minecraft:visual/sky_color"), rgb));
            tagPut.invoke(biome, "attributes", attributes);
        }
    }

    /** The sample's type decides: an int tag, or otherwise a hex string. */
    private Object colorLike(@Nullable Object sample, int rgb) throws ReflectiveOperationException {
        // Example: rgb 0x00FF00 against a string sample gives "#00ff00". The mask drops any bits
        // above 24, so −1 becomes "#ffffff".
        if (sample == null || intTag.isInstance(sample)) {
            return intTagOf.invoke(null, rgb);
        }
        return stringTagOf.invoke(null, String.format("#%06x", rgb & 0xFFFFFF));
    }

    // -- reflection helpers --------------------------------------------------------------

    private Object serverInstance() throws ReflectiveOperationException {
        // Looks up the static getServer on the class that declares registryAccess, fetching the
        // running server on each call.
        return registryAccess.getDeclaringClass().getMethod("getServer").invoke(null);
    }

    private Object location(String key) throws ReflectiveOperationException {
        return parseLocation.invoke(null, key);
    }

    /**
     * Unwraps a holder for install's Optional branch, and yields null on a reflective failure so
     * the caller reports an unknown biome.
     */
    private Object unholder(Object holder) {
        try {
            return holderValue.invoke(holder);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    private static long pack(int x, int y, int z) {
        // Packs x and z into 26 bits each and y into 12, with y in the lowest bits, z above it and
        // x at the top. Example: y −16 is stored as 4080.
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF);
    }

    private static Class<?> registry(ClassLoader loader) throws ClassNotFoundException {
        return Class.forName("net.minecraft.core.Registry", true, loader);
    }

    /** The first candidate the class has. */
    private static Method first(Class<?> type, String[] names, Class<?>... parameters) throws NoSuchMethodException {
        // Candidates are tried in order with the same parameter types, and the first name that
        // exists wins.
        for (String name : names) {
            try {
                return type.getMethod(name, parameters);
            } catch (NoSuchMethodException ignored) {
            }
        }
        throw new NoSuchMethodException(type.getName() + "." + String.join("|", names));
    }

    private static Class<?> classOf(ClassLoader loader, String... names) throws ClassNotFoundException {
        for (String name : names) {
            try {
                return Class.forName(name, true, loader);
            } catch (ClassNotFoundException ignored) {
            }
        }
        throw new ClassNotFoundException(String.join("|", names));
    }

    /**
     * Compares at most three dot-separated numbers, truncating each part at its first non-digit,
     * and treats missing or unparsable parts as 0. Example: "1.21.5-pre1" reads as 1, 21, 5.
     */
    static boolean older(String version, int major, int minor, int patch) {
        String[] parts = version.split("\\.");
        int[] numbers = new int[3];
        for (int i = 0; i < 3 && i < parts.length; i++) {
            try {
                numbers[i] = Integer.parseInt(parts[i].replaceAll("[^0-9].*", ""));
            } catch (NumberFormatException ignored) {
            }
        }
        if (numbers[0] != major) {
            return numbers[0] < major;
        }
        if (numbers[1] != minor) {
            return numbers[1] < minor;
        }
        return numbers[2] < patch;
    }

    /**
     * Gives proxies identity equality and hashing and a fixed name. Any other non-default method
     * throws.
     */
    private static Object objectMethod(Object proxy, Method method, Object[] args) {
        return switch (method.getName()) {
            case "hashCode" -> System.identityHashCode(proxy);
            case "equals" -> proxy == args[0];
            case "toString" -> "machineengine world fluids";
            default -> throw new UnsupportedOperationException(method.toString());
        };
    }

    // -- packet handler ------------------------------------------------------------------

    private static void addHandler(Channel channel, Handler handler) {
        // Sits before the server's "packet_handler" when present, so outbound packets pass through
        // it before that handler. Otherwise the Handler is appended at the end of the pipeline.
        if (channel.pipeline().get("packet_handler") != null) {
            channel.pipeline().addBefore("packet_handler", HANDLER, handler);
        } else {
            channel.pipeline().addLast(HANDLER, handler);
        }
    }

    // Rewrites the biome registry packet on its way out.
    @io.netty.channel.ChannelHandler.Sharable
    private static final class Handler extends ChannelOutboundHandlerAdapter {

        private final ReflectiveWorldFluids nms;
        private final List<Object> extra;
        private final Map<Object, Object> replaced;
        private final IntConsumer onBaseCount;

        Handler(ReflectiveWorldFluids nms, List<Object> extra, Map<Object, Object> replaced,
                IntConsumer onBaseCount) {
            this.nms = nms;
            this.extra = extra;
            this.replaced = replaced;
            this.onBaseCount = onBaseCount;
        }

        @Override
        public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
            // Only the registry data packet for the biome registry is rebuilt. Every other message
            // passes through unchanged.
            if (nms.registryDataPacket.isInstance(msg) && nms.packetRegistry.invoke(msg).equals(nms.biomeRegistryKey)) {
                try {
                    List<?> entries = (List<?>) nms.packetEntries.invoke(msg);
                    List<Object> all = new ArrayList<>(entries.size() + extra.size());
                    for (Object entry : entries) {
                        Object id = nms.packedId.invoke(entry);
                        Object replacement = replaced.get(id);
                        // Replacements are copied per packet, so no two packets share a tag
                        // instance with the stored map.
                        all.add(replacement == null ? entry
                                : nms.newPackedEntry.newInstance(id, java.util.Optional.of(nms.tagCopy.invoke(replacement))));
                    }
                    // Reports the count of the server's own entries before the key biomes are
                    // appended after them.
                    onBaseCount.accept(all.size());
                    for (Object entry : extra) {
                        all.add(entry);
                    }
                    msg = nms.newRegistryDataPacket.newInstance(nms.packetRegistry.invoke(msg), all);
                } catch (InvocationTargetException e) {
                    // Unwraps the invocation failure so the reported cause is the server's own
                    // exception.
                    throw new IllegalStateException("could not add the key biomes", e.getCause());
                }
            }
            super.write(ctx, msg, promise);
        }
    }
}
