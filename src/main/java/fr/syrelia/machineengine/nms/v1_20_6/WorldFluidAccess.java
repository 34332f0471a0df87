/*
 * Lets clients see extra "key" biomes and per-cell biome ids. install builds the NBT for copies of
 * a base biome (each with its own water and fog colors), plus, when a uniform water color is
 * given, re-encoded copies of every registered biome. It then registers a listener that adds an
 * outbound Handler to each newly initialized channel. The Handler rewrites the biome registry
 * packet and appends the key biomes after the server's entries. sendBiomes later sends chunk biome
 * data built with BiomeSections, and checkBiomeWriter round-trips sample sections through the
 * server's PalettedContainer reader. viscosity manages transient attribute modifiers on players.
 */
package fr.syrelia.machineengine.nms.v1_20_6;

import fr.syrelia.machineengine.api.platform.WorldFluidNms;
import fr.syrelia.machineengine.api.resource.fluid.Viscosity;
import fr.syrelia.machineengine.nms.BiomeSections;

import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;
import io.papermc.paper.network.ChannelInitializeListenerHolder;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.LongToIntFunction;
import java.util.stream.IntStream;

import net.kyori.adventure.key.Key;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.IdMap;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.RegistrySynchronization.PackedRegistryEntry;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.configuration.ClientboundRegistryDataPacket;
import net.minecraft.network.protocol.game.ClientboundChunksBiomesPacket;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.PalettedContainerRO;

import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.craftbukkit.CraftWorld;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlotGroup;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 1.20.6 implementation: key biomes are appended to the biome registry sent to clients,
 * and per-cell biome ids are sent as the biome data of each chunk.
 */
public final class WorldFluidAccess implements WorldFluidNms {
    /**
     * Identifies the channel initialize listener so that uninstall can remove the same
     * registration.
     */
    private static final Key LISTENER = Key.key("machineengine", "world_fluids");
    private static final String HANDLER = "machineengine_world_fluids";
    private static final String MODIFIER = "machineengine:fluid_viscosity";
    /**
     * A name-based UUID gives the same id on every start, so viscosity can find and remove
     * modifiers it added earlier.
     */
    private static final UUID MODIFIER_ID = UUID.nameUUIDFromBytes(MODIFIER.getBytes(StandardCharsets.UTF_8));
    private static final List<Attribute> ATTRIBUTES =
            List.of(Attribute.GENERIC_MOVEMENT_SPEED, Attribute.GENERIC_GRAVITY, Attribute.GENERIC_JUMP_STRENGTH);

    @Override
    public void install(@NotNull Key baseBiome, @NotNull List<KeyBiome> keyBiomes, @Nullable Integer uniformWater,
                        @NotNull IntConsumer onBaseCount, @NotNull Consumer<String> log) {
        RegistryAccess access = MinecraftServer.getServer().registryAccess();
        Registry<Biome> biomes = access.registryOrThrow(Registries.BIOME);
        RegistryOps<Tag> ops = RegistryOps.create(NbtOps.INSTANCE, (HolderLookup.Provider) access);
        Biome base = biomes.get(ResourceLocation.tryParse(baseBiome.asString()));
        if (base == null) {
            throw new IllegalArgumentException("unknown biome " + baseBiome.asString());
        }
        // Encoded with the network codec through registry-aware ops, producing the NBT form that
        // is sent to clients; this compound is the template that every key biome copies.
        CompoundTag encoded = (CompoundTag) Biome.NETWORK_CODEC.encodeStart(ops, base).getOrThrow();
        if (uniformWater != null) { // key biomes carry the uniform water as well
            setColor(encoded, "water_color", uniformWater);
        }
        List<PackedRegistryEntry> extra = new ArrayList<>();
        for (KeyBiome key : keyBiomes) {
            // Each key biome works on its own copy, so one key's colors never leak into another's.
            CompoundTag copy = encoded.copy();
            setColor(copy, "water_color", key.waterColor());
            setColor(copy, "water_fog_color", key.fogColor());
            // Key biomes are sent with full data, because the client has no local definition for
            // them.
            extra.add(new PackedRegistryEntry(ResourceLocation.tryParse(key.id().asString()), Optional.of(copy)));
        }
        Map<ResourceLocation, CompoundTag> replaced = new HashMap<>();
        // Keyed by biome location, which is how the Handler matches registry entries.
        if (uniformWater != null) { // every registered biome is sent with the uniform water color
            for (Map.Entry<ResourceKey<Biome>, Biome> entry : biomes.entrySet()) {
                CompoundTag biome = (CompoundTag) Biome.NETWORK_CODEC.encodeStart(ops, entry.getValue()).getOrThrow();
                setColor(biome, "water_color", uniformWater);
                replaced.put(entry.getKey().location(), biome);
            }
        }
        // Every channel gets its own Handler, but all of them share the same extra list and
        // replaced map built above.
        ChannelInitializeListenerHolder.addListener(LISTENER,
                channel -> addHandler(channel, new Handler(extra, replaced, onBaseCount)));
        // For example, 3 key biomes with 64 registered biomes logs "3 key biomes, 64 biomes with
        // uniform water".
        log.accept(extra.size() + " key biomes" + (uniformWater == null ? "" : ", "
                + replaced.size() + " biomes with uniform water"));
    }

