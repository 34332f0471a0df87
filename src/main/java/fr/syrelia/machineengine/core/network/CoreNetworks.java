/*
 * Tracks resource-transport blocks per world, groups adjacent linked transports of the same
 * network type into networks, and runs each active network's behavior through the host's
 * scheduler. Placement and removal go through a per-world WorldGraph, which merges neighbouring
 * networks on add and flood-fills the remaining members on remove, splitting them into fresh
 * networks when connectivity breaks. Side modes, kept in one shared map keyed by position, decide
 * whether two adjacent transports link and how a machine or container next to a transport is
 * wrapped as an endpoint. A network ticks by posting itself to the host at its anchor, rebuilds
 * endpoints when marked dirty, and reposts while its behavior reports a nonzero amount moved.
 */
package fr.syrelia.machineengine.core.network;

import fr.syrelia.machineengine.api.capability.Capabilities;
import fr.syrelia.machineengine.api.item.Items;
import fr.syrelia.machineengine.api.machine.PortDefinition;
import fr.syrelia.machineengine.api.machine.PortDirection;
import fr.syrelia.machineengine.api.machine.StorageDefinition;
import fr.syrelia.machineengine.api.network.NetworkContext;
import fr.syrelia.machineengine.api.network.NetworkEndpoint;
import fr.syrelia.machineengine.api.network.NetworkType;
import fr.syrelia.machineengine.api.network.NetworkView;
import fr.syrelia.machineengine.api.network.TransportSideMode;
import fr.syrelia.machineengine.api.network.TransportType;
import fr.syrelia.machineengine.api.resource.ResourceVariant;
import fr.syrelia.machineengine.api.resource.tag.ResourceTags;
import fr.syrelia.machineengine.api.transfer.ResourceHandler;
import fr.syrelia.machineengine.api.transfer.StorageView;
import fr.syrelia.machineengine.api.transfer.TransactionContext;
import fr.syrelia.machineengine.api.transfer.TransactionManager;
import fr.syrelia.machineengine.api.world.Direction;
import fr.syrelia.machineengine.api.world.WorldPosition;
import fr.syrelia.machineengine.core.machine.MachineHost;
import fr.syrelia.machineengine.core.machine.MachineInstanceImpl;
import fr.syrelia.machineengine.libs.messageflow.formatter.Placeholder;
import fr.syrelia.machineengine.libs.messageflow.logger.Logger;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.kyori.adventure.key.Key;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/// Creates, merges, splits and drives resource networks as transport blocks are placed, removed or
/// rewired in loaded worlds.
public final class CoreNetworks {
    /**
     * Orders endpoints by world key string, then the machine's x, y and z, then side, so behaviors
     * see the same order whatever order members and directions were visited in.
     */
    private static final Comparator<NetworkEndpoint> ENDPOINT_ORDER = Comparator
            .comparing((NetworkEndpoint endpoint) -> endpoint.machine().world().asString())
            .thenComparingInt(endpoint -> endpoint.machine().position().x())
            .thenComparingInt(endpoint -> endpoint.machine().position().y())
            .thenComparingInt(endpoint -> endpoint.machine().position().z())
            .thenComparing(NetworkEndpoint::side);

    private final TransactionManager transactions;
    /**
     * Read on each tick and each connection query, so the tags in use are fetched fresh every
     * time.
     */
    private final Supplier<ResourceTags> tags;
    private final Logger logger;
    /**
     * One graph per world key, created lazily by graph(); concurrent because several methods read
     * it without holding any graph lock.
     */
    private final Map<Key, WorldGraph> worlds = new ConcurrentHashMap<>();

    public CoreNetworks(@NotNull TransactionManager transactions, @NotNull Supplier<ResourceTags> tags, @NotNull Logger logger) {
        this.transactions = transactions;
        this.tags = tags;
        this.logger = logger;
    }

    /// Registers a transport placed at a position.
    public void addTransport(@NotNull TransportType type, @NotNull WorldPosition position, @NotNull MachineHost host) {
        // Creates the world's graph if this is its first transport.
        graph(position).add(type, position, host);
    }

    /// Removes a transport, re-derives the connectivity of its former component and forgets its
    /// side modes.
    public void removeTransport(@NotNull WorldPosition position) {
        // Removing an unknown position is harmless: the graph finds no network for it and returns.
        // Side modes are dropped afterwards, so a transport placed later at the same position
        // starts with DEFAULT on every side.
        graph(position).remove(position);
        sideModes.remove(position);
    }

