/*
 * Installs a Netty outbound handler on each newly initialized player channel that rewrites the
 * biome registry data packet. When a uniform water colour is given, the server's biomes are
 * swapped for re-encoded versions that carry that colour. Extra key biomes, which are copies of a
 * base biome with their own water and fog colours, are appended after the server's entries.
 * install builds every NBT tag up front, so the handler only copies tags, and onBaseCount receives
 * the index where the appended entries begin. sendBiomes, checkBiomeWriter and viscosity work
 * independently of the handshake state.
 */
package fr.syrelia.machineengine.nms.v26_3;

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
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.LongToIntFunction;
import java.util.stream.IntStream;

import net.kyori.adventure.key.Key;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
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
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.PalettedContainerRO;
import net.minecraft.world.level.chunk.Strategy;

import org.bukkit.NamespacedKey;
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
 * World-fluids platform access: the biome registry handshake (key biomes and uniform water
 * colour), the biome section packets, and the viscosity attributes.
 */
@SuppressWarnings({"unused", "UnstableApiUsage"})
public final class WorldFluidAccess implements WorldFluidNms {

	/**
	 * Key of the channel initialize listener that installs the handshake handler.
	 */
	private static final Key LISTENER = Key.key("machineengine", "world_fluids");

	// Name of the handler in the channel pipeline.
	private static final String HANDLER = "machineengine_world_fluids";

	// Keys for biomes that encode water colours in their attributes compound rather than in
	// effects.
	private static final String WATER_FOG = "minecraft:visual/water_fog_color";

	private static final String WATER_COLOR = "minecraft:visual/water_color";

	// Every modifier uses this one key, so viscosity can remove whatever an earlier call added,
	// whatever its amount.
	private static final NamespacedKey MODIFIER =
			new NamespacedKey("machineengine", "fluid_viscosity");

	// Attributes cleared on each viscosity call; it must include every attribute that multiply or
	// add is called with.
	private static final List<Attribute> ATTRIBUTES = List.of(
			Attribute.MOVEMENT_SPEED,
			Attribute.GRAVITY,
			Attribute.JUMP_STRENGTH,
			Attribute.WATER_MOVEMENT_EFFICIENCY
	);

	@Override
	public void install(final @NotNull Key baseBiome, final @NotNull List<KeyBiome> keyBiomes,
			final @Nullable Integer uniformWater, final @NotNull IntConsumer onBaseCount,
			final @NotNull Consumer<String> log) {
		final RegistryAccess access = MinecraftServer.getServer().registryAccess();
		final Registry<Biome> biomes = access.lookupOrThrow(Registries.BIOME);
		final RegistryOps<Tag> ops = access.createSerializationContext(NbtOps.INSTANCE);

		final Biome base = biomes.getValue(Identifier.parse(baseBiome.asString()));
		if (base == null) {
			throw new IllegalArgumentException("unknown biome " + baseBiome.asString());
		}
		// Encoded once with the uniform water already applied; each key biome copies this tag and
		// then overwrites water with its own colour, so the uniform colour never reaches a key
		// biome.
		final CompoundTag encoded = (CompoundTag) Biome.NETWORK_CODEC.encodeStart(ops, base).getOrThrow();
		if (uniformWater != null) {
			setWater(encoded, uniformWater);
		}

		final List<PackedRegistryEntry> extra = new ArrayList<>();
		for (final KeyBiome key : keyBiomes) {
			// Each key biome needs its own tag, because setWater and setFog change the tag in
			// place.
			final CompoundTag copy = encoded.copy();
			setWater(copy, key.waterColor());
			setFog(copy, key.fogColor());
			extra.add(new PackedRegistryEntry(
					Identifier.parse(key.id().asString()), Optional.of(copy)));
		}

		final Map<Identifier, CompoundTag> replaced = new HashMap<>();
		if (uniformWater != null) {
			// Re-encodes the whole registry, so the map covers every server biome; when
			// uniformWater is null it stays empty and the handler passes entries through
			// unchanged.
			for (final Map.Entry<ResourceKey<Biome>, Biome> entry : biomes.entrySet()) {
				final CompoundTag biome =
						(CompoundTag) Biome.NETWORK_CODEC.encodeStart(ops, entry.getValue()).getOrThrow();
				setWater(biome, uniformWater);
				replaced.put(entry.getKey().identifier(), biome);
			}
		}

		// The handler is attached from the channel initialize listener, so it is in place before
		// the configuration phase sends the registry data.
		ChannelInitializeListenerHolder.addListener(LISTENER,
				channel -> addHandler(channel, new Handler(extra, replaced, onBaseCount)));
		log.accept(extra.size() + " key biomes"
				+ (uniformWater == null ? "" : ", " + replaced.size() + " biomes with uniform water"));
	}

