/*
 * Holds and drives the live state of one placed machine: storages built from the type's storage
 * definitions, port handlers mapped onto absolute sides, declared data, upgrades, a transactional
 * process record, handoff escrow and scheduling state. The host calls loaded, tick, timerFired,
 * unloaded, removed and save. Slot listeners and Context requests feed back through wake,
 * applyState and markDirty to tell the host about activity, contents and persistence. Behavior
 * code only sees the inner Context, which records state requests during a tick and applies them
 * after the behavior returns. The inner Processes class runs recipes through nested transactions,
 * so inputs, per-tick costs and outputs move all or nothing.
 */
package fr.syrelia.machineengine.core.machine;

import fr.syrelia.machineengine.api.MachineEngineKeys;
import fr.syrelia.machineengine.api.capability.Capabilities;
import fr.syrelia.machineengine.api.capability.CapabilityType;
import fr.syrelia.machineengine.api.config.BlockOptions;
import fr.syrelia.machineengine.api.data.DataMap;
import fr.syrelia.machineengine.api.data.DataValue;
import fr.syrelia.machineengine.api.error.MachineError;
import fr.syrelia.machineengine.api.error.Result;
import fr.syrelia.machineengine.api.event.EventPhase;
import fr.syrelia.machineengine.api.event.EventType;
import fr.syrelia.machineengine.api.machine.CapabilityBinding;
import fr.syrelia.machineengine.api.machine.MachineAction;
import fr.syrelia.machineengine.api.machine.MachineBehavior;
import fr.syrelia.machineengine.api.machine.MachineContext;
import fr.syrelia.machineengine.api.machine.MachineDataKey;
import fr.syrelia.machineengine.api.machine.MachineEnvironment;
import fr.syrelia.machineengine.api.machine.MachineEvents;
import fr.syrelia.machineengine.api.machine.MachineInspection;
import fr.syrelia.machineengine.api.machine.MachineInstance;
import fr.syrelia.machineengine.api.machine.MachineList;
import fr.syrelia.machineengine.api.machine.MachineType;
import fr.syrelia.machineengine.api.machine.MachineWorld;
import fr.syrelia.machineengine.api.machine.OtherMachines;
import fr.syrelia.machineengine.api.machine.PortDefinition;
import fr.syrelia.machineengine.api.machine.PortDirection;
import fr.syrelia.machineengine.api.machine.PushResult;
import fr.syrelia.machineengine.api.machine.SchedulerState;
import fr.syrelia.machineengine.api.machine.StorageDefinition;
import fr.syrelia.machineengine.api.machine.WakeReason;
import fr.syrelia.machineengine.api.process.ProcessBinding;
import fr.syrelia.machineengine.api.process.ProcessControl;
import fr.syrelia.machineengine.api.process.ProcessStatus;
import fr.syrelia.machineengine.api.process.ProcessView;
import fr.syrelia.machineengine.api.recipe.ChanceOutput;
import fr.syrelia.machineengine.api.recipe.ProcessingRecipe;
import fr.syrelia.machineengine.api.recipe.RecipeLookup;
import fr.syrelia.machineengine.api.registry.Registries;
import fr.syrelia.machineengine.api.registry.RegistryAccess;
import fr.syrelia.machineengine.api.resource.ResourceStack;
import fr.syrelia.machineengine.api.resource.ResourceVariant;
import fr.syrelia.machineengine.api.resource.match.ResourceMatcher;
import fr.syrelia.machineengine.api.resource.tag.ResourceTags;
import fr.syrelia.machineengine.api.transfer.ResourceHandler;
import fr.syrelia.machineengine.api.transfer.StorageView;
import fr.syrelia.machineengine.api.transfer.Transaction;
import fr.syrelia.machineengine.api.transfer.TransactionContext;
import fr.syrelia.machineengine.api.transfer.TransactionManager;
import fr.syrelia.machineengine.api.transfer.Transfers;
import fr.syrelia.machineengine.api.transfer.storage.CombinedResourceHandler;
import fr.syrelia.machineengine.api.upgrade.InstalledUpgrade;
import fr.syrelia.machineengine.api.upgrade.Modifier;
import fr.syrelia.machineengine.api.upgrade.ModifierType;
import fr.syrelia.machineengine.api.upgrade.Modifiers;
import fr.syrelia.machineengine.api.upgrade.StandardModifiers;
import fr.syrelia.machineengine.api.upgrade.UpgradeType;
import fr.syrelia.machineengine.api.world.BlockPosition;
import fr.syrelia.machineengine.api.world.Direction;
import fr.syrelia.machineengine.api.world.RelativeSide;
import fr.syrelia.machineengine.api.world.WorldFluid;
import fr.syrelia.machineengine.api.world.WorldPosition;
import fr.syrelia.machineengine.core.machine.handoff.DedupeEntry;
import fr.syrelia.machineengine.core.machine.handoff.Escrow;
import fr.syrelia.machineengine.core.machine.handoff.HandoffService;
import fr.syrelia.machineengine.core.machine.handoff.Route;
import fr.syrelia.machineengine.libs.messageflow.formatter.Placeholder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;
import java.util.function.Predicate;
import java.util.random.RandomGenerator;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Runtime state of one machine instance, owned by {@link MachineHost}.
 */
public final class MachineInstanceImpl implements MachineInstance, LoadedMachine {
    final MachineServices services;
    final MachineHost host;
    final MachineType type;
    final WorldPosition position;
    private Direction facing;

    /**
     * Keyed by storage id in the type's declaration order. The same map backs Context.storage,
     * Others.storage, requireStorage and the drop list built by removed.
     */
    final Map<String, MachineStorage> storages = new LinkedHashMap<>();
    /**
     * One handler per port definition, in declaration order. Their direction and sides can change
     * at runtime, and rebuildSides reads them each time.
     */
    private final List<PortHandler> ports = new ArrayList<>();
    // Per-instance storage capacity overrides set by behavior code; they take precedence
    // over the declared capacity.
    final Map<String, Long> capacities = new ConcurrentHashMap<>();
    // Options cached from the host; null until first read and after a reload.
    @Nullable private volatile BlockOptions options;
    // A handler exposed by behavior code, returned for every non-null side in place of the port handlers.
    @Nullable private volatile ResourceHandler exposed;
    /**
     * Maps an absolute direction to the handler answering there. It is rebuilt whenever the
     * facing, a port direction or port sides change, and a side that no enabled port uses has no
     * entry.
     */
    private final Map<Direction, ResourceHandler> sideHandlers = new EnumMap<>(Direction.class);
    /**
     * Capability objects are created lazily, one per binding. The identity keys mean two equal but
     * distinct bindings still get separate objects.
     */
    private final Map<CapabilityBinding<?>, Object> capabilities = new IdentityHashMap<>();

    // Declared data is live; undeclared keys stay as raw data until the matching declaration exists.
    final Map<MachineDataKey<?>, Object> data = new LinkedHashMap<>();
    /**
     * Saved data entries whose ids match no declared key, kept so they survive a save. Context.set
     * drops the entry once a declared key with that id is written.
     */
    final Map<String, DataValue> unknownData = new LinkedHashMap<>();
    /**
     * Raw saved entries for storages and capacity overrides that could not be resolved on load.
     * purgeUnknown clears them, and inspect lists unknown storages by name.
     */
    final Map<String, DataValue> unknownStorages = new LinkedHashMap<>();
    final Map<String, DataValue> unknownCapacities = new LinkedHashMap<>();
    // Saved port sides that could not be loaded, preserved as data.
    final Map<String, DataValue> unknownSides = new LinkedHashMap<>();
    /**
     * Raw upgrade and escrow entries, kept in save order. inspect reports each list as a single
     * name when it is non-empty.
     */
    final List<DataValue> unknownUpgrades = new ArrayList<>();
    final List<DataValue> unknownEscrow = new ArrayList<>();
    /**
     * A saved process that could not be decoded. While it is set, Processes.start refuses to begin
     * a new process, so the raw value is not overwritten.
     */
    @Nullable DataValue unknownProcess;

    /**
     * Each transactional value calls markDirty when it changes, so a committed process, escrow or
     * dedupe update is saved with the machine.
     */
    final TransactionalValue<ProcessState> process;
    final TransactionalValue<Map<Route, Escrow>> escrow;
    final TransactionalValue<List<DedupeEntry>> dedupe;
    /**
     * The next handoff sequence number, seeded from the load time and handed out one at a time by
     * nextSequenceForHandoff.
     */
    long sequence;
    // Backoffs are transient and not saved.
    private final Map<Route, Backoff> backoff = new LinkedHashMap<>();
    // Ordered by installation.
    final Map<UpgradeType, Integer> upgrades = new LinkedHashMap<>();
    // Rebuilt from the upgrades on every change.
    private List<Modifier> modifiers = List.of();
    private final MachineBehavior behavior;
    final MachineRandom random;
    private final Context context = new Context();
    private final Processes processes = new Processes();