    /**
     * Holds only non-DEFAULT modes: setSideMode deletes entries reset to DEFAULT and drops a
     * position's inner map once it is empty, so a missing map means every side is DEFAULT.
     */
    private final Map<WorldPosition, Map<Direction, TransportSideMode>> sideModes = new ConcurrentHashMap<>();

    /// The interface mode of a transport's side (`DEFAULT` until configured).
    public @NotNull TransportSideMode sideMode(@NotNull WorldPosition transport, @NotNull Direction side) {
        final Map<Direction, TransportSideMode> modes = sideModes.get(transport);
        return modes == null ? TransportSideMode.DEFAULT : modes.getOrDefault(side, TransportSideMode.DEFAULT);
    }

    /// A snapshot of all configured side modes of a transport.
    public @NotNull Map<Direction, TransportSideMode> sideModes(@NotNull WorldPosition transport) {
        final Map<Direction, TransportSideMode> modes = sideModes.get(transport);
        return modes == null ? Map.of() : Map.copyOf(modes);
    }

    /// Sets a side mode, re-links the graph and wakes the adjacent machine.
    public void setSideMode(@NotNull WorldPosition transport, @NotNull Direction side, @NotNull TransportSideMode mode) {
        if (mode == TransportSideMode.DEFAULT) {
            final Map<Direction, TransportSideMode> modes = sideModes.get(transport);
            if (modes != null) {
                modes.remove(side);
                if (modes.isEmpty()) sideModes.remove(transport);
            }
        } else {
            // The inner map is concurrent because sideMode reads it without locking, from network
            // ticks as well as from connection queries.
            sideModes.computeIfAbsent(transport, position -> new ConcurrentHashMap<>()).put(side, mode);
        }
        // Only a transport across this side can have its linking changed by the mode, so only then
        // is the graph relinked; a machine or container there is handled by the endpoint rebuild
        // that machineChanged requests next.
        if (transportAt(transport.relative(side)) != null) {
            graph(transport).relink(transport);
        }
        machineChanged(transport.relative(side));
    }

    /**
     * Two adjacent positions link only if neither faces the other with NONE; e.g. A set to NONE
     * toward east unlinks A from its eastern neighbour even though that neighbour stays DEFAULT.
     * Whether the neighbour is a transport is left to callers.
     */
    private boolean linked(WorldPosition position, Direction side) {
        return sideMode(position, side) != TransportSideMode.NONE
                && sideMode(position.relative(side), side.opposite()) != TransportSideMode.NONE;
    }

    /// Wakes every network adjacent to a machine and marks their endpoints for rebuilding.
    public void machineChanged(@NotNull WorldPosition position) {
        // Endpoints are marked dirty before activating, so the posted tick rebuilds them first;
        // graph() may create an empty graph for a world that has no transports.
        graph(position).neighborNetworks(position).forEach(network -> {
            network.endpointsDirty = true;
            network.activate();
        });
    }

    /// Wakes every network adjacent to a machine whose state may have changed.
    public void machineActivity(@NotNull WorldPosition position) {
        // Uses get rather than graph() so activity in a world without transports creates nothing,
        // and unlike machineChanged it leaves the endpoint lists as they are.
        final WorldGraph graph = worlds.get(position.world());
        if (graph != null) graph.activateAround(position);
    }

    /// The network a transport belongs to.
    public @NotNull Optional<NetworkView> network(@NotNull WorldPosition transport) {
        final WorldGraph graph = worlds.get(transport.world());
        if (graph == null) return Optional.empty();
        // viewOf gives null for positions that are not members of a network, such as a machine's
        // position.
        return Optional.ofNullable(graph.viewOf(transport));
    }

    /// The transport type registered at a position, or `null` if it's not a transport.
    public @Nullable TransportType transportAt(@NotNull WorldPosition position) {
        final WorldGraph graph = worlds.get(position.world());
        return graph == null ? null : graph.transportAt(position);
    }