	@Override
	public void uninstall() {
		// Only the listener is removed; handlers already in existing pipelines stay in place.
		if (ChannelInitializeListenerHolder.hasListener(LISTENER)) {
			ChannelInitializeListenerHolder.removeListener(LISTENER);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public boolean sendBiomes(final @NotNull Collection<? extends Player> viewers, final @NotNull World world,
			final int chunkX, final int chunkZ, final @NotNull LongToIntFunction cellIds, final int clientSize) {
		final ServerLevel level = ((CraftWorld) world).getHandle();
		// getChunkNow does not load the chunk; false tells the caller that nothing was sent.
		final LevelChunk chunk = level.getChunkSource().getChunkNow(chunkX, chunkZ);
		if (chunk == null) {
			return false;
		}
		final Registry<Biome> registry = level.registryAccess().lookupOrThrow(Registries.BIOME);
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final LevelChunkSection[] sections = chunk.getSections();
		final int minSection = level.getMinSectionY();
		// One biome section holds 4x4x4 cells, stored at y<<4 | z<<2 | x; for example x=1, z=2,
		// y=3 gives 48+8+1 = 57.
		final int[] ids = new int[64];
		for (int s = 0; s < sections.length; s++) {
			final PalettedContainerRO<Holder<Biome>> biomes = sections[s].getBiomes();
			final int sectionY = minSection + s;
			for (int y = 0; y < 4; y++) {
				for (int z = 0; z < 4; z++) {
					for (int x = 0; x < 4; x++) {
						// Coordinates are in biome cells (four blocks per cell), packed with
						// BlockPos.asLong only as a key. A negative id means "no override" and
						// falls back to the chunk's own biome id.
						final int id =
								cellIds.applyAsInt(BlockPos.asLong(chunkX * 4 + x, sectionY * 4 + y, chunkZ * 4 + z));
						ids[y << 4 | z << 2 | x] = id >= 0
								? id
								: registry.getId(biomes.get(x, y, z).value());
					}
				}
			}
			// Sections are appended bottom to top into one buffer, in the order the chunk biomes
			// packet lists them.
			BiomeSections.write(out, ids, clientSize, false);
		}
		final ClientboundChunksBiomesPacket packet = new ClientboundChunksBiomesPacket(List.of(
				new ClientboundChunksBiomesPacket.ChunkBiomeData(new ChunkPos(chunkX, chunkZ), out.toByteArray())));
		// The same packet object is sent to every viewer.
		for (final Player viewer : viewers) {
			((CraftPlayer) viewer).getHandle().connection.send(packet);
		}
		return true;
	}

	@Override
	@NotNull
	public String checkBiomeWriter(final int clientSize) {
		// Identity IdMap: palette values equal raw ids, so decoded cells compare directly with the
		// written ints, and size clientSize sets the bit width the way the client's biome registry
		// would.
		final IdMap<Integer> ids = new IdMap<>() {
			@Override
			public int getId(final Integer value) {
				return value;
			}

			@Override
			public Integer byId(final int id) {
				return id >= 0 && id < clientSize ? id : null;
			}

			@Override
			public int size() {
				return clientSize;
			}

			@NotNull
			@Override
			public Iterator<Integer> iterator() {
				return IntStream.range(0, clientSize).boxed().iterator();
			}
		};
		final Strategy<Integer> strategy = Strategy.createForBiomes(ids);
		// Fixed seed, so the tally is the same on every run.
		final Random random = new Random(3);
		int good = 0;
		int total = 0;
		// Counts sit on either side of the power-of-two palette boundaries, such as 4/5, 8/9 and
		// 16/17; with 10 counts and 20 rounds the total is always 200.
		for (final int distinct : new int[] {1, 2, 3, 4, 5, 8, 9, 17, 33, 64}) {
			for (int round = 0; round < 20; round++) {
				final int[] section = randomSection(random, clientSize, distinct);
				final ByteArrayOutputStream out = new ByteArrayOutputStream();
				BiomeSections.write(out, section, clientSize, false);
				final FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.wrappedBuffer(out.toByteArray()));
				total++;
				try {
					final PalettedContainer<Integer> container = new PalettedContainer<>(0, strategy);
					container.read(buf);
					// Leftover bytes mean the writer emitted more than the reader consumed, which
					// counts as a mismatch.
					boolean same = buf.readableBytes() == 0;
					for (int i = 0; same && i < 64; i++) {
						// Decodes the write index: i&3 is x, (i>>2)&3 is z and i>>4 is y.
						same = container.get(i & 3, i >> 4, (i >> 2) & 3) == section[i];
					}
					if (same) {
						good++;
					}
				} catch (final RuntimeException ignored) {
					// a failed round-trip scores as a failure; we just want the tally
				}
			}
		}
		return good + "/" + total;
	}

	@Override
	public void viscosity(final @NotNull Player player, final @Nullable Viscosity viscosity) {
		// Removing first makes each call replace the earlier modifiers instead of stacking them; a
		// null viscosity only clears them.
		for (final Attribute attribute : ATTRIBUTES) {
			final AttributeInstance instance = player.getAttribute(attribute);
			if (instance != null) {
				instance.removeModifier(MODIFIER);
			}
		}
		if (viscosity == null) {
			return;
		}
		multiply(player, Attribute.MOVEMENT_SPEED, viscosity.speed());
		multiply(player, Attribute.GRAVITY, viscosity.gravity());
		multiply(player, Attribute.JUMP_STRENGTH, viscosity.jump());
		// Swimming efficiency is additive, not a factor, so zero means no change.
		if (viscosity.swim() != 0) {
			add(player, Attribute.WATER_MOVEMENT_EFFICIENCY, viscosity.swim(), AttributeModifier.Operation.ADD_NUMBER);
		}
	}

	// Math.min keeps the distinct stream from running forever when distinct exceeds clientSize;
	// for example clientSize 3 and distinct 5 gives a pool of 3. The first pool.length cells take
	// each pool id once, so every id appears, and the remaining cells pick at random from the
	// pool.
	static int[] randomSection(final Random random, final int clientSize, final int distinct) {
		final int[] pool = random.ints(0, clientSize).distinct()
				.limit(Math.min(distinct, clientSize)).toArray();
		final int[] section = new int[64];
		for (int i = 0; i < 64; i++) {
			section[i] = pool[i < pool.length ? i : random.nextInt(pool.length)];
		}
		return section;
	}

	// A factor becomes a MULTIPLY_SCALAR_1 amount of factor − 1; for example 0.5 gives −0.5, so
	// the value is scaled by 1 + (−0.5). A factor of 1.0 adds nothing.
	private static void multiply(final Player player, final Attribute attribute, final double factor) {
		if (factor != 1.0) {
			add(player, attribute, factor - 1.0, AttributeModifier.Operation.MULTIPLY_SCALAR_1);
		}
	}

	private static void add(final Player player, final Attribute attribute, final double amount,
			final AttributeModifier.Operation operation) {
		final AttributeInstance instance = player.getAttribute(attribute);
		if (instance != null) {
			// Transient, so the modifier is not saved with the player.
			instance.addTransientModifier(new AttributeModifier(MODIFIER, amount, operation, EquipmentSlotGroup.ANY));
		}
	}

	private static void setWater(final CompoundTag biome, final int rgb) {
		// Effects always receive water_color, even when it was absent; the attributes entry is
		// rewritten only if the biome already has one.
		final CompoundTag effects = biome.getCompoundOrEmpty("effects");
		effects.put("water_color", colorLike(effects.get("water_color"), rgb));
		biome.put("effects", effects);
		final CompoundTag attributes = biome.getCompoundOrEmpty("attributes");
		if (attributes.contains(WATER_COLOR)) {
			attributes.put(WATER_COLOR, colorLike(attributes.get(WATER_COLOR), rgb));
			biome.put("attributes", attributes);
		}
	}

	private static void setFog(final CompoundTag biome, final int rgb) {
		final CompoundTag effects = biome.getCompoundOrEmpty("effects");
		// Fog goes into effects when that entry exists; otherwise it is written as an attribute,
		// using sky_color as the encoding sample.
		if (effects.contains("water_fog_color")) {
			effects.put("water_fog_color", colorLike(effects.get("water_fog_color"), rgb));
			biome.put("effects", effects);
			return;
		}
		final CompoundTag attributes = biome.getCompoundOrEmpty("attributes");
		attributes.put(WATER_FOG, colorLike(attributes.get("minecraft:visual/sky_color"), rgb));
		biome.put("attributes", attributes);
	}

	/**
	 * Encodes the colour the same way as the sample tag: an int tag, otherwise a hex string.
	 */
	private static Tag colorLike(final @Nullable Tag sample, final int rgb) {
		if (sample instanceof IntTag) {
			return IntTag.valueOf(rgb);
		}
		// Lowercase six-digit hex; the mask drops any bits above RGB, so 0x3F76E4 becomes
		// "#3f76e4".
		return StringTag.valueOf("#%06x".formatted(rgb & 0xFFFFFF));
	}

	private static void addHandler(final Channel channel, final Handler handler) {
		// Placed before the game's packet handler, so packets written from that handler pass
		// through this one on their way out while they are still packet objects; without that
		// handler it goes at the end.
		if (channel.pipeline().get("packet_handler") != null) {
			channel.pipeline().addBefore("packet_handler", HANDLER, handler);
		} else {
			channel.pipeline().addLast(HANDLER, handler);
		}
	}

	/**
	 * Appends our biomes to the biome registry data, and replaces the biomes that were
	 * re-encoded with a uniform water colour.
	 */
	private static final class Handler extends ChannelOutboundHandlerAdapter {

		private final List<PackedRegistryEntry> extra;

		private final Map<Identifier, CompoundTag> replaced;

		private final IntConsumer onBaseCount;

		Handler(final List<PackedRegistryEntry> extra, final Map<Identifier, CompoundTag> replaced,
				final IntConsumer onBaseCount) {
			this.extra = extra;
			this.replaced = replaced;
			this.onBaseCount = onBaseCount;
		}

		@Override
		public void write(final ChannelHandlerContext ctx, Object msg, final ChannelPromise promise)
				throws Exception {
			// Only the biome registry packet changes; every other message passes through as is.
			if (msg instanceof final ClientboundRegistryDataPacket packet
					&& packet.registry().equals(Registries.BIOME)) {
				final List<PackedRegistryEntry> all = new ArrayList<>(packet.entries().size() + this.extra.size());
				for (final PackedRegistryEntry entry : packet.entries()) {
					final CompoundTag replacement = this.replaced.get(entry.id());
					// The replacement is copied per packet because the map's tags are shared by
					// every connection's handler.
					all.add(replacement == null ? entry
							: new PackedRegistryEntry(entry.id(), Optional.of(replacement.copy())));
				}
				// Counted before the extras are appended, so this is the index of the first key
				// biome in the packet.
				this.onBaseCount.accept(all.size());
				all.addAll(this.extra);
				msg = new ClientboundRegistryDataPacket(packet.registry(), all);
			}
			super.write(ctx, msg, promise);
		}
	}
}