    @Override
    public void uninstall() {
        // The check lets uninstall run even when install never registered the listener.
        if (ChannelInitializeListenerHolder.hasListener(LISTENER)) {
            ChannelInitializeListenerHolder.removeListener(LISTENER);
        }
    }

    @Override
    public boolean sendBiomes(@NotNull Collection<? extends Player> viewers, @NotNull World world, int chunkX,
                              int chunkZ, @NotNull LongToIntFunction cellIds, int clientSize) {
        ServerLevel level = ((CraftWorld) world).getHandle();
        // Only an already loaded chunk is used; returning false tells the caller that nothing was
        // sent.
        LevelChunk chunk = level.getChunkSource().getChunkNow(chunkX, chunkZ);
        if (chunk == null) {
            return false;
        }
        Registry<Biome> registry = level.registryAccess().registryOrThrow(Registries.BIOME);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        LevelChunkSection[] sections = chunk.getSections();
        // The section y of sections[0]; for a world whose bottom is y -64 this is -4.
        int minSection = level.getMinSection();
        // Reused for every section; each pass writes all 64 slots, so no stale values remain.
        int[] ids = new int[64];
        for (int s = 0; s < sections.length; s++) {
            PalettedContainerRO<Holder<Biome>> biomes = sections[s].getBiomes();
            int sectionY = minSection + s;
            for (int y = 0; y < 4; y++) {
                for (int z = 0; z < 4; z++) {
                    for (int x = 0; x < 4; x++) { // negative ids fall back to the chunk's own biome
                        // The position passed to cellIds is in 4-block cell units, not block
                        // units: chunkX 2 with x 3 gives 11, and sectionY 4 with y 1 gives 17.
                        int id = cellIds.applyAsInt(BlockPos.asLong(
                                chunkX * 4 + x, sectionY * 4 + y, chunkZ * 4 + z));
                        // The index is y-major, y*16 + z*4 + x; for example x=1, z=2, y=3 gives
                        // 57.
                        ids[(y << 4) | (z << 2) | x] = id >= 0
                                ? id : registry.getId(biomes.get(x, y, z).value());
                    }
                }
            }
            // Sections are appended bottom to top into one buffer, which becomes the chunk's biome
            // data.
            BiomeSections.write(out, ids, clientSize, true); // data array carries its length
        }
        // One packet instance holding this single chunk is built once and sent to every viewer.
        ClientboundChunksBiomesPacket packet = new ClientboundChunksBiomesPacket(List.of(
                new ClientboundChunksBiomesPacket.ChunkBiomeData(new ChunkPos(chunkX, chunkZ), out.toByteArray())));
        for (Player viewer : viewers) {
            ((CraftPlayer) viewer).getHandle().connection.send(packet);
        }
        return true;
    }

    @Override
    public @NotNull String checkBiomeWriter(int clientSize) {
        // An identity map over 0..clientSize-1, so decoded values are the raw ids written.
        IdMap<Integer> ids = new IdMap<>() { // represents the client palette exactly
            @Override
            public int getId(Integer value) {
                return value;
            }

            @Override
            public Integer byId(int id) {
                return id >= 0 && id < clientSize ? id : null;
            }

            @Override
            public int size() {
                return clientSize;
            }

            @Override
            public @NotNull Iterator<Integer> iterator() {
                return IntStream.range(0, clientSize).boxed().iterator();
            }
        };
        // A fixed seed makes the score the same from run to run.
        Random random = new Random(3);
        int good = 0;
        int total = 0;
        // The counts cover the single-value case, linear palettes of 1 to 3 bits (2 to 8 ids), and
        // direct ids (9 or more, since ceilLog2(9) is 4). Ten counts times 20 rounds gives 200
        // sections in total.
        for (int distinct : new int[]{1, 2, 3, 4, 5, 8, 9, 17, 33, 64}) {
            for (int round = 0; round < 20; round++) {
                // The pool is capped at clientSize, so a small client registry cannot ask for more
                // distinct ids than exist.
                int[] pool = random.ints(0, clientSize).distinct().limit(Math.min(distinct, clientSize)).toArray();
                int[] section = new int[64];
                for (int i = 0; i < 64; i++) {
                    // The first pool.length cells take each pool value once, so a section holds
                    // exactly that many distinct ids; the remaining cells are random picks from
                    // the pool.
                    section[i] = pool[i < pool.length ? i : random.nextInt(pool.length)];
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                BiomeSections.write(out, section, clientSize, true);
                FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.wrappedBuffer(out.toByteArray()));
                total++;
                try {
                    PalettedContainer<Integer> container =
                            new PalettedContainer<>(ids, 0, PalettedContainer.Strategy.SECTION_BIOMES);
                    container.read(buf);
                    // Any leftover bytes count as a failure, which catches a writer that emits
                    // more than the reader consumes.
                    boolean same = buf.readableBytes() == 0;
                    for (int i = 0; i < 64 && same; i++) {
                        // The index is decoded the same way it is built in sendBiomes: x = i&3, z
                        // = (i>>2)&3, y = i>>4.
                        same = container.get(i & 3, i >> 4, (i >> 2) & 3) == section[i];
                    }
                    if (same) {
                        good++;
                    }
                } catch (RuntimeException ignored) {
                    // the section could not be decoded
                }
            }
        }
        // Reported as "good/total", for example "200/200" when every section decodes identically.
        return good + "/" + total;
    }