    /// For a block that may be a transport: the directions in which it visually connects to
    /// adjacent resource handlers — other transports of the same network, machines whose ports
    /// carry through the offered variants, and plain containers with a world handler when an item
    /// variant is offered. [probes] is a sample of variants to test against the transport's filter.
    public @NotNull Set<Direction> connections(@NotNull WorldPosition position, @NotNull MachineHost host,
                                               @NotNull Collection<ResourceVariant> probes) {
        final TransportType t = transportAt(position);
        if (t == null) return Set.of();
        final ResourceTags tags = this.tags.get();
        // Keeps only the probes the transport's own filter accepts; if none pass, only
        // neighbouring transports can still connect, because the machine and container checks both
        // need a carried variant.
        final List<ResourceVariant> carried = probes.stream()
                .filter(probe -> t.filter().test(probe, tags)).toList();
        final Set<Direction> out = EnumSet.noneOf(Direction.class);
        for (Direction side : Direction.values()) {
            final WorldPosition neighbor = position.relative(side);
            final TransportType adjacent = transportAt(neighbor);
            if (adjacent != null) {
                // A neighbouring transport of another network type never connects and is not tried
                // as a machine or container.
                if (adjacent.network() == t.network() && linked(position, side)) out.add(side);
            } else if (sideMode(position, side) != TransportSideMode.NONE
                    && host.isOwnedByCurrentThread(neighbor)) {
                // Reached only for a non-transport neighbour that the host reports as owned by the
                // current thread and whose side toward it is not NONE.
                final MachineInstanceImpl machine = host.machineAt(neighbor);
                if (machine != null) {
                    if (carriesThrough(machine, side.opposite(), carried, tags)) out.add(side);
                } else if (carried.stream().anyMatch(probe -> probe.type().category().equals(Items.CATEGORY))
                        && host.worldHandlerAt(neighbor, side.opposite()) != null) {
                    // A plain container counts only when a carried variant is in the item category
                    // and the host reports a world handler on the face toward this transport.
                    out.add(side);
                }
            }
        }
        return out;
    }

    /**
     * Returns true at the first enabled port that faces the given absolute side and whose port
     * filter and backing storage filter both accept one carried variant; ports whose storage id
     * matches no storage definition are skipped.
     */
    private static boolean carriesThrough(MachineInstanceImpl machine, Direction side,
                                          List<ResourceVariant> carried, ResourceTags tags) {
        for (final PortDefinition port : machine.type().ports()) {
            if (machine.context().portDirection(port.id()) == PortDirection.DISABLED) continue;
            // Port sides are relative to the machine; toAbsolute with its facing yields the world
            // direction compared with the machine face that touches the transport.
            if (machine.context().portSides(port.id()).stream()
                    .noneMatch(relative -> relative.toAbsolute(machine.facing()) == side)) continue;
            final Optional<StorageDefinition> storage = machine.type().storages().stream()
                    .filter(candidate -> candidate.id().equals(port.storage())).findFirst();
            if (storage.isEmpty()) continue;
            for (ResourceVariant variant : carried) {
                if (port.filter().test(variant, tags) && storage.get().filter().test(variant, tags)) return true;
            }
        }
        return false;
    }

    /// Snapshots of every network in a world.
    public @NotNull List<NetworkView> networks(@NotNull Key world) {
        final WorldGraph graph = worlds.get(world);
        return graph == null ? List.of() : graph.views();
    }

    private WorldGraph graph(WorldPosition position) {
        // Creates the world's graph on first use; ConcurrentHashMap.computeIfAbsent gives every
        // caller the same instance.
        return worlds.computeIfAbsent(position.world(), world -> new WorldGraph());
    }

    /// Adjacency index of one world's transports and the network each one belongs to.
    private final class WorldGraph {
        /**
         * A plain HashMap guarded by the graph's monitor: every WorldGraph method that touches it
         * is synchronized, and topologyChanged only receives it from within those methods.
         */
        private final Map<WorldPosition, TransportType> transports = new HashMap<>();
        /**
         * Maps each member position to its network and is kept in step with each network's members
         * by add and remove; concurrent because activateAround reads it without the lock.
         */
        private final Map<WorldPosition, Network> networkOf = new ConcurrentHashMap<>();