    /**
     * Starts ACTIVE, so a freshly created machine ticks until its behavior asks for another state.
     */
    SchedulerState state = SchedulerState.ACTIVE;
    /**
     * Absolute game time of the next timer wake, or -1 when no timer is pending. applyState forces
     * -1 for ACTIVE.
     */
    long wakeAt = -1;
    /**
     * Game time of the last tick. It is the reference for elapsed ticks in tick and for slept
     * ticks during catch-up.
     */
    long lastTick;
    // Whether the time slept before the next tick counts toward elapsed ticks (scheduled sleeps only).
    private boolean countSleptTicks;
    /**
     * The reason for the latest wake. It is handed to behavior.onWake at the start of the next
     * tick and then cleared.
     */
    @Nullable private WakeReason pendingWake;
    @Nullable private WakeReason lastWakeReason;
    @Nullable private MachineError lastError;
    /**
     * Changed only through Context.setActive and reported to the host by activeChanged; it is
     * independent of the scheduler state.
     */
    boolean active;
    // The error that put the machine in BLOCKED, tracked by identity: only that error is
    // cleared when the machine leaves that state.
    @Nullable private MachineError blockedBy;

    // While the behavior runs, state requests are recorded here and applied once it returns.
    private boolean ticking;
    /**
     * A pending state request and its wake time, filled in by Context.request while ticking is
     * true.
     */
    @Nullable private SchedulerState requestedState;
    private long requestedWakeAt = -1;
    /**
     * Ticks since the previous tick, as seen by behavior through elapsedTicks and the no-argument
     * advance. It is recomputed at the start of every tick.
     */
    private long elapsed = 1;
    /**
     * Set by markDirty and cleared by save, so the host hears about a dirty machine only once
     * between saves.
     */
    private boolean dirty;
    /**
     * Cleared by unloaded, removed and discarded. Afterwards tick, wake, capability, runAction and
     * list do nothing.
     */
    private boolean valid = true;
    // Ticks to catch up on when loaded.
    long pendingCatchUp;
    // Coalesced resource changes, flushed by a task posted to the host.
    @Nullable private Map<ResourceVariant, Long> pendingInserted;
    @Nullable private Map<ResourceVariant, Long> pendingExtracted;

    MachineInstanceImpl(@NotNull MachineServices services, @NotNull MachineHost host,
                        @NotNull MachineType type, @NotNull WorldPosition position,
                        @NotNull Direction facing) {
        this.services = services;
        this.host = host;
        this.type = type;
        this.position = position;
        this.facing = facing;
        // lastTick is read first because both the handoff sequence and the random seed are derived
        // from it.
        this.lastTick = host.gameTime(position.world());
        this.sequence = HandoffService.firstSequence(lastTick);
        this.process = new TransactionalValue<>(null, this::markDirty);
        this.escrow = new TransactionalValue<>(Map.of(), this::markDirty);
        this.dedupe = new TransactionalValue<>(List.of(), this::markDirty);
        // Seeded from position, type and load time.
        this.random = new MachineRandom(seed(position, type) * 31 + lastTick);

        // A single listener is shared by every slot. Any insert or extract marks the machine
        // dirty, tells the host and the networks, queues a resources event and wakes the machine
        // with the matching reason.
        MachineSlot.Listener listener = new MachineSlot.Listener() {
            @Override
            public void inserted(@NotNull ResourceVariant variant, long amount) {
                markDirty();
                host.contentsChanged(MachineInstanceImpl.this);
                resourcesChanged(variant, amount, true);
                wake(WakeReason.RESOURCE_INSERTED);
                services.networks().machineActivity(position);
            }

            @Override
            public void extracted(@NotNull ResourceVariant variant, long amount) {
                markDirty();
                host.contentsChanged(MachineInstanceImpl.this);
                resourcesChanged(variant, amount, false);
                wake(WakeReason.RESOURCE_EXTRACTED);
                services.networks().machineActivity(position);
            }
        };
        // Each capacity lambda is evaluated again on every call. Option reloads, overrides and
        // upgrade changes therefore take effect without rebuilding any slot.
        for (StorageDefinition storage : type.storages()) {
            List<MachineSlot> slots = new ArrayList<>(storage.slots());
            for (int i = 0; i < storage.slots(); i++) {
                // Reads the options value for this storage id and falls back to the capacity
                // declared in the definition.
                LongSupplier declared = () -> options().capacity(storage.id(), storage.capacity());
                // The capacity modifier binds to the declared value; a runtime override is
                // deliberate configuration and stays untouched by upgrades.
                LongSupplier base = storage.capacityModifier() == null
                        ? declared
                        : () -> Modifiers.apply(storage.capacityModifier(), declared.getAsLong(), modifiers);
                // Resolution order is the runtime override, then the upgrade-modified value, then
                // the options or declared value. Example: with a declared 1000 and an override of
                // 500, the slot reports 500 whatever upgrades are installed.
                LongSupplier capacity = () -> {
                    Long override = capacities.get(storage.id());
                    return override != null ? override : base.getAsLong();
                };
                // The slot filter tests each variant against the storage definition's filter,
                // using the current tag service.
                slots.add(new MachineSlot(capacity, variant -> storage.filter().test(variant, services.tags()), listener));
            }
            storages.put(storage.id(), new MachineStorage(storage, slots));
        }
        for (PortDefinition port : type.ports()) {
            // The port's storage is looked up by id. The handler receives that storage plus
            // suppliers for tags, game time and the current per-tick rate.
            MachineStorage storage = storages.get(port.storage());
            ports.add(new PortHandler(port, storage, services::tags,
                    () -> host.gameTime(position.world()),
                    () -> {
                        // The rate comes from options, falling back to the port definition, and is
                        // then passed through the transfer-rate modifier.
                        long rate = options().portRate(port.id(), port.ratePerTick());
                        // Unlimited stays unlimited: upgrades modify a number, infinity is no number.
                        return rate == Long.MAX_VALUE ? Long.MAX_VALUE
                                : Modifiers.apply(StandardModifiers.TRANSFER_RATE, rate, modifiers);
                    }));
        }
        // Every declared key starts at its default value, which also makes it known to
        // requireDeclared.
        for (MachineDataKey<?> key : type.data()) {
            data.put(key, key.defaultValue());
        }
        // The behavior is created only after storages, ports and data exist. rebuildSides runs
        // last because it needs both the ports and the facing.
        this.behavior = type.behavior().create(type);
        rebuildSides();
    }

    /**
     * Mixes the world name hash, the block coordinates and the type key hash with a multiplier of
     * 31. The same type at the same position therefore gets the same seed, and the constructor
     * then adds the load time.
     */
    private static long seed(WorldPosition position, MachineType type) {
        long seed = position.world().asString().hashCode();
        seed = seed * 31 + position.position().x();
        seed = seed * 31 + position.position().y();
        seed = seed * 31 + position.position().z();
        return seed * 31 + type.key().asString().hashCode();
    }

    /**
     * Groups enabled ports by the absolute direction of each of their relative sides under the
     * current facing. A side served by one port gets that handler directly; a side served by
     * several gets a CombinedResourceHandler over them in port order. Disabled ports add nothing,
     * so their sides can be left without any handler.
     */
    private void rebuildSides() {
        sideHandlers.clear();
        Map<Direction, List<ResourceHandler>> bySide = new EnumMap<>(Direction.class);
        for (PortHandler port : ports) {
            if (port.direction() == PortDirection.DISABLED) {
                continue;
            }
            for (RelativeSide relative : port.sides()) {
                bySide.computeIfAbsent(relative.toAbsolute(facing), ignored -> new ArrayList<>()).add(port);
            }
        }
        bySide.forEach((side, handlers) -> sideHandlers.put(side,
                handlers.size() == 1 ? handlers.getFirst() : new CombinedResourceHandler(handlers)));
    }

    // --- LoadedMachine → host/handoff -------------------------------------

