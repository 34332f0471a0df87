package fr.syrelia.machineengine.craftengine;

import fr.syrelia.machineengine.api.data.DataMap;
import fr.syrelia.machineengine.api.data.DataValue;
import fr.syrelia.machineengine.api.network.TransportSideMode;
import fr.syrelia.machineengine.api.network.TransportType;
import fr.syrelia.machineengine.api.registry.Registries;
import fr.syrelia.machineengine.api.registry.RegistryAccess;
import fr.syrelia.machineengine.api.resource.ResourceType;
import fr.syrelia.machineengine.api.resource.ResourceVariant;
import fr.syrelia.machineengine.api.world.Direction;
import fr.syrelia.machineengine.api.world.WorldPosition;
import fr.syrelia.machineengine.core.network.CoreNetworks;

import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.kyori.adventure.key.Key;
import net.momirealms.craftengine.bukkit.api.BukkitAdaptor;
import net.momirealms.craftengine.bukkit.block.behavior.BukkitBlockBehavior;
import net.momirealms.craftengine.bukkit.util.LocationUtils;
import net.momirealms.craftengine.core.block.BlockDefinition;
import net.momirealms.craftengine.core.block.ImmutableBlockState;
import net.momirealms.craftengine.core.block.behavior.BlockBehaviorFactory;
import net.momirealms.craftengine.core.block.behavior.EntityBlock;
import net.momirealms.craftengine.core.block.entity.BlockEntity;
import net.momirealms.craftengine.core.block.entity.BlockEntityController;
import net.momirealms.craftengine.core.block.entity.render.element.BlockEntityElement;
import net.momirealms.craftengine.core.entity.player.Player;
import net.momirealms.craftengine.core.plugin.config.ConfigSection;
import net.momirealms.craftengine.core.world.BlockPos;
import net.momirealms.craftengine.core.world.CEWorld;
import net.momirealms.craftengine.core.world.chunk.CEChunk;
import net.momirealms.craftengine.libraries.nbt.CompoundTag;
import net.momirealms.craftengine.proxy.minecraft.world.level.LevelProxy;

import org.bukkit.World;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Marks a CraftEngine block as a transport and, with {@code connection_items}, draws connection arms towards
 * the machines it is connected to. The arms are recomputed when a neighbouring block changes.
 */
public final class TransportBlockBehavior extends BukkitBlockBehavior implements EntityBlock {
    /**
     * The transport key is required and non-empty, connection_items is optional, and the rate
     * comes from rate(), where 0 means none was set.
     */
    public static final BlockBehaviorFactory<TransportBlockBehavior> FACTORY = (block, section) ->
            new TransportBlockBehavior(block,
                    Key.key(section.getNonEmptyString("transport")),
                    section.getString("connection_items", (String) null),
                    rate(block, section));

    private final Key transport;
    @Nullable private final String connectionItems;
    /** The configured rate, or 0 to keep the transport's own. */
    private final long rate;
    /** The resolved {@code [own, with-rate]} pair, memoised so a hot block never re-derives or allocates per call. */
    @Nullable private volatile TransportType[] resolved;
    /** The id of this behaviour's controller, captured at {@code initControllerId}, for the neighbor update handler. */
    private int controllerId;

    private TransportBlockBehavior(BlockDefinition block, Key transport,
                                   @Nullable String connectionItems, long rate) {
        super(block);
        this.transport = transport;
        this.connectionItems = connectionItems;
        this.rate = rate;
    }

    /**
     * An absent key gives 0, so the transport keeps its own rate. A value below 1 warns and also
     * falls back to 0. For example, rate: 20 gives 20, while rate: 0 or rate: -5 warns and gives
     * 0.
     */
    private static long rate(BlockDefinition block, ConfigSection section) {
        if (!section.keySet().contains("rate")) return 0L;
        long rate = section.getLong("rate", 0L);
        if (rate >= 1) return rate;
        BlockConfigOptions.warn(block.id() + ": rate must be a whole number from 1 but is " + rate
                + "; using the transport's own");
        return 0L;
    }

    @Override
    public void neighborChanged(Object thisBlock, Object[] args) {
        // Without connection items there are no arms to redraw.
        if (connectionItems == null) return;
        // The level arrives in args[1] and the position in args[2]. An unmapped world or a block
        // entity that is not loaded ends the update quietly.
        World world = LevelProxy.INSTANCE.getWorld(args[1]);
        if (world == null) return;
        CEWorld storage = BukkitAdaptor.adapt(world).storageWorld();
        BlockPos pos = LocationUtils.fromBlockPos(args[2]);
        BlockEntity blockEntity = storage.getBlockEntityAtIfLoaded(pos);
        if (blockEntity == null) return;
        // Finds this behaviour's own controller through the id captured in initControllerId. The
        // refresh is only queued here, not run.
        blockEntity.controller.let(Controller.class, controllerId, (Consumer<Controller>) Controller::scheduleRefresh);
    }