        synchronized void add(TransportType type, WorldPosition position, MachineHost host) {
            // Re-placing a position, as relink does, first removes it so it is never a member of
            // two networks.
            if (transports.containsKey(position)) remove(position);
            transports.put(position, type);
            final Set<Network> joined = new LinkedHashSet<>();
            for (Direction side : Direction.values()) {
                final WorldPosition neighbor = position.relative(side);
                final Network network = networkOf.get(neighbor);
                // A neighbour joins only if its network has the same network type, the host
                // reports it as owned by the current thread, and the two sides link.
                if (network != null && network.type == type.network() && host.isOwnedByCurrentThread(neighbor)
                        && linked(position, side)) joined.add(network);
            }
            final Network target;
            if (joined.isEmpty()) {
                // An isolated transport starts its own network with the host passed in.
                target = new Network(type.network(), host);
            } else {
                // The largest joined network keeps its handle, so the fewest networkOf entries are
                // rewritten; each other joined network's members move into it.
                target = joined.stream().max(Comparator.comparingInt(network -> network.members.size())).orElseThrow();
                for (Network other : joined) {
                    if (other == target) continue;
                    for (WorldPosition member : other.members) {
                        target.members.add(member);
                        networkOf.put(member, target);
                    }
                    // Invalidated handles stop accepting activations and end any tick already
                    // posted.
                    other.valid = false;
                }
            }
            // The new position is added before topologyChanged so the anchor, types and rate
            // include it.
            target.members.add(position);
            target.topologyChanged(transports);
            networkOf.put(position, target);
        }

        synchronized void remove(WorldPosition position) {
            transports.remove(position);
            final Network network = networkOf.remove(position);
            // A position registered as a transport but not in any network only loses its type
            // entry.
            if (network == null) return;
            network.members.remove(position);
            // Last member gone: the network is invalidated and there is nothing left to recompute.
            if (network.members.isEmpty()) {
                network.valid = false;
                return;
            }
            // Connectivity may have broken: flood-fill components of the remaining members.
            final Set<WorldPosition> unvisited = new LinkedHashSet<>(network.members);
            final List<Set<WorldPosition>> components = new ArrayList<>();
            while (!unvisited.isEmpty()) {
                // Breadth-first search from the first unvisited member, following only linked
                // sides; unvisited.remove(next) both tests membership and marks the position
                // visited, so non-members and already-queued positions are never enqueued. E.g. in
                // a line A-B-C, removing B leaves A and C as two components.
                final WorldPosition start = unvisited.iterator().next();
                final Set<WorldPosition> component = new LinkedHashSet<>();
                final Deque<WorldPosition> queue = new ArrayDeque<>(List.of(start));
                unvisited.remove(start);
                while (!queue.isEmpty()) {
                    final WorldPosition current = queue.poll();
                    component.add(current);
                    for (Direction side : Direction.values()) {
                        final WorldPosition next = current.relative(side);
                        if (linked(current, side) && unvisited.remove(next)) queue.add(next);
                    }
                }
                components.add(component);
            }
            // Still one component: the same handle is kept and only its derived state is
            // recomputed.
            if (components.size() == 1) {
                network.topologyChanged(transports);
                return;
            }
            // Split: the old network handle dies, every component gets a fresh one.
            network.valid = false;
            for (Set<WorldPosition> component : components) {
                // Each fresh network keeps the old type and host; topologyChanged gives it an
                // anchor and posts its first tick.
                final Network split = new Network(network.type, network.host);
                split.members.addAll(component);
                split.topologyChanged(transports);
                component.forEach(member -> networkOf.put(member, split));
            }
        }

        /// Re-links a transport whose side modes changed: its network may split or its empty
        /// sides may newly connect.
        synchronized void relink(WorldPosition position) {
            final TransportType type = transports.get(position);
            final Network network = networkOf.get(position);
            // A transport that isn't in a network is left untouched.
            if (type == null || network == null) return;
            final MachineHost host = network.host;
            // Remove then add with the same host: removal may split the network, and the add then
            // merges back whichever neighbours still link under the new modes.
            remove(position);
            add(type, position, host);
        }

        synchronized @Nullable TransportType transportAt(WorldPosition position) {
            return transports.get(position);
        }

        synchronized @Nullable NetworkView viewOf(WorldPosition position) {
            final Network network = networkOf.get(position);
            return network == null ? null : network.view();
        }

        /**
         * Not synchronized; it relies on networkOf being a concurrent map.
         */
        void activateAround(WorldPosition position) {
            for (Direction side : Direction.values()) {
                final Network network = networkOf.get(position.relative(side));
                if (network != null) network.activate();
            }
        }