    void loaded() {
        // onLoad runs first, so the behavior can set itself up before any catch-up happens.
        runBehavior(() -> behavior.onLoad(context));
        // Catch-up runs only when pendingCatchUp was set before loading. Example: pendingCatchUp
        // 200, plus a scheduled sleep whose lastTick lies 50 ticks back, gives catchUp 250 elapsed
        // ticks.
        if (pendingCatchUp > 0) {
            long slept = countSleptTicks ? Math.max(0, gameTimeNow() - lastTick) : 0;
            long elapsed = pendingCatchUp + slept;
            pendingCatchUp = 0;
            lastTick = gameTimeNow();
            // ticking is set so that state requests made during catchUp are recorded instead of
            // applied. They are then discarded and the machine is forced ACTIVE.
            ticking = true;
            try {
                runBehavior(() -> behavior.catchUp(context, elapsed));
            } finally {
                ticking = false;
            }
            requestedState = null;
            applyState(SchedulerState.ACTIVE, -1);
        }
        // Handoff resumes and the networks are told only after the behavior has loaded and caught
        // up.
        services.handoff().resume(this);
        services.networks().machineChanged(position);
        postLifecycle(MachineEvents.MACHINE_LOAD);
    }

    void unloaded() {
        // The behavior hears about the unload before valid is cleared, so its own Context calls
        // still see a valid machine.
        runBehavior(() -> behavior.onUnload(context));
        valid = false;
        services.networks().machineChanged(position);
        postLifecycle(MachineEvents.MACHINE_UNLOAD);
    }

    /** Called when the machine is removed; returns the stacks it should drop. */
    List<ResourceStack> removed() {
        // Drops are gathered from every non-empty slot view, from the running process and from
        // escrow entries that are returning.
        runBehavior(() -> behavior.onRemove(context));
        valid = false;
        services.handoff().removed(this);
        List<ResourceStack> drops = new ArrayList<>();
        storages.values().forEach(storage -> {
            for (StorageView view : storage.views()) {
                if (!view.isEmpty()) {
                    drops.add(view.variant().stack(view.amount()));
                }
            }
        });
        ProcessState running = process.get();
        if (running != null) {
            // Blocked outputs are no longer in any slot, so they drop from here.
            drops.addAll(running.status() == ProcessStatus.OUTPUT_BLOCKED ? running.outputs() : running.inFlight());
        }
        // Only escrow entries marked as returning drop their stacks here; the others are not
        // added.
        for (Escrow pending : Objects.requireNonNull(escrow.get()).values()) {
            if (pending.returning()) {
                drops.addAll(pending.stacks());
            }
        }
        services.networks().machineChanged(position);
        postLifecycle(MachineEvents.MACHINE_REMOVE);
        return drops;
    }

    private void resourcesChanged(ResourceVariant variant, long amount, boolean inserted) {
        // Nothing is collected when no one listens.
        if (!services.events().hasListeners(MachineEvents.RESOURCES_CHANGED, EventPhase.POST)) {
            return;
        }
        // Computed before either map is created, so only the change that starts a batch posts the
        // flush task. Example: inserting 4 and then 6 of one variant before the flush yields a
        // single inserted entry of 10.
        boolean first = pendingInserted == null && pendingExtracted == null;
        if (inserted) {
            if (pendingInserted == null) {
                pendingInserted = new LinkedHashMap<>();
            }
            pendingInserted.merge(variant, amount, Long::sum);
        } else {
            if (pendingExtracted == null) {
                pendingExtracted = new LinkedHashMap<>();
            }
            pendingExtracted.merge(variant, amount, Long::sum);
        }
        if (first) {
            // The first change schedules one flush for everything collected until it runs.
            host.post(position, this::flushResourceEvents);
        }
    }

    private void flushResourceEvents() {
        // The maps are wrapped first and the fields nulled afterwards. The event keeps this batch,
        // while later changes start new maps and schedule a new flush.
        Map<ResourceVariant, Long> in = pendingInserted == null ? Map.of()
                : Collections.unmodifiableMap(pendingInserted);
        Map<ResourceVariant, Long> out = pendingExtracted == null ? Map.of()
                : Collections.unmodifiableMap(pendingExtracted);
        pendingInserted = null;
        pendingExtracted = null;
        services.events().post(MachineEvents.RESOURCES_CHANGED, EventPhase.POST,
                new MachineEvents.Resources(this, in, out));
    }

    /**
     * The comparator signal of this machine: 1 to 15 by fill, 0 when there is nothing to
     * read (no stored resources, or only locked slots).
     */
    public int comparatorSignal() {
        // Averages fill over all slots, counting only slots that are unlocked, non-empty and of
        // positive capacity, each capped at 1. Example: two slots, one half full and one empty,
        // give 0.5 / 2 * 14 = 3.5, floored to 3, plus 1 = signal 4. Every slot full gives 15.
        double fill = 0;
        int slots = 0;
        boolean any = false;
        for (MachineStorage storage : storages.values()) {
            for (MachineSlot slot : storage.slots()) {
                slots++;
                // Locked slots hold unknown contents and are skipped.
                if (slot.lockedData() == null && !slot.isEmpty() && slot.capacity() > 0) {
                    fill += Math.min(1.0, (double) slot.amount() / slot.capacity());
                    any = true;
                }
            }
        }
        // With no slots or nothing readable the signal is 0, so 1 stays the lowest signal for any
        // stored content.
        if (slots == 0 || !any) {
            return 0;
        }
        return (int) Math.floor(fill / slots * 14.0) + 1;
    }

    /**
     * Drops every preserved unknown entry: process, upgrades, escrow, storages and their
     * slot locks, capacity overrides, sides, and undeclared data keys.
     *
     * @return how many unknown entries were dropped
     */
    public int purgeUnknown() {
        // The count starts with data, storages, upgrades, escrow and the process entry. Capacity
        // overrides are cleared without being counted.
        int purged = unknownData.size() + unknownStorages.size() + unknownUpgrades.size()
                + unknownEscrow.size() + (unknownProcess == null ? 0 : 1);
        unknownData.clear();
        unknownStorages.clear();
        unknownUpgrades.clear();
        unknownEscrow.clear();
        unknownProcess = null;
        unknownCapacities.clear();
        // Unknown sides are not slot locks and are not counted.
        unknownSides.clear();
        // Every locked slot is unlocked and adds one to the count.
        for (MachineStorage storage : storages.values()) {
            for (MachineSlot slot : storage.slots()) {
                if (slot.lockedData() != null) {
                    slot.unlock();
                    purged++;
                }
            }
        }
        if (purged > 0) {
            // Unlocking does not fire the slot listener, so the machine is woken here.
            markDirty();
            wake(WakeReason.RESOURCE_EXTRACTED);
        }
        return purged;
    }