    @NotNull
    public Key transportKey() {
        return transport;
    }

    @Nullable
    public TransportType resolve(@NotNull RegistryAccess registries) {
        TransportType type = registries.registry(Registries.TRANSPORT_TYPE).get(transport).orElse(null);
        // A type missing from the registry yields null. With rate 0 the registry's type is
        // returned as is, and the cache is never touched.
        if (type == null || rate == 0L) return type;
        // Cache the type's own in [0] and the derived rate in [1], keyed to the type they were derived from: a
        // swapped type misses the identity check and re-derives, while a hot block returns the same array.
        TransportType[] resolved = this.resolved;
        // The pair is built whole before the single volatile write, so no reader sees half of it.
        // Two racing callers may both derive a pair, which costs one extra allocation.
        if (resolved == null || resolved[0] != type) this.resolved = resolved = new TransportType[]{type, type.withRate(rate)};
        return resolved[1];
    }

    @Override
    public BlockEntityController createBlockEntityController(BlockEntity blockEntity) {
        return new Controller(blockEntity, this);
    }

    @Override
    public void initControllerId(int id) {
        this.controllerId = id;
    }

    /** Owns the arms element and the lifecycle that keeps the transport network in step with the block. */
    static final class Controller extends BlockEntityController {
        /** The entity-data key the mode overrides are held under, namespaced so they cannot clash with a pack's. */
        private static final String SIDES_KEY = "machineengine:sides";

        private final TransportBlockBehavior behavior;
        @Nullable private final CableArmsElement arms;
        /** Where the transport stands once loaded, or null. */
        @Nullable private WorldPosition position;
        /** The side-mode overrides, read from the entity data on load and persisted again on unload. */
        private Map<Direction, TransportSideMode> modes = Map.of();

        private Controller(BlockEntity blockEntity, TransportBlockBehavior behavior) {
            super(blockEntity);
            this.behavior = behavior;
            // Arms exist only when connection_items is set, and every use of arms below checks for
            // null.
            this.arms = behavior.connectionItems == null ? null
                    : new CableArmsElement(behavior.connectionItems, blockEntity.pos());
        }

        @Override
        public boolean hasElement() {
            return arms != null;
        }

        @Override
        public void gatherElements(Consumer<BlockEntityElement> consumer) {
            if (arms != null) consumer.accept(arms);
        }

        /** Queues a recompute of the arms against the current connection set on the host. */
        void scheduleRefresh() {
            CraftEngineMachineHost host = CraftEngineMachineHost.current();
            // No host, no loaded position or no arms means there is nothing to draw. The recompute
            // is posted to the host rather than run inline.
            if (host == null || position == null || arms == null) return;
            host.post(position, this::refresh);
        }

        private void refresh() {
            CraftEngineMachineHost host = CraftEngineMachineHost.current();
            if (host == null || position == null || arms == null) return;
            // Tell the network the neighbouring positions changed so the connection scan sees current machines.
            List<ResourceVariant> probes = host.engine().registries().registry(Registries.RESOURCE_TYPE).values().stream()
                    .map(ResourceType::variant).toList();
            CoreNetworks networks = host.engine().machines().networks();
            for (Direction direction : Direction.values()) {
                networks.machineChanged(position.relative(direction));
            }

            // Only sides that are connected and face a machine rather than another transport get a
            // pull or push suffix. Plain connections have no entry in kinds.
            Set<Direction> connected = networks.connections(position, host, probes);
            EnumMap<Direction, String> kinds = new EnumMap<>(Direction.class);
            for (var mode : networks.sideModes(position).entrySet()) {
                if (connected.contains(mode.getKey())
                        && networks.transportAt(position.relative(mode.getKey())) == null) {
                    if (mode.getValue() == TransportSideMode.PULL) kinds.put(mode.getKey(), "_pull");
                    if (mode.getValue() == TransportSideMode.PUSH) kinds.put(mode.getKey(), "_push");
                }
            }
            // Nothing changed, so no packet is sent.
            if (connected.equals(arms.connected()) && kinds.equals(arms.kinds())) return;
            arms.setConnected(connected);
            arms.setKinds(kinds);

            CEWorld world = blockEntity.world();
            if (world == null) return;
            // The shift by 4 turns block coordinates into chunk coordinates: x = 37 gives chunk 2
            // and x = -1 gives chunk -1.
            CEChunk chunk = world.getChunkAtIfLoaded(blockEntity.pos().x() >> 4, blockEntity.pos().z() >> 4);
            if (chunk == null) return;
            // Only players tracking the chunk who can see this block entity are sent the new arms.
            for (Player player : chunk.getTrackedBy()) {
                if (player.isDynamicBlockEntityVisible(blockEntity.pos())) {
                    arms.refresh(player);
                }
            }
        }