        synchronized Set<Network> neighborNetworks(WorldPosition position) {
            final Set<Network> out = new LinkedHashSet<>();
            for (Direction side : Direction.values()) {
                final Network network = networkOf.get(position.relative(side));
                if (network != null) out.add(network);
            }
            return out;
        }

        synchronized List<NetworkView> views() {
            // Many positions share one network, so values are deduplicated in first-seen order
            // before taking views.
            return new LinkedHashSet<>(networkOf.values()).stream().map(Network::view).toList();
        }
    }

    private final class Network {
        private final NetworkType type;
        private final MachineHost host;
        private final Set<WorldPosition> members = new LinkedHashSet<>();
        /**
         * Cleared when the network is absorbed, emptied or split; activate and tick check it so
         * stale handles stop scheduling.
         */
        private volatile boolean valid = true;
        /**
         * The lowest ratePerTick among member types, so the slowest transport limits the whole
         * network; e.g. types with 8 and 32 per tick give 8.
         */
        private volatile long rate;
        /**
         * Replaced at each tick by a predicate requiring every member type's filter to accept the
         * variant.
         */
        private volatile Predicate<ResourceVariant> filter = variant -> true;
        private List<TransportType> transportTypes = List.of();
        private List<NetworkEndpoint> endpoints = List.of();
        private volatile boolean endpointsDirty = true;
        /**
         * Guarded by the network's monitor together with scheduled: active means the network wants
         * ticks, scheduled means a tick is posted and hasn't started yet.
         */
        private boolean active;
        private boolean scheduled;
        private volatile long movedLastTick;
        /**
         * The member with the smallest x, then y, then z; ticks are posted at this position, and
         * its world selects the graph locked while copying members.
         */
        private WorldPosition anchor;

        private Network(NetworkType type, MachineHost host) {
            this.type = type;
            this.host = host;
        }

        void topologyChanged(Map<WorldPosition, TransportType> transports) {
            // orElseThrow relies on members being non-empty, which every caller ensures: add
            // inserts the position first, remove returns early when empty, and split components
            // each hold at least their start.
            anchor = members.stream()
                    .min(Comparator.comparingInt((WorldPosition p) -> p.position().x())
                            .thenComparingInt(p -> p.position().y())
                            .thenComparingInt(p -> p.position().z())).orElseThrow();
            // Member positions are mapped to their registered types; distinct so a type shared by
            // many transports counts once.
            final List<TransportType> types = members.stream().map(transports::get).distinct().toList();
            transportTypes = types;
            rate = types.stream().mapToLong(TransportType::ratePerTick).min().orElse(0);
            endpointsDirty = true;
            activate();
        }

        /**
         * Setting active even when a tick is already posted lets that tick run; at most one tick
         * is ever posted because scheduled blocks a second post.
         */
        synchronized void activate() {
            if (!valid) return;
            active = true;
            if (scheduled) return;
            scheduled = true;
            host.post(anchor, this::tick);
        }

        private void tick() {
            synchronized (this) {
                // Clearing scheduled before the behavior runs lets an activate during the run post
                // a follow-up tick.
                scheduled = false;
                if (!valid || !active) return;
            }
            if (endpointsDirty) rebuildEndpoints();
            final ResourceTags tags = CoreNetworks.this.tags.get();
            // The predicate captures this tick's tags and the current member types list.
            filter = variant -> transportTypes.stream().allMatch(t -> t.filter().test(variant, tags));
            long moved;
            try {
                // An exception from the behavior is logged and counted as zero moved, so the
                // network goes idle instead of rescheduling.
                moved = type.behavior().tick(context(tags));
            } catch (RuntimeException error) {
                logger.logError("[networks]", "Network %type% at %position% failed",
                        error, Placeholder.of("type", type.key().asString(), "position", String.valueOf(anchor)));
                moved = 0;
            }
            movedLastTick = moved;
            synchronized (this) {
                // Goes idle only if nothing moved and no activate posted another tick in the
                // meantime; otherwise it reposts itself unless a tick is already posted.
                if (moved == 0 && !scheduled) {
                    active = false;
                } else if (valid && !scheduled) {
                    scheduled = true;
                    host.post(anchor, this::tick);
                }
            }
        }