    /**
     * Whether breaking this machine would destroy contents — a running or blocked process,
     * installed upgrades, or anything unknown and preserved as data.
     */
    public boolean holdsContents() {
        // These are checked first because they hold contents that no slot shows.
        if (process.get() != null || !upgrades.isEmpty() || !unknownData.isEmpty()
                || !unknownStorages.isEmpty() || !unknownUpgrades.isEmpty() || unknownProcess != null) {
            return true;
        }
        for (MachineStorage storage : storages.values()) {
            for (MachineSlot slot : storage.slots()) {
                // An empty locked slot still counts: breaking would destroy its lock data.
                if (!slot.isEmpty() || slot.lockedData() != null) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Whether unreturned escrowed resources remain (includes preserved unknowns). */
    public boolean hasEscrow() {
        // escrow.get() is expected to be non-null here, since it starts as an empty map.
        return !Objects.requireNonNull(escrow.get()).isEmpty() || !unknownEscrow.isEmpty();
    }

    /** The current game time of this machine's world. */
    long gameTime() {
        return gameTimeNow();
    }

    /** Unloads the behavior and invalidates this instance without further notifications. */
    void discarded() {
        // Works like unloaded, but without telling the networks or posting the unload event.
        runBehavior(() -> behavior.onUnload(context));
        valid = false;
    }

    void postLifecycle(EventType<MachineEvents.Lifecycle> type) {
        // The event object is built only when a POST listener exists.
        if (services.events().hasListeners(type, EventPhase.POST)) {
            services.events().post(type, EventPhase.POST, new MachineEvents.Lifecycle(this));
        }
    }

    // --- ticking (owner thread) --------------------------------------------

    public boolean isValid() {
        return valid;
    }

    /**
     * Runs one tick if the machine is valid and active.
     */
    public void tick() {
        // Both checks run before the clock is read. An inactive machine does not advance lastTick,
        // so its slept time can be counted when it resumes.
        if (!valid) {
            return;
        }
        if (state != SchedulerState.ACTIVE) {
            return;
        }
        long now = gameTimeNow();
        // Example: after wakeIn(20) at time 100 and a tick at 120, elapsed is 20. In plain ACTIVE
        // running it is 1, or 0 when the tick repeats at the same game time.
        elapsed = countSleptTicks ? Math.max(0, now - lastTick) : (now > lastTick ? 1 : 0);
        lastTick = now;
        countSleptTicks = false;
        // Clears any request left over from outside the tick, so only requests made during this
        // tick are applied.
        requestedState = null;
        ticking = true;
        try {
            // The wake reason is consumed before onWake runs, so a failure inside onWake does not
            // deliver it a second time.
            WakeReason wake = pendingWake;
            pendingWake = null;
            if (wake != null) {
                behavior.onWake(context, wake);
            }
            behavior.tick(context);
        } catch (RuntimeException exception) {
            // A failing behavior puts its machine to sleep instead of propagating.
            services.logger().logError("[machines]", "Machine %type% at %position% failed",
                    exception, logPlaceholders());
            lastError = new MachineError.Generic(MachineEngineKeys.key("behavior_failed"),
                    "The machine behavior threw " + exception.getClass().getSimpleName()
                            + ": " + exception.getMessage(), Map.of());
            requestedState = SchedulerState.SLEEPING;
            requestedWakeAt = -1;
        } finally {
            ticking = false;
        }
        // Applied after ticking is cleared, so applyState runs outside the recording mode. Without
        // any request the machine stays ACTIVE.
        if (requestedState != null) {
            applyState(requestedState, requestedWakeAt);
        }
    }

    /** Called by the host when the wake timer reaches this instance. */
    public void timerFired(long gameTime) {
        // The timer is ignored when no wake time is set or when the machine has already woken by
        // another route.
        if (!valid || wakeAt < 0 || state == SchedulerState.ACTIVE) {
            return;
        }
        // Example: with wakeAt 120, a firing at 118 reschedules the wake for 120.
        if (gameTime < wakeAt) {
            host.scheduleWake(this, wakeAt); // fired early: schedule again
            return;
        }
        wake(WakeReason.TIMER);
    }

    /**
     * Moves to the new state and sets wakeAt, which is never kept for ACTIVE. It schedules the
     * host timer when there is a wake time and marks the machine dirty. The host is notified only
     * when the machine enters or leaves ACTIVE.
     */
    private void applyState(SchedulerState newState, long newWakeAt) {
        boolean wasActive = state == SchedulerState.ACTIVE;
        // Leaving BLOCKED for anything else clears the error it was blocked on.
        if (newState != SchedulerState.BLOCKED) {
            clearBlocked();
        }
        this.state = newState;
        this.wakeAt = newState == SchedulerState.ACTIVE ? -1 : newWakeAt;
        // Only a scheduled sleep counts its slept ticks.
        this.countSleptTicks = newState == SchedulerState.SCHEDULED;
        if (wakeAt >= 0) {
            host.scheduleWake(this, wakeAt);
        }
        markDirty();
        if (wasActive != (newState == SchedulerState.ACTIVE)) {
            host.activityChanged(this);
        }
    }

    private void clearBlocked() {
        // Only the error this state was entered with may clear itself; a different error set since stays.
        if (blockedBy != null && lastError == blockedBy) {
            lastError = null;
        }
        blockedBy = null;
    }

    /** Restores the saved schedule, with the wake time relative to now. */
    void restoreSchedule(SchedulerState state, long wakeIn, long sinceTick) {
        // wakeIn and sinceTick are saved as durations and are turned back into absolute times
        // against the current game time. Example: wakeIn 30 restored at time 1000 gives a wake at
        // 1030.
        long now = gameTimeNow();
        this.state = state;
        this.lastTick = now - sinceTick;
        this.countSleptTicks = state == SchedulerState.SCHEDULED;
        this.wakeAt = wakeIn >= 0 ? now + wakeIn : -1;
        if (this.wakeAt >= 0) {
            host.scheduleWake(this, wakeAt);
        }
    }

    @Override
    public void wake(@NotNull WakeReason reason) {
        // state.wakesOn decides which reasons wake each state. A refused reason leaves everything
        // unchanged.
        if (!valid || !state.wakesOn(reason)) {
            return;
        }
        // The machine becomes ACTIVE with no timer. The reason is queued for onWake and kept for
        // inspection.
        clearBlocked();
        this.state = SchedulerState.ACTIVE;
        this.wakeAt = -1;
        this.pendingWake = reason;
        this.lastWakeReason = reason;
        markDirty();
        host.activityChanged(this);
    }

    void markDirty() {
        // The host needs only one notice per dirty period, and save clears the flag.
        if (dirty) {
            return;
        }
        dirty = true;
        host.markDirty(this);
    }

    private long gameTimeNow() {
        return host.gameTime(position.world());
    }

    /**
     * Lifecycle hooks go through here, so a failure is logged and does not stop the caller's later
     * steps, such as clearing valid.
     */
    private void runBehavior(Runnable action) {
        try {
            action.run();
        } catch (RuntimeException exception) {
            services.logger().logError("[machines]", "Machine %type% at %position% failed",
                    exception, logPlaceholders());
        }
    }

    // --- MachineInstance ------------------------------------------------------

    @Override
    @NotNull
    public MachineType type() {
        return type;
    }

    @Override
    @NotNull
    public WorldPosition position() {
        return position;
    }

    @NotNull
    private Placeholder logPlaceholders() {
        return Placeholder.of("type", type.key().asString(), "position", String.valueOf(position));
    }

    @Override
    @Nullable
    public MachineInstanceImpl instance() {
        return this;
    }

    /** Drops the cached options and wakes the machine. */
    public void optionsReloaded() {
        // Clearing the cache makes the next options() call read from the host again.
        options = null;
        wake(WakeReason.CONFIG_CHANGED);
    }

    @NotNull
    BlockOptions options() {
        // The volatile field is read once, so the check and the return use the same value.
        BlockOptions cached = options;
        if (cached != null) {
            return cached;
        }
        BlockOptions fresh = host.options(position);
        // Empty options are not cached.
        if (!fresh.isEmpty()) {
            options = fresh;
        }
        return fresh;
    }

    @Override
    @NotNull
    public Direction facing() {
        return facing;
    }

    /** Changes the facing and rebuilds the side handlers. */
    public void setFacing(@NotNull Direction facing) {
        // Setting the same facing does nothing, which avoids a side rebuild, a network update and
        // a wake.
        if (this.facing == facing) {
            return;
        }
        this.facing = facing;
        rebuildSides();
        services.networks().machineChanged(position);
        markDirty();
        wake(WakeReason.CONFIG_CHANGED);
    }

    @Override
    @NotNull
    public SchedulerState schedulerState() {
        return state;
    }

    @Override
    @Nullable
    public WakeReason lastWakeReason() {
        return lastWakeReason;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    @Nullable
    public MachineError lastError() {
        return lastError;
    }

    @Override
    @NotNull
    public MachineContext context() {
        return context;
    }

    @NotNull
    public MachineServices services() {
        return services;
    }

    @Override
    @SuppressWarnings("unchecked")
    @NotNull
    public <T> Optional<T> capability(@NotNull CapabilityType<T> type, @Nullable Direction side) {
        if (!valid) {
            return Optional.empty();
        }
        // An exposed handler wins; otherwise the ports enabled at the requested side answer.
        if (type.equals(Capabilities.RESOURCE_HANDLER)) {
            ResourceHandler exposed = this.exposed;
            if (side != null && exposed != null) {
                return Optional.of((T) exposed);
            }
            // With a null side no resource handler is offered, whether or not one is exposed.
            return side == null ? Optional.empty() : Optional.ofNullable((T) sideHandlers.get(side));
        }

        for (CapabilityBinding<?> binding : this.type.capabilities()) {
            if (!binding.type().equals(type)) {
                continue;
            }
            // A binding with no sides is exposed everywhere, including for a null side. Otherwise
            // the requested side must match one of its relative sides under the current facing.
            boolean exposed = binding.sides().isEmpty()
                    || side != null && binding.sides().stream().anyMatch(relative -> relative.toAbsolute(facing) == side);
            if (exposed) {
                // The first matching exposed binding wins. Its object is made once by the factory
                // and reused for later queries.
                Object value = capabilities.computeIfAbsent(binding, b -> b.factory().apply(context));
                return Optional.of(type.type().cast(value));
            }
        }
        return Optional.empty();
    }

    @Override
    @NotNull
    public List<InstalledUpgrade> upgrades() {
        // Returns a new list in installation order on each call.
        List<InstalledUpgrade> installed = new ArrayList<>();
        upgrades.forEach((upgrade, count) -> installed.add(new InstalledUpgrade(upgrade, count)));
        return installed;
    }

    @Override
    @NotNull
    public Result<Integer> upgradeRoom(@NotNull UpgradeType upgrade) {
        // The upgrade must be registered, accepted by this type, fit a free slot if it is new, and
        // stay below its max stack. The result is how many more can be installed. Example:
        // maxStack 4 with 1 installed gives 3.
        if (!services.registries().registry(Registries.UPGRADE_TYPE).containsValue(upgrade)) {
            return Result.err(new MachineError.MissingResource(Registries.UPGRADE_TYPE.key(), upgrade.key()));
        }
        if (!type.acceptsUpgrade(upgrade)) {
            return Result.err(new MachineError.InvalidConfiguration(
                    type.key().asString() + " does not accept " + upgrade.key().asString(), Map.of()));
        }
        int current = upgrades.getOrDefault(upgrade, 0);
        // An accepted upgrade must still respect the slot budget.
        if (current == 0 && upgrades.size() >= type.upgradeSlots()) {
            return Result.err(new MachineError.InvalidConfiguration(
                    "All " + type.upgradeSlots() + " upgrade slots are used", Map.of()));
        }
        if (current >= upgrade.maxStack()) {
            return Result.err(new MachineError.InvalidConfiguration(
                    "At most " + upgrade.maxStack() + " " + upgrade.key().asString() + " can be installed",
                    Map.of()));
        }
        return Result.ok(upgrade.maxStack() - current);
    }

    @Override
    @NotNull
    public Result<InstalledUpgrade> installUpgrade(@NotNull UpgradeType upgrade, int count) {
        // A count below one is a caller error, so it throws rather than returning an error result.
        if (count < 1) {
            throw new IllegalArgumentException("count must be at least 1");
        }
        Result<Integer> room = upgradeRoom(upgrade);
        if (room.isErr()) {
            return Result.err(room.error());
        }
        // Example: with room for 3, a count of 5 fails and nothing is installed.
        if (count > room.value()) {
            return Result.err(new MachineError.InvalidConfiguration(
                    "At most " + upgrade.maxStack() + " " + upgrade.key().asString() + " can be installed",
                    Map.of()));
        }
        int current = upgrades.getOrDefault(upgrade, 0);
        // put on an existing key keeps its position in the LinkedHashMap, so installation order is
        // preserved.
        upgrades.put(upgrade, current + count);
        upgradesChanged();
        postUpgrade(upgrade, current, current + count);
        return Result.ok(new InstalledUpgrade(upgrade, current + count));
    }

    @Override
    public int removeUpgrade(@NotNull UpgradeType upgrade, int count) {
        // The count is clamped between zero and the installed amount. Example: with 3 installed, a
        // count of 5 removes all 3 and deletes the entry; a negative count removes nothing.
        int current = upgrades.getOrDefault(upgrade, 0);
        int removed = Math.min(current, Math.max(0, count));
        // Nothing changed, so there is no modifier rebuild, wake or event.
        if (removed == 0) {
            return 0;
        }
        if (current == removed) {
            upgrades.remove(upgrade);
        } else {
            upgrades.put(upgrade, current - removed);
        }
        upgradesChanged();
        postUpgrade(upgrade, current, current - removed);
        return removed;
    }

    @Override
    @NotNull
    public MachineAction.Outcome runAction(@NotNull String id, @NotNull MachineAction.Click click) {
        // The action id is checked before validity, so an unknown id is refused even on an invalid
        // machine.
        MachineAction action = type.actions().get(id);
        if (action == null) {
            return MachineAction.Outcome.refused(Component.translatable(
                    "machineengine.machine.no_action", "This machine has no action %s",
                    Component.text(id)));
        }
        if (!isValid()) {
            // An action on an invalid machine does nothing.
            return MachineAction.Outcome.nothing();
        }
        MachineAction.Outcome outcome;
        try {
            outcome = action.run(context, click);
        } catch (RuntimeException exception) {
            // Internal details stay out of the reply; the log has them.
            services.logger().logError("[machines]", "Action %id% of machine %type% at %position% failed",
                    exception, Placeholder.builder().registerAll(logPlaceholders()).register("id", id).build());
            return MachineAction.Outcome.refused(Component.translatable(
                    "machineengine.machine.action_failed", "That did not work (see the server log)"));
        }
        // Only actions that did something are announced.
        if (outcome.done() && services.events().hasListeners(MachineEvents.ACTION, EventPhase.POST)) {
            services.events().post(MachineEvents.ACTION, EventPhase.POST,
                    new MachineEvents.Action(this, id, click, outcome));
        }
        return outcome;
    }

    @Override
    @NotNull
    public List<Map<String, String>> list(@NotNull String id) {
        MachineList list = type.lists().get(id);
        if (list == null || !isValid()) {
            return List.of();
        }
        try {
            // List.copyOf gives an unmodifiable snapshot of the rows the list produces.
            return List.copyOf(list.rows(context));
        } catch (RuntimeException exception) {
            services.logger().logError("[machines]", "List %id% of machine %type% at %position% failed",
                    exception, Placeholder.builder().registerAll(logPlaceholders()).register("id", id).build());
            return List.of();
        }
    }

    private void postUpgrade(UpgradeType upgrade, int previous, int current) {
        if (services.events().hasListeners(MachineEvents.UPGRADE_CHANGE, EventPhase.POST)) {
            services.events().post(MachineEvents.UPGRADE_CHANGE, EventPhase.POST,
                    new MachineEvents.Upgrade(this, upgrade, previous, current));
        }
    }

    void upgradesChanged() {
        // Modifiers are rebuilt before the wake, so the behavior sees the new values on its next
        // tick.
        refreshModifiers();
        markDirty();
        wake(WakeReason.UPGRADE_CHANGED);
    }

    void refreshModifiers() {
        // Each installed copy adds its modifiers again. Example: two of an upgrade with one
        // modifier add that modifier twice, and Modifiers.apply sees both.
        List<Modifier> all = new ArrayList<>();
        upgrades.forEach((upgrade, count) -> {
            for (int i = 0; i < count; i++) {
                all.addAll(upgrade.modifiers());
            }
        });
        modifiers = List.copyOf(all);
    }

    @Override
    @NotNull
    public MachineInspection inspect() {
        // Storage views and locked counts are listed per storage id. Only storages that have
        // locked slots appear in the locked map.
        Map<String, List<StorageView>> contents = new LinkedHashMap<>();
        Map<String, Integer> locked = new LinkedHashMap<>();
        storages.forEach((id, storage) -> {
            contents.put(id, storage.views());
            if (storage.lockedSlots() > 0) {
                locked.put(id, storage.lockedSlots());
            }
        });
        List<ResourceStack> escrowed = new ArrayList<>();
        // The stacks of every escrow entry are listed, whether returning or not.
        Objects.requireNonNull(escrow.get()).values().forEach(pending -> escrowed.addAll(pending.stacks()));
        ProcessState running = process.get();
        // Preserved unknown entries are listed by name.
        List<String> unknown = new ArrayList<>(unknownData.keySet());
        unknownStorages.keySet().forEach(id -> unknown.add("storage:" + id));
        if (unknownProcess != null) {
            unknown.add("process");
        }
        if (!unknownUpgrades.isEmpty()) {
            unknown.add("upgrades");
        }
        if (!unknownEscrow.isEmpty()) {
            unknown.add("escrow");
        }
        return new MachineInspection(type.key(), position, facing, false, state, lastWakeReason,
                lastError, contents, running == null ? null : running.view(), upgrades(),
                escrowed, locked, unknown);
    }

    /** Serializes the complete instance state. */
    @Override
    @NotNull
    public DataMap save(long gameTime) {
        // Clearing the flag lets the next change report the machine as dirty to the host again.
        dirty = false;
        return MachineCodec.encode(this, gameTime);
    }

    // --- handoff access ------------------------------------------------------

    @NotNull
    public MachineHost hostForHandoff() {
        return host;
    }

    @NotNull
    public Transaction openHandoffTransaction() {
        // Handoff code uses the same nesting rule as the machine's own transfers.
        return openTransaction();
    }

    @NotNull
    public Map<Route, Escrow> escrowForHandoff() {
        return Objects.requireNonNull(escrow.get());
    }

    public void setEscrowForHandoff(@NotNull Map<Route, Escrow> value, @NotNull TransactionContext transaction) {
        // The new map is set through the transactional value under the given transaction, which
        // also marks the machine dirty.
        escrow.set(value, transaction);
    }

    @NotNull
    public List<DedupeEntry> dedupeForHandoff() {
        return Objects.requireNonNull(dedupe.get());
    }

    public void setDedupeForHandoff(@NotNull List<DedupeEntry> value, @NotNull TransactionContext transaction) {
        dedupe.set(value, transaction);
    }

    /** Holds back pushes along a route for the given number of ticks. */
    public void backOff(@NotNull Route route, boolean targetMissing, long ticks) {
        // until is an absolute game time. push answers NO_TARGET or BUSY, depending on
        // targetMissing, until it passes. Example: backOff at time 500 for 40 ticks holds pushes
        // on that route until 540.
        backoff.put(route, new Backoff(gameTimeNow() + ticks, targetMissing));
    }

    private record Backoff(long until, boolean targetMissing) {
    }

    public long nextSequenceForHandoff() {
        // Marked dirty so the advanced counter gets saved. The current value is returned and then
        // incremented.
        markDirty();
        return sequence++;
    }

    Direction absolute(RelativeSide side) {
        return side.toAbsolute(facing);
    }

    @Override
    public String toString() {
        return "Machine[" + type.key().asString() + " at " + position + ", " + state + "]";
    }

    // --- what machine code may touch -------------------------------------------

    private final class Context implements MachineContext {
        @Override
        @NotNull
        public MachineInstance machine() {
            return MachineInstanceImpl.this;
        }

        @Override
        @NotNull
        public ResourceHandler storage(@NotNull String id) {
            MachineStorage storage = storages.get(id);
            if (storage == null) {
                throw new IllegalArgumentException(type.key().asString() + " has no storage '" + id + "'");
            }
            return storage;
        }

        @Override
        @SuppressWarnings("unchecked")
        @NotNull
        public <T> T get(@NotNull MachineDataKey<T> key) {
            // Every declared key gets an entry at construction, so an undeclared key throws
            // instead of returning null.
            requireDeclared(key);
            return (T) data.get(key);
        }

        @Override
        public <T> void set(@NotNull MachineDataKey<T> key, @NotNull T value) {
            requireDeclared(key);
            // A raw value previously preserved for this key is now superseded by the live one.
            boolean keptRaw = unknownData.remove(key.id()) != null;
            // data.put returns the previous value. The machine is marked dirty when the value
            // differs or a raw value was superseded; setting an equal value with nothing raw keeps
            // it clean.
            if (!Objects.equals(data.put(key, Objects.requireNonNull(value)), value) || keptRaw) {
                markDirty();
            }
        }

        private void requireDeclared(MachineDataKey<?> key) {
            if (!data.containsKey(key)) {
                throw new IllegalArgumentException(type.key().asString() + " does not declare data '" + key.id() + "'");
            }
        }

        @Override
        public long gameTime() {
            return gameTimeNow();
        }

        @Override
        public long elapsedTicks() {
            return elapsed;
        }

        @Override
        @NotNull
        public TransactionManager transactions() {
            return services.transactions();
        }

        @Override
        @NotNull
        public ResourceTags tags() {
            return services.tags();
        }

        @Override
        @NotNull
        public RegistryAccess registries() {
            return services.registries();
        }

        @Override
        @NotNull
        public RecipeLookup recipes() {
            return services.recipes();
        }

        @Override
        @NotNull
        public ProcessControl process() {
            return processes;
        }

        @Override
        public long modified(@NotNull ModifierType modifier, long base) {
            return Modifiers.apply(modifier, base, modifiers);
        }

        @Override
        @NotNull
        public RandomGenerator random() {
            return random;
        }

        @Override
        public void sleep() {
            request(SchedulerState.SLEEPING, -1);
        }

        @Override
        public void waitForInput() {
            request(SchedulerState.WAITING, -1);
        }

        @Override
        public void block(@NotNull MachineError reason, long retryTicks) {
            // Recorded as blockedBy so that leaving BLOCKED clears it again.
            lastError = reason;
            blockedBy = reason;
            // retryTicks of zero or less blocks without a timer, so only a wake reason that
            // BLOCKED accepts can resume it. Example: retry 40 at time 200 sets a wake at 240.
            request(SchedulerState.BLOCKED, retryTicks > 0 ? gameTimeNow() + retryTicks : -1);
        }

        @Override
        public void wakeIn(long ticks) {
            // Zero or less drops any state requested earlier in this tick.
            if (ticks <= 0) {
                requestedState = null;
                return;
            }
            // Example: wakeIn(20) at time 100 requests SCHEDULED with a wake at 120, and the slept
            // ticks then count toward elapsed.
            request(SchedulerState.SCHEDULED, gameTimeNow() + ticks);
        }

        // During a tick the request is applied when the tick ends; otherwise right away.
        private void request(SchedulerState requested, long wake) {
            if (ticking) {
                requestedState = requested;
                requestedWakeAt = wake;
            } else {
                applyState(requested, wake);
            }
        }

        @Override
        public void error(@Nullable MachineError error) {
            // Unlike block, this leaves blockedBy alone, so leaving BLOCKED clears this error only
            // if it is the same object that blocked.
            lastError = error;
        }

        @Override
        @NotNull
        public MachineEnvironment environment() {
            return host.environment(position);
        }

        @Override
        public void setPortDirection(@NotNull String id, @NotNull PortDirection direction) {
            // An unknown port id throws from port(). Unlike setPortSides, a direction change does
            // not mark the machine dirty or wake it.
            PortHandler port = port(id);
            if (port.direction() == direction) {
                return;
            }
            port.setDirection(direction);
            rebuildSides();
            host.portsChanged(MachineInstanceImpl.this);
            services.networks().machineChanged(position);
        }

        @Override
        @NotNull
        public PortDirection portDirection(@NotNull String id) {
            return port(id).direction();
        }

        @Override
        @NotNull
        public BlockOptions options() {
            return MachineInstanceImpl.this.options();
        }

        @Override
        public void setStorageCapacity(@NotNull String storage, long capacity) {
            requireStorage(storage);
            // A negative capacity removes the override and restores the declared or upgraded
            // value; otherwise it replaces any override. Example: setting an override of 500 to
            // 500 again returns 500 as the previous value, so nothing is marked.
            Long previous = capacity < 0 ? capacities.remove(storage) : capacities.put(storage, capacity);
            if (!Objects.equals(previous, capacity < 0 ? null : capacity)) {
                markDirty();
                wake(WakeReason.CONFIG_CHANGED);
            }
        }

        @Override
        public void exposeHandler(@Nullable ResourceHandler handler) {
            // Handlers are compared by identity, so exposing the same handler again does nothing.
            if (exposed == handler) {
                return;
            }
            exposed = handler;
            // Neighbors have to look up the handler again.
            services.networks().machineChanged(position);
        }

        @Override
        public void setPortSides(@NotNull String id, @NotNull Set<RelativeSide> sides) {
            PortHandler port = port(id);
            // Sides are compared as sets, so the same sides in another order change nothing.
            if (port.sides().equals(sides)) {
                return;
            }
            port.setSides(sides);
            rebuildSides();
            services.networks().machineChanged(position);
            host.portsChanged(MachineInstanceImpl.this);
            markDirty();
            wake(WakeReason.CONFIG_CHANGED);
        }

        @Override
        @NotNull
        public Set<RelativeSide> portSides(@NotNull String id) {
            return port(id).sides();
        }

        /**
         * Searches the ports linearly by definition id and throws when none matches.
         */
        private PortHandler port(String id) {
            for (PortHandler port : ports) {
                if (port.definition().id().equals(id)) {
                    return port;
                }
            }
            throw new IllegalArgumentException(type.key().asString() + " has no port '" + id + "'");
        }

        @Override
        public void setActive(boolean value) {
            // Only a real change reaches the host.
            if (active == value) {
                return;
            }
            active = value;
            markDirty();
            host.activeChanged(MachineInstanceImpl.this);
        }

        @Override
        @SuppressWarnings("unchecked")
        @NotNull
        public <T> Optional<T> neighbor(@NotNull RelativeSide side, @NotNull CapabilityType<T> type) {
            // The relative side is resolved with the current facing. The neighbor is queried from
            // the opposite direction, the face that touches this machine.
            Direction direction = absolute(side);
            WorldPosition target = position.relative(direction);
            if (!host.isOwnedByCurrentThread(target)) {
                // Positions owned by another thread are not touched: no handler.
                return Optional.empty();
            }
            MachineInstanceImpl neighbor = host.machineAt(target);
            if (neighbor != null) {
                return neighbor.capability(type, direction.opposite());
            }
            // Blocks that are not machines can only offer a resource handler.
            if (type != Capabilities.RESOURCE_HANDLER) {
                return Optional.empty();
            }
            // Non-machine blocks are asked through the host for a world handler on the touching
            // face, which may be absent.
            T world = (T) host.worldHandlerAt(target, direction.opposite());
            return Optional.ofNullable(world);
        }

        @Override
        @NotNull
        public PushResult push(@NotNull RelativeSide side, @NotNull String storageId,
                               @NotNull Predicate<ResourceVariant> filter, long maxAmount) {
            // storage() throws for an unknown storage id before any routing takes place.
            ResourceHandler source = storage(storageId);
            Direction direction = absolute(side);
            // The route names the neighbor position and the neighbor's face toward this machine.
            // The same key is used for escrow and for backoff.
            Route route = new Route(position.relative(direction), direction.opposite());
            // Pending returns retry before any new delivery may touch their stacks.
            if (Objects.requireNonNull(escrow.get()).containsKey(route)) {
                services.handoff().retryReturn(MachineInstanceImpl.this, route);
                return PushResult.BUSY;
            }
            // An expired backoff is removed and the push goes ahead normally.
            Backoff resting = backoff.get(route);
            if (resting != null) {
                if (gameTimeNow() < resting.until()) {
                    return resting.targetMissing() ? PushResult.NO_TARGET : PushResult.BUSY;
                }
                backoff.remove(route);
            }

            // A neighbor owned by this thread is served directly in one transaction; otherwise the
            // handoff service carries the request.
            if (host.isOwnedByCurrentThread(route.target())) {
                MachineInstanceImpl neighbor = host.machineAt(route.target());
                ResourceHandler target = neighbor != null
                        ? neighbor.capability(Capabilities.RESOURCE_HANDLER, route.side()).orElse(null)
                        : host.worldHandlerAt(route.target(), route.side());
                if (target == null) {
                    return PushResult.NO_TARGET;
                }
                try (Transaction transaction = openTransaction()) {
                    // The moved amount may be zero, and it is still reported as DELIVERED.
                    long moved = Transfers.move(source, target, filter, maxAmount, transaction).moved();
                    transaction.commit();
                    return new PushResult(PushResult.Kind.DELIVERED, moved);
                }
            }
            return services.handoff().send(MachineInstanceImpl.this, route, storageId, filter, maxAmount);
        }

        /**
         * Both views are created once per context and reused on every call.
         */
        private final World world = new World();
        private final Others others = new Others();

        @Override
        @NotNull
        public MachineWorld world() {
            return world;
        }

        @Override
        @NotNull
        public OtherMachines machines() {
            return others;
        }

        /**
         * Block positions from behavior code are taken to lie in this machine's own world.
         */
        private WorldPosition at(BlockPosition block) {
            return new WorldPosition(position.world(), block);
        }

        private final class World implements MachineWorld {
            @Override
            @Nullable
            public Key blockAt(@NotNull BlockPosition block) {
                return host.blockAt(at(block));
            }

            @Override
            @Nullable
            public WorldFluid fluidAt(@NotNull BlockPosition block) {
                return host.worldFluidAt(at(block));
            }

            @Override
            public float blockHardness(@NotNull BlockPosition block) {
                return host.worldBlockHardness(at(block));
            }

            @Override
            public int redstonePower() {
                // Redstone power is read at the machine's own position, not at a given block.
                return host.redstonePower(position);
            }

            @Override
            public boolean placeFluid(@NotNull BlockPosition block, @NotNull Key fluid) {
                return host.placeWorldFluid(at(block), fluid);
            }

            @Override
            public boolean takeFluid(@NotNull BlockPosition block) {
                return host.takeWorldFluid(at(block));
            }

            @Override
            public boolean placeBlock(@NotNull BlockPosition block, @NotNull Key key) {
                return host.placeWorldBlock(at(block), key);
            }

            @Override
            public boolean breakBlock(@NotNull BlockPosition block) {
                return host.breakWorldBlock(at(block));
            }

            @Override
            @NotNull
            public List<ResourceStack> collectItems(@NotNull BlockPosition block) {
                return host.collectWorldItems(at(block));
            }

            @Override
            public void setBlockProperty(@NotNull String property, @NotNull String value) {
                host.setBlockProperty(position, property, value);
            }

            @Override
            public void playSound(@NotNull Key sound, float volume, float pitch) {
                host.playSound(position, sound, volume, pitch);
            }

            @Override
            public void particleLine(@NotNull BlockPosition to, int color) {
                host.particleLine(position, at(to), color);
            }
        }

        private final class Others implements OtherMachines {
            @Override
            @NotNull
            public Optional<ResourceHandler> storage(@NotNull WorldPosition machine, @NotNull String storage) {
                if (!host.isOwnedByCurrentThread(machine)) {
                    // Machines owned by another thread are not reachable from here.
                    return Optional.empty();
                }
                MachineInstanceImpl other = host.machineAt(machine);
                // An unknown storage id on a reachable machine gives an empty result instead of
                // throwing, unlike Context.storage.
                return other == null || !other.storages.containsKey(storage)
                        ? Optional.empty() : Optional.of(other.storages.get(storage));
            }

            @Override
            public void wake(@NotNull WorldPosition machine) {
                if (!host.isOwnedByCurrentThread(machine)) {
                    return;
                }
                // Only a machine found at that position is woken, with the neighbor-changed
                // reason.
                MachineInstanceImpl other = host.machineAt(machine);
                if (other != null) {
                    other.wake(WakeReason.NEIGHBOR_CHANGED);
                }
            }
        }
    }

    // Nests in the current transaction when one is open, otherwise opens an outer one.
    Transaction openTransaction() {
        // Machine transfers join whatever transaction the caller already has open.
        TransactionContext current = services.transactions().current();
        return current == null ? services.transactions().openOuter() : current.openNested();
    }

    // --- process engine ----------------------------------------------------

    private final class Processes implements ProcessControl {
        @Override
        @Nullable
        public ProcessView current() {
            ProcessState running = process.get();
            return running == null ? null : running.view();
        }

        @Override
        @NotNull
        public Result<ProcessView> start(@NotNull ProcessingRecipe recipe, @NotNull ProcessBinding binding) {
            // Only one process can run at a time.
            if (process.get() != null) {
                return Result.err(new MachineError.InvalidConfiguration("A process is already running", Map.of()));
            }
            if (unknownProcess != null) {
                // A live process must not start over the preserved raw value and erase it.
                return Result.err(new MachineError.InvalidConfiguration(
                        "The saved process of this machine could not be loaded", Map.of()));
            }

            // Input and output storages are resolved before anything moves, so an unknown id
            // throws with the storages untouched.
            List<MachineStorage> inputs = binding.inputs().stream()
                    .map(MachineInstanceImpl.this::requireStorage).toList();
            // Fail early, not at delivery time: a binding that cannot deliver is a configuration bug.
            binding.outputs().forEach(MachineInstanceImpl.this::requireStorage);
            // All inputs are extracted in one transaction. Returning the error before commit
            // leaves the extraction uncommitted.
            try (Transaction transaction = openTransaction()) {
                List<ResourceStack> consumed = new ArrayList<>();
                for (ResourceMatcher input : recipe.inputs()) {
                    // Each recipe input is matched across the input storages in order, and the
                    // stacks taken are added to consumed.
                    long missing = extractMatching(inputs, input, transaction, consumed);
                    if (missing > 0) {
                        return Result.err(new MachineError.InsufficientResource(
                                recipe.key(), input.amount(), input.amount() - missing));
                    }
                }
                // The duration and each per-tick cost pass through the upgrade modifiers. A cost
                // modified to zero or less is dropped.
                long duration = context.modified(StandardModifiers.PROCESS_DURATION, recipe.duration());
                List<ResourceStack> costs = recipe.costPerTick().stream()
                        .map(cost -> cost.withAmount(context.modifiedCost(cost.type(), cost.amount())))
                        .filter(cost -> cost.amount() > 0)
                        .toList();
                // The chance is rolled once here, then the stack is plain in the outputs.
                List<ResourceStack> outputs = new ArrayList<>(recipe.outputs());
                for (ChanceOutput chance : recipe.chanceOutputs()) {
                    // Draws from the machine's seeded generator. Example: a chance of 0.25 adds
                    // the stack when the draw is below 0.25.
                    if (random.nextDouble() < chance.chance()) {
                        outputs.add(chance.stack());
                    }
                }
                ProcessState started = new ProcessState(recipe.key(), ProcessStatus.RUNNING,
                        0, duration, consumed, outputs, costs, binding);
                process.set(started, transaction);
                // The start event is posted only once the transaction commits.
                transaction.onCommit(() -> postProcess(MachineEvents.PROCESS_START, started));
                transaction.commit();
                return Result.ok(started.view());
            }
        }

        @Override
        @NotNull
        public ProcessStatus advance() {
            return advance(elapsed);
        }

        @Override
        @NotNull
        public ProcessStatus advance(long ticks) {
            if (ticks < 0) {
                throw new IllegalArgumentException("ticks must not be negative");
            }
            ProcessState running = process.get();
            if (running == null) {
                return ProcessStatus.IDLE;
            }
            // Routes on status. RUNNING or WAITING_FOR_COST continues progress, OUTPUT_BLOCKED
            // retries delivery and RETURNING retries the give-back. IDLE and COMPLETED are
            // returned unchanged.
            return switch (running.status()) {
                case RUNNING, WAITING_FOR_COST -> progress(running, ticks);
                case OUTPUT_BLOCKED -> deliver(running);
                case RETURNING -> giveBack(running);
                case IDLE, COMPLETED -> running.status();
            };
        }

        @Override
        @NotNull
        public ProcessStatus cancel() {
            ProcessState running = process.get();
            if (running == null) {
                return ProcessStatus.IDLE;
            }
            if (running.status() == ProcessStatus.OUTPUT_BLOCKED) {
                // Outputs already left the inputs: delivering them is the only consistent "cancel".
                return deliver(running);
            }
            // Any other status turns into RETURNING with its in-flight stacks and tries to put
            // them back right away.
            return giveBack(running.withInFlight(ProcessStatus.RETURNING, running.inFlight()));
        }

        private ProcessStatus progress(ProcessState running, long ticks) {
            // Steps stop at the duration. Example: duration 100, progress 95 and 10 ticks give 5
            // steps.
            long steps = Math.min(ticks, running.duration() - running.progress());
            long progress = running.progress();
            ProcessStatus status = ProcessStatus.RUNNING;

            if (!running.costPerTick().isEmpty()) {
                List<MachineStorage> costs = running.binding().costStorages().stream()
                        .map(MachineInstanceImpl.this::requireStorage).toList();
                // Each step pays its full cost in its own transaction. The first unpaid step stops
                // progress and sets WAITING_FOR_COST, keeping the steps already paid. Example:
                // costs affordable for 3 of 5 steps add 3 to progress.
                for (long i = 0; i < steps; i++) {
                    if (!pay(costs, running.costPerTick())) {
                        status = ProcessStatus.WAITING_FOR_COST;
                        break;
                    }
                    progress++;
                }
            } else {
                progress += steps;
            }

            ProcessState updated = running.with(status, progress);
            // Reaching the duration goes straight to delivery within the same call.
            if (progress >= running.duration()) {
                return deliver(updated);
            }
            // Only a changed record is written, so a call with zero ticks marks nothing dirty.
            if (!updated.equals(running)) {
                try (Transaction transaction = openTransaction()) {
                    process.set(updated, transaction);
                    transaction.commit();
                }
            }
            return status;
        }

        /**
         * Each cost is drawn from the storages in order until it is covered. Example: a cost of 10
         * with 4 in the first storage and 8 in the second takes 4 and then 6.
         */
        private boolean pay(List<MachineStorage> storages, List<ResourceStack> costs) {
            try (Transaction transaction = openTransaction()) {
                for (ResourceStack cost : costs) {
                    long missing = cost.amount();
                    for (MachineStorage storage : storages) {
                        if (missing == 0) {
                            break;
                        }
                        missing -= storage.extract(cost.variant(), missing, transaction);
                    }
                    if (missing > 0) {
                        return false; // aborts: a failed tick must not consume partial costs
                    }
                }
                transaction.commit();
                return true;
            }
        }

        private ProcessStatus deliver(ProcessState finished) {
            // Every output stack must fit across the output storages, filled in order, or none of
            // them is delivered.
            List<MachineStorage> outputs = finished.binding().outputs().stream()
                    .map(MachineInstanceImpl.this::requireStorage).toList();
            try (Transaction transaction = openTransaction()) {
                boolean fits = true;
                for (ResourceStack stack : finished.outputs()) {
                    long left = stack.amount();
                    for (MachineStorage output : outputs) {
                        if (left == 0) {
                            break;
                        }
                        left -= output.insert(stack.variant(), left, transaction);
                    }
                    if (left > 0) {
                        fits = false;
                        break;
                    }
                }
                if (!fits) {
                    // Nothing moves: the partial delivery is undone wholesale, the process waits.
                    transaction.abort();
                    try (Transaction blocked = openTransaction()) {
                        // The blocked status is stored in a fresh transaction because the delivery
                        // transaction was aborted. Progress stays at the duration, so the next
                        // advance retries delivery.
                        process.set(finished.with(ProcessStatus.OUTPUT_BLOCKED, finished.duration()), blocked);
                        blocked.commit();
                    }
                    return ProcessStatus.OUTPUT_BLOCKED;
                }
                // Clearing the process and inserting the outputs commit together, and the complete
                // event fires after the commit.
                process.set(null, transaction);
                ProcessState completed = finished.with(ProcessStatus.COMPLETED, finished.duration());
                transaction.onCommit(() -> postProcess(MachineEvents.PROCESS_COMPLETE, completed));
                transaction.commit();
                return ProcessStatus.COMPLETED;
            }
        }

        /**
         * Stacks go back into the input storages in order, and whatever does not fit stays in
         * flight. Example: 10 in flight with room for 6 leaves 4, and the status stays RETURNING.
         * An empty remainder clears the process and reports IDLE.
         */
        private ProcessStatus giveBack(ProcessState returning) {
            List<MachineStorage> inputs = returning.binding().inputs().stream()
                    .map(MachineInstanceImpl.this::requireStorage).toList();
            try (Transaction transaction = openTransaction()) {
                List<ResourceStack> left = new ArrayList<>();
                for (ResourceStack stack : returning.inFlight()) {
                    long remaining = stack.amount();
                    for (MachineStorage input : inputs) {
                        if (remaining == 0) {
                            break;
                        }
                        remaining -= input.insert(stack.variant(), remaining, transaction);
                    }
                    if (remaining > 0) {
                        left.add(stack.withAmount(remaining));
                    }
                }
                process.set(left.isEmpty() ? null : returning.withInFlight(ProcessStatus.RETURNING, left),
                        transaction);
                transaction.commit();
                return left.isEmpty() ? ProcessStatus.IDLE : ProcessStatus.RETURNING;
            }
        }

        private void postProcess(EventType<MachineEvents.Process> type, ProcessState state) {
            if (services.events().hasListeners(type, EventPhase.POST)) {
                services.events().post(type, EventPhase.POST,
                        new MachineEvents.Process(MachineInstanceImpl.this, state.view()));
            }
        }
    }

    // Only sides that differ from the port definition are returned.
    Map<String, Set<RelativeSide>> configuredSides() {
        // Only ports whose sides differ from their definition are returned; a port still on its
        // defined sides is left out.
        Map<String, Set<RelativeSide>> configured = new LinkedHashMap<>();
        for (PortHandler port : ports) {
            if (!port.sides().equals(port.definition().sides())) {
                configured.put(port.definition().id(), port.sides());
            }
        }
        return configured;
    }

    boolean hasPort(String id) {
        return ports.stream().anyMatch(port -> port.definition().id().equals(id));
    }

    /**
     * Applies the saved sides to every port with this id, then rebuilds the side map once. An
     * unknown id changes nothing except the rebuild.
     */
    void loadSides(String id, Set<RelativeSide> sides) {
        for (PortHandler port : ports) {
            if (port.definition().id().equals(id)) {
                port.setSides(sides);
            }
        }
        rebuildSides();
    }

    MachineStorage requireStorage(String id) {
        MachineStorage storage = storages.get(id);
        if (storage == null) {
            throw new IllegalArgumentException(type.key().asString() + " has no storage '" + id + "'");
        }
        return storage;
    }

    // Takes up to the matcher's amount from matching stacks, records what was taken as
    // concrete stacks in consumed, and returns the amount still missing.
    private long extractMatching(List<MachineStorage> storages, ResourceMatcher matcher,
                                 TransactionContext transaction, List<ResourceStack> consumed) {
        // Example: a matcher for 8 over views holding 5 and 10 matching items takes 5 and then 3,
        // adds two stacks to consumed and returns 0. With only 5 present it returns 3.
        long missing = matcher.amount();
        var tags = services.tags();
        for (MachineStorage storage : storages) {
            for (StorageView view : storage.views()) {
                if (missing == 0) {
                    return 0;
                }
                if (view.isEmpty() || !matcher.matches(view.variant(), tags)) {
                    continue;
                }
                long extracted = storage.extract(view.variant(), Math.min(missing, view.amount()), transaction);
                // Only positive extractions are recorded, so consumed never holds a zero-amount
                // stack.
                if (extracted > 0) {
                    consumed.add(view.variant().stack(extracted));
                    missing -= extracted;
                }
            }
        }
        return missing;
    }
}