        @Override
        public void loadCustomData(CompoundTag data) {
            // Missing or non-compound data leaves modes as they were, which starts as an empty
            // map.
            if (!(data.get(SIDES_KEY) instanceof CompoundTag sides)) return;
            var read = new EnumMap<Direction, TransportSideMode>(Direction.class);
            NbtData.toData(sides).entries().forEach((side, value) -> {
                try {
                    // Names match case-insensitively through upper-casing. A non-string value
                    // throws ClassCastException and is dropped along with unknown names.
                    read.put(Direction.valueOf(side.toUpperCase(Locale.ROOT)),
                            TransportSideMode.valueOf(((DataValue.DataString) value).value().toUpperCase(Locale.ROOT)));
                } catch (RuntimeException ignored) {
                    // An unknown side or mode is dropped.
                }
            });
            // Copied into an immutable map.
            this.modes = Map.copyOf(read);
        }

        @Override
        public void saveCustomData(CompoundTag data) {
            CraftEngineMachineHost host = CraftEngineMachineHost.current();
            // Without a host, what was read on load is written back.
            if (host != null && position != null) {
                // While loaded, the network's live side modes replace the copy kept from load or
                // leave.
                this.modes = host.engine().machines().networks().sideModes(position);
            }
            // With no overrides the key is not written at all, rather than written empty.
            if (modes.isEmpty()) return;
            var stored = DataMap.builder();
            // Names are stored lower-case, and loadCustomData upper-cases them back.
            modes.forEach((side, mode) -> stored.put(side.name().toLowerCase(Locale.ROOT),
                    mode.name().toLowerCase(Locale.ROOT)));
            data.put(SIDES_KEY, NbtData.toTag(stored.build()));
        }

        /** Marks the block entity as changed in its world. */
        void markDirty() {
            CEWorld world = blockEntity.world();
            if (world != null) world.blockEntityChanged(blockEntity.pos());
        }

        /**
         * The transport behaviour found on the block's live state, falling back to the one this controller was
         * created with.
         */
        private TransportBlockBehavior currentBehavior() {
            TransportBlockBehavior[] found = {null};
            // After a reload the live state may carry a different behaviour instance. The first
            // TransportBlockBehavior found wins.
            ImmutableBlockState state = LiveBlockStates.current(blockEntity.blockState());
            if (state != null) {
                state.behavior().let(TransportBlockBehavior.class, behaviour -> {
                    if (found[0] == null) found[0] = behaviour;
                });
            }
            return found[0] != null ? found[0] : behavior;
        }

        /** Re-adds this transport when its resolved type changed after a reload. */
        void typeReloaded(CraftEngineMachineHost host) {
            if (position == null) return;
            CoreNetworks networks = host.engine().machines().networks();
            TransportType type = currentBehavior().resolve(host.engine().registries());
            // Nothing happens when the type no longer resolves or the network already holds this
            // same instance.
            if (type == null || type == networks.transportAt(position)) return;
            networks.addTransport(type, position, host);
        }

        @Override
        public void onLoad() {
            CraftEngineMachineHost host = CraftEngineMachineHost.current();
            if (host == null) return;
            // A transport whose type does not resolve never gets a position, so refresh, save and
            // leave all skip it.
            TransportType type = currentBehavior().resolve(host.engine().registries());
            if (type == null) return;
            this.position = host.position(blockEntity);
            CoreNetworks networks = host.engine().machines().networks();
            networks.addTransport(type, position, host);
            // Restore the saved side modes after joining.
            for (var mode : modes.entrySet()) networks.setSideMode(position, mode.getKey(), mode.getValue());
            host.registerTransport(position, this);
            scheduleRefresh();
        }

        @Override
        public void onUnload() {
            leave();
        }

        @Override
        public void onRemove() {
            leave();
        }

        private void leave() {
            CraftEngineMachineHost host = CraftEngineMachineHost.current();
            if (host == null || position == null) return;
            // Keep the side modes before the transport is removed, so they can be saved and restored.
            this.modes = host.engine().machines().networks().sideModes(position);
            host.unregisterTransport(position, this);
            host.engine().machines().networks().removeTransport(position);
            // Clearing the position makes a second leave, such as unload followed by remove, do
            // nothing.
            position = null;
        }
    }
}