    /** Replaces the viscosity modifiers on the player's movement attributes. */
    @Override
    public void viscosity(@NotNull Player player, @Nullable Viscosity viscosity) {
        // Earlier modifiers are cleared first, so repeated calls replace the effect instead of
        // stacking it.
        for (Attribute attribute : ATTRIBUTES) {
            AttributeInstance instance = player.getAttribute(attribute);
            if (instance == null) {
                continue;
            }
            // Iterates over a copy so that removing modifiers does not change the collection being
            // looped over.
            for (AttributeModifier modifier : List.copyOf(instance.getModifiers())) {
                if (modifier.getUniqueId().equals(MODIFIER_ID)) {
                    instance.removeModifier(modifier);
                }
            }
        }
        // A null viscosity only clears the effect.
        if (viscosity == null) {
            return;
        }
        multiply(player, Attribute.GENERIC_MOVEMENT_SPEED, viscosity.speed());
        multiply(player, Attribute.GENERIC_GRAVITY, viscosity.gravity());
        multiply(player, Attribute.GENERIC_JUMP_STRENGTH, viscosity.jump());
    }

    private static void multiply(Player player, Attribute attribute, double factor) {
        // A factor of 1 would change nothing, so no modifier is added.
        if (factor == 1.0D) {
            return;
        }
        AttributeInstance instance = player.getAttribute(attribute);
        if (instance != null) {
            // MULTIPLY_SCALAR_1 scales the value by 1 + amount, so an amount of factor - 1 yields
            // the factor itself; for example 0.5 becomes -0.5 and halves the attribute.
            instance.addTransientModifier(new AttributeModifier(MODIFIER_ID, MODIFIER, factor - 1.0D,
                    AttributeModifier.Operation.MULTIPLY_SCALAR_1, EquipmentSlotGroup.ANY));
        }
    }

    /** Writes the color in the form of the existing value: an integer or a "#rrggbb" string. */
    private static void setColor(CompoundTag biome, String field, int rgb) {
        // getCompound hands back a new empty compound when "effects" is absent, which is why the
        // result is put back below.
        CompoundTag effects = biome.getCompound("effects");
        effects.put(field, colorLike(effects.get(field), rgb));
        biome.put("effects", effects);
    }

    private static Tag colorLike(@Nullable Tag sample, int rgb) {
        // For example, rgb 0x3F76E4 becomes "#3f76e4"; bits above the low 24 are masked off.
        return sample instanceof StringTag
                ? StringTag.valueOf(String.format("#%06x", rgb & 0xFFFFFF)) : IntTag.valueOf(rgb);
    }

    private static void addHandler(Channel channel, Handler handler) {
        // Placing the handler ahead of "packet_handler" means outbound packet objects reach it
        // before they are encoded; without that handler it is simply appended to the pipeline.
        if (channel.pipeline().get("packet_handler") != null) {
            channel.pipeline().addBefore("packet_handler", HANDLER, handler);
        } else {
            channel.pipeline().addLast(HANDLER, handler);
        }
    }

    /** Rewrites the biome registry packet: swaps in replaced biomes and appends the key biomes. */
    private static final class Handler extends ChannelOutboundHandlerAdapter {
        private final List<PackedRegistryEntry> extra;
        private final Map<ResourceLocation, CompoundTag> replaced;
        private final IntConsumer onBaseCount;

        Handler(List<PackedRegistryEntry> extra, Map<ResourceLocation, CompoundTag> replaced,
                IntConsumer onBaseCount) {
            this.extra = extra;
            this.replaced = replaced;
            this.onBaseCount = onBaseCount;
        }

        @Override
        public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
            // Only the biome registry packet is rewritten.
            if (msg instanceof ClientboundRegistryDataPacket packet
                    && packet.registry().equals(Registries.BIOME)) {
                List<PackedRegistryEntry> all = new ArrayList<>(packet.entries().size() + extra.size());
                for (PackedRegistryEntry entry : packet.entries()) {
                    // Entries are matched by id against the uniform-water replacements.
                    CompoundTag replacement = replaced.get(entry.id());
                    // The shared tag is copied on each send, because the same map serves every
                    // channel.
                    all.add(replacement == null ? entry : new PackedRegistryEntry(entry.id(),
                            Optional.of(replacement.copy())));
                }
                // The count is taken after replacement and before appending, so it is the number
                // of server biome entries; with 64 entries the first key biome follows at index
                // 64.
                onBaseCount.accept(all.size());
                all.addAll(extra);
                msg = new ClientboundRegistryDataPacket(packet.registry(), all);
            }
            // All other messages pass through unchanged.
            super.write(ctx, msg, promise);
        }
    }
}