        private void rebuildEndpoints() {
            // Cleared before scanning, so a machineChanged arriving during the rebuild marks it
            // dirty again for the next tick.
            endpointsDirty = false;
            final Set<WorldPosition> members;
            // add and remove mutate members under the world graph's monitor, so the copy is taken
            // under the same lock.
            synchronized (graph(anchor)) {
                members = Set.copyOf(this.members);
            }
            final Map<String, NetworkEndpoint> found = new LinkedHashMap<>();
            for (WorldPosition transport : members) {
                for (Direction side : Direction.values()) {
                    final WorldPosition neighbor = transport.relative(side);
                    // Sides toward other members are links rather than endpoints; positions the
                    // host doesn't report as owned by this thread are skipped.
                    if (members.contains(neighbor) || !host.isOwnedByCurrentThread(neighbor)) continue;
                    final TransportSideMode mode = CoreNetworks.this.sideMode(transport, side);
                    if (mode == TransportSideMode.NONE) continue;
                    final MachineInstanceImpl machine = host.machineAt(neighbor);
                    final Direction machineSide = side.opposite();
                    // A machine exposes its handler capability on the face touching the transport;
                    // otherwise the host's world handler for that face is used.
                    ResourceHandler handler = machine != null
                            ? machine.capability(Capabilities.RESOURCE_HANDLER, machineSide).orElse(null)
                            : host.worldHandlerAt(neighbor, machineSide);
                    if (handler == null) continue;
                    // PUSH and PULL make a side one-way; otherwise a machine's handler is used as is
                    // and a plain container only receives.
                    handler = switch (mode) {
                        case PULL -> restricted(handler, false, true);
                        case PUSH -> restricted(handler, true, false);
                        default -> machine == null ? restricted(handler, true, false) : handler;
                    };
                    found.putIfAbsent(neighbor + "|" + machineSide,
                            new NetworkEndpoint(neighbor, machineSide, handler, machine == null));
                }
            }
            final List<NetworkEndpoint> sorted = new ArrayList<>(found.values());
            sorted.sort(ENDPOINT_ORDER);
            endpoints = List.copyOf(sorted);
        }

        /**
         * Wraps a handler so a disabled direction reports zero moved without calling it, while
         * views still pass through so behaviors can read contents.
         */
        private static ResourceHandler restricted(ResourceHandler handler, boolean insert, boolean extract) {
            return new ResourceHandler() {
                @Override
                public long insert(@NotNull ResourceVariant variant, long maxAmount, @NotNull TransactionContext transaction) {
                    return insert ? handler.insert(variant, maxAmount, transaction) : 0;
                }

                @Override
                public long extract(@NotNull ResourceVariant variant, long maxAmount, @NotNull TransactionContext transaction) {
                    return extract ? handler.extract(variant, maxAmount, transaction) : 0;
                }

                @Override
                public @NotNull List<StorageView> views() {
                    return handler.views();
                }

                @Override
                public boolean supportsInsertion() {
                    return insert && handler.supportsInsertion();
                }

                @Override
                public boolean supportsExtraction() {
                    return extract && handler.supportsExtraction();
                }
            };
        }

        /**
         * Built per tick; endpoints, rate and filter are read from the network's fields each time
         * they are requested.
         */
        private NetworkContext context(ResourceTags tags) {
            final Network network = this;
            return new NetworkContext() {
                @Override
                public @NotNull NetworkType type() {
                    return network.type;
                }

                @Override
                public @NotNull List<NetworkEndpoint> endpoints() {
                    return network.endpoints;
                }

                @Override
                public long ratePerTick() {
                    return network.rate;
                }

                @Override
                public @NotNull Predicate<ResourceVariant> filter() {
                    return network.filter;
                }

                @Override
                public @NotNull TransactionManager transactions() {
                    return transactions;
                }

                @Override
                public @NotNull ResourceTags tags() {
                    return tags;
                }

                @Override
                public long gameTime() {
                    // Game time comes from the host for the anchor's world.
                    return network.host.gameTime(network.anchor.world());
                }
            };
        }

        NetworkView view() {
            // Endpoints are described as position and side text; the view also carries the last
            // tick's moved amount and whether the network is active.
            final List<String> attached = endpoints.stream()
                    .map(endpoint -> endpoint.machine() + " " + endpoint.side()).toList();
            return new NetworkView(type, members, attached, rate, active, movedLastTick);
        }
    }
}
