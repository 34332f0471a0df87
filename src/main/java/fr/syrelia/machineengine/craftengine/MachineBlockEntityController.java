package fr.syrelia.machineengine.craftengine;

import fr.syrelia.machineengine.api.machine.MachineType;
import fr.syrelia.machineengine.api.resource.ResourceStack;
import fr.syrelia.machineengine.api.world.RelativeSide;
import fr.syrelia.machineengine.api.world.WorldPosition;
import fr.syrelia.machineengine.core.machine.LoadedMachine;

import java.util.List;
import java.util.Map;

import net.momirealms.craftengine.bukkit.util.ItemStackUtils;
import net.momirealms.craftengine.core.block.ImmutableBlockState;
import net.momirealms.craftengine.core.block.entity.BlockEntity;
import net.momirealms.craftengine.core.block.entity.BlockEntityController;
import net.momirealms.craftengine.core.block.entity.tick.BlockEntityTicker;
import net.momirealms.craftengine.core.block.entity.tick.SleepingBlockEntityTicker;
import net.momirealms.craftengine.core.item.Item;
import net.momirealms.craftengine.core.world.CEWorld;
import net.momirealms.craftengine.libraries.nbt.CompoundTag;
import net.momirealms.craftengine.libraries.nbt.Tag;

import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.Nullable;

/**
 * Bridges one CraftEngine custom block entity to one machine. It loads, saves,
 * ticks and removes the {@link LoadedMachine} its behavior creates, and keeps the
 * block's display elements and block state in sync with it, talking to the engine
 * through the current {@link CraftEngineMachineHost}.
 */
public final class MachineBlockEntityController extends BlockEntityController {
    /** Where the machine lives inside CraftEngine's own block entity NBT. */
    public static final String DATA_KEY = "machineengine:machine";

    private final MachineBlockBehavior behavior;
    /** Data read from disk, held until CraftEngine's {@code onLoad} can deserialize it. */
    private @Nullable CompoundTag pending;

    private @Nullable LoadedMachine machine;
    private @Nullable WorldPosition position;
    private @Nullable SleepingBlockEntityTicker<MachineBlockEntityController> ticker;
    /** Whether the missing machine type was already reported by this controller. */
    private boolean warnedMissingType;
    /** The hopper view of the machine, created on first use. */
    private @Nullable MachineHopperContainer hopperContainer;
    /** The signal last handed to the neighbours; -1 until the first update. */
    private int comparatorSignal = -1;
    /** Absent when the block shows no model. */
    private final @Nullable MachineDisplayElement display;
    /** Absent when the block shows no level display. */
    private final @Nullable LevelDisplayElement level;
    /** One display per side, shown where a port uses that side; empty when the block has no side display. */
    private final Map<RelativeSide, MachineDisplayElement> sides = new java.util.EnumMap<>(RelativeSide.class);
    /** Set around a block replacement so the break below does not pack the contents away. */
    private boolean replacing;

    /** The behavior of the current block state, falling back to the one this controller was built with. */
    MachineBlockBehavior currentBehavior() {
        // A one-element array because the lambda cannot assign a local; only the first matching
        // behavior is kept.
        final MachineBlockBehavior[] found = {null};
        final net.momirealms.craftengine.core.block.ImmutableBlockState state =
                LiveBlockStates.current(blockEntity.blockState());
        if (state != null) {
            state.behavior().let(MachineBlockBehavior.class, behavior -> {
                if (found[0] == null) {
                    found[0] = behavior;
                }
            });
        }
        // Falls back to the construction-time behavior when the live state is gone or has no
        // machine behavior.
        return found[0] != null ? found[0] : behavior;
    }

    /** The options were reloaded; lets the instance reread them. */
    void optionsReloaded() {
        final fr.syrelia.machineengine.core.machine.MachineInstanceImpl instance =
                machine == null ? null : machine.instance();
        if (instance != null) {
            instance.optionsReloaded();
        }
    }

    /**
     * Builds a controller for {@code behavior}; the machine itself is created
     * in {@link #onLoad()}, once CraftEngine hands over the position it may rely on.
     */
    MachineBlockEntityController(final BlockEntity blockEntity, final MachineBlockBehavior behavior) {
        super(blockEntity);
        this.behavior = behavior;
        this.display = behavior.displayItem() == null ? null : new MachineDisplayElement(
                behavior.displayItem(),
                behavior.displayRotation(),
                behavior.displayRotations(),
                blockEntity.pos());
        this.level = behavior.levelDisplay() == null ? null : new LevelDisplayElement(
                behavior.levelDisplay().item(), behavior.levelDisplay().steps(), blockEntity.pos());
        if (behavior.sideDisplay() != null) {
            for (final fr.syrelia.machineengine.api.world.RelativeSide side
                    : fr.syrelia.machineengine.api.world.RelativeSide.values()) {
                // The item id is the side display id plus "/" and the side's name in lower case,
                // for example "<sideDisplay>/north" for a side named NORTH.
                final MachineDisplayElement element = new MachineDisplayElement(
                        behavior.sideDisplay() + "/" + side.name().toLowerCase(java.util.Locale.ROOT),
                        behavior.displayRotation(), behavior.displayRotations(), blockEntity.pos());
                // Hidden until a port uses this side.
                element.setVisible(false);
                sides.put(side, element);
            }
        }
    }

    /** Whether the block shows any display element. */
    public boolean hasElement() {
        return display != null || level != null || !sides.isEmpty();
    }

    /** Offers the elements to CraftEngine so chunk tracking spawns and despawns them. */
    public void gatherElements(final java.util.function.Consumer<net.momirealms.craftengine.core.block.entity.render.element.BlockEntityElement> consumer) {
        if (display != null) {
            consumer.accept(display);
        }
        if (level != null) {
            consumer.accept(level);
        }
        sides.values().forEach(consumer);
    }

    /** The sides the enabled ports use, pushed to the client — only changes cost a packet. */
    void refreshSides() {
        final fr.syrelia.machineengine.core.machine.MachineInstanceImpl instance = instance();
        if (sides.isEmpty() || instance == null) {
            return;
        }
        final java.util.Set<fr.syrelia.machineengine.api.world.RelativeSide> used =
                java.util.EnumSet.noneOf(fr.syrelia.machineengine.api.world.RelativeSide.class);
        for (final fr.syrelia.machineengine.api.machine.PortDefinition port : instance.type().ports()) {
            // Sides of a disabled port are not marked as used, even when sides are configured for
            // it.
            if (instance.context().portDirection(port.id())
                    == fr.syrelia.machineengine.api.machine.PortDirection.DISABLED) {
                continue;
            }
            used.addAll(instance.context().portSides(port.id()));
        }
        final java.util.List<MachineDisplayElement> changed = new java.util.ArrayList<>();
        for (final java.util.Map.Entry<fr.syrelia.machineengine.api.world.RelativeSide, MachineDisplayElement>
                entry : sides.entrySet()) {
            // The flag is always false here, so side displays never look up the "/active" item
            // variant and only facing changes re-aim them.
            final boolean turned = entry.getValue().update(instance.facing(), false);
            final boolean toggled = entry.getValue().setVisible(used.contains(entry.getKey()));
            // Both calls run before the test so the facing and the visibility are each updated
            // even when the other one already changed; a combined condition would skip the second
            // update.
            if (turned || toggled) {
                changed.add(entry.getValue());
            }
        }
        if (changed.isEmpty()) {
            return;
        }
        final net.momirealms.craftengine.core.world.CEWorld world = blockEntity.world();
        if (world == null) {
            return;
        }
        final net.momirealms.craftengine.core.world.chunk.CEChunk chunk = world.getChunkAtIfLoaded(
                blockEntity.pos().x() >> 4, blockEntity.pos().z() >> 4);
        if (chunk == null) {
            return;
        }
        for (final net.momirealms.craftengine.core.entity.player.Player player : chunk.getTrackedBy()) {
            if (!player.isDynamicBlockEntityVisible(blockEntity.pos())) {
                continue;
            }
            for (final MachineDisplayElement element : changed) {
                element.refresh(player);
            }
        }
    }

    /** The level display, recomputed from the storage it reads — only a change costs a packet. */
    private void refreshLevel(final @Nullable fr.syrelia.machineengine.core.machine.MachineInstanceImpl instance) {
        if (level == null || instance == null) {
            return;
        }
        // A storage id the type does not declare turns the level display into a no-op instead of
        // querying an unknown storage.
        if (instance.type().storage(behavior.levelDisplay().storage()).isEmpty()) {
            return;
        }
        final java.util.List<fr.syrelia.machineengine.api.transfer.StorageView> views =
                instance.context().storage(behavior.levelDisplay().storage()).views();
        // Summed over every view; for example, views of 3/16 and 5/16 give 8 of 32.
        long amount = 0;
        long capacity = 0;
        for (final fr.syrelia.machineengine.api.transfer.StorageView view : views) {
            amount += view.amount();
            capacity += view.capacity();
        }
        if (!level.update(amount, capacity)) {
            return;
        }
        final net.momirealms.craftengine.core.world.CEWorld world = blockEntity.world();
        if (world == null) {
            return;
        }
        final net.momirealms.craftengine.core.world.chunk.CEChunk chunk = world.getChunkAtIfLoaded(
                blockEntity.pos().x() >> 4, blockEntity.pos().z() >> 4);
        if (chunk == null) {
            return;
        }
        for (final net.momirealms.craftengine.core.entity.player.Player player : chunk.getTrackedBy()) {
            if (player.isDynamicBlockEntityVisible(blockEntity.pos())) {
                level.refresh(player);
            }
        }
    }

    /**
     * Pushes the current facing and activity to the clients watching the model;
     * packets are only sent when something actually changed.
     */
    void refreshDisplay() {
        final fr.syrelia.machineengine.core.machine.MachineInstanceImpl instance = instance();
        // The level and side displays refresh even when the block has no main model.
        refreshLevel(instance);
        refreshSides();
        if (display == null) {
            return;
        }
        final fr.syrelia.machineengine.api.world.Direction facing = instance != null
                ? instance.facing()
                : behavior.facing(blockEntity.blockState());
        // Without an instance the model is shown as inactive.
        if (!display.update(facing, instance != null && instance.isActive())) {
            return;
        }
        final net.momirealms.craftengine.core.world.CEWorld world = blockEntity.world();
        if (world == null) {
            return;
        }
        final net.momirealms.craftengine.core.world.chunk.CEChunk chunk = world.getChunkAtIfLoaded(
                blockEntity.pos().x() >> 4, blockEntity.pos().z() >> 4);
        if (chunk == null) {
            return;
        }
        for (final net.momirealms.craftengine.core.entity.player.Player player : chunk.getTrackedBy()) {
            if (player.isDynamicBlockEntityVisible(blockEntity.pos())) {
                display.refresh(player);
            }
        }
    }

    /** The loaded machine, or {@code null} when none is loaded. */
    public @Nullable LoadedMachine machine() {
        return machine;
    }

    /** The instance of the loaded machine, or {@code null} when there is none. */
    @Nullable
    fr.syrelia.machineengine.core.machine.MachineInstanceImpl instance() {
        return machine == null ? null : machine.instance();
    }

    /**
     * The container a hopper interacts with, backed by the machine.
     * Null when there is no machine instance.
     */
    @Nullable
    Object hopperContainer() {
        // The hopper wrapper is created lazily and then reused for the life of this controller.
        if (instance() == null) {
            return null;
        }
        if (hopperContainer == null) {
            hopperContainer = new MachineHopperContainer(this);
        }
        return hopperContainer.vanilla();
    }

    @Override
    public void loadCustomData(final CompoundTag data) {
        final Tag tag = data.get(DATA_KEY);
        if (tag instanceof CompoundTag compound) {
            // A deep copy, so later changes to the chunk's tag do not alter the data waiting for
            // onLoad.
            pending = compound.deepClone();
        }
    }

    @Override
    public void saveCustomData(final CompoundTag data) {
        final CraftEngineMachineHost host = CraftEngineMachineHost.current();
        if (machine != null && host != null) {
            // The save uses the game time of the world the machine is in.
            data.put(DATA_KEY, NbtData.toTag(machine.save(host.gameTime(machine.position().world()))));
            return;
        }
        // No live machine: keep the pending data as it is rather than losing it.
        if (pending != null) {
            data.put(DATA_KEY, pending);
        }
    }

    @Override
    public void onLoad() {
        final CraftEngineMachineHost host = CraftEngineMachineHost.current();
        if (host == null) {
            return;
        }
        // The controller is registered before the machine exists; the missing-type branch below
        // takes that registration back.
        final WorldPosition at = host.position(blockEntity);
        position = at;
        host.register(at, this);

        if (pending != null) {
            machine = host.engine().machines().load(NbtData.toData(pending), at, host);
            // Cleared once consumed, so later saves write the live machine instead of the stale
            // disk data.
            pending = null;
        } else {
            final MachineType type = behavior.resolve(host.engine().registries());
            if (type == null) {
                // Reported once per controller, so loading the same block again does not repeat
                // the warning.
                if (!warnedMissingType) {
                    host.logger().warning("Block at " + at + " refers to machine type "
                            + behavior.machineKey().asString()
                            + ", which is not registered; it stays inert");
                    warnedMissingType = true;
                }
                host.unregister(at, this);
                return;
            }
            machine = host.engine().machines().create(type, at,
                    behavior.facing(blockEntity.blockState()), host);
        }
        // On the first load the ticker may not exist yet, and then this does nothing;
        // createBlockEntityTicker syncs it once it is built.
        syncTicker();
        refreshDisplay();
        // A loaded machine may already have ports configured on its sides.
        host.machineSidesChanged(at);
    }

    @Override
    public void onUnload() {
        final CraftEngineMachineHost host = CraftEngineMachineHost.current();
        // A block whose type was missing never got a machine and was already unregistered in
        // onLoad, so there is nothing to undo here.
        if (host == null || machine == null || position == null) {
            return;
        }
        host.engine().machines().unload(machine);
        host.unregister(position, this);
        host.machineGone(position);
    }

    /** Marks an upcoming block replacement so {@link #onRemove()} leaves the contents alone. */
    void replacing(final boolean value) {
        this.replacing = value;
    }

    /** Restores the given state onto the machine through the engine's {@code restoreAs}. */
    void adopt(final fr.syrelia.machineengine.api.data.DataMap state) {
        final CraftEngineMachineHost host = CraftEngineMachineHost.current();
        if (host == null || machine == null || machine.instance() == null) {
            return;
        }
        // restoreAs may return a different machine object, so the field is replaced before the
        // ticker and display are resynced.
        machine = host.engine().machines().restoreAs(machine, state, host);
        syncTicker();
        refreshDisplay();
        contentsChanged();
    }

    @Override
    public void onRemove() {
        final CraftEngineMachineHost host = CraftEngineMachineHost.current();
        if (host == null || machine == null || position == null) {
            return;
        }
        if (replacing) {
            // A different block takes over: the machine is only unloaded, not dropped.
            host.engine().machines().unload(machine);
            host.unregister(position, this);
            machine = null;
            return;
        }
        // Pack everything into the machine item when the behavior keeps contents;
        // otherwise, or when packing yields nothing, drop the contents.
        final java.util.Optional<fr.syrelia.machineengine.core.machine.CoreMachines.Packed> packed =
                behavior.keepsContents()
                        ? host.engine().machines().pack(machine)
                        : java.util.Optional.empty();
        if (packed.isPresent()) {
            host.keptContents().packed(position, packed.get(), behavior.block().id());
        } else {
            final List<ResourceStack> drops = host.engine().machines().remove(machine);
            host.dropResources(position, drops);
        }
        host.unregister(position, this);
        host.machineGone(position);
        // From here on the controller has no machine, and with no pending data a later save writes
        // no machine data.
        machine = null;
    }

    @Override
    public void loadCustomDataFromItem(final Item item) {
        final CraftEngineMachineHost host = CraftEngineMachineHost.current();
        if (host == null || machine == null || machine.instance() == null) {
            return;
        }
        // No kept contents on the item is simply a machine that was set down empty.
        final ItemStack stack = ItemStackUtils.getBukkitStack(item.minecraftItem());
        if (stack == null) {
            return;
        }
        final fr.syrelia.machineengine.api.data.DataMap state = host.keptContents().read(stack);
        if (state == null) {
            return;
        }
        final LoadedMachine restored = host.engine().machines().restore(machine, state, host);
        // Getting the same instance back means the kept contents were not applied, which the
        // warning reports as a different machine type; the current machine stays as it was.
        if (restored == machine) {
            host.logger().warning("Ignored machine contents for another machine type in the item placed at "
                    + position);
            return;
        }
        machine = restored;
        syncTicker();
        refreshDisplay();
        contentsChanged();
    }

    @Override
    public void preBlockStateChange(final ImmutableBlockState newState) {
        // The machine follows the facing of the new state.
        final fr.syrelia.machineengine.core.machine.MachineInstanceImpl instance = instance();
        if (instance != null) {
            // The facing is set before refreshDisplay so the model is re-aimed to the new state in
            // the same call.
            instance.setFacing(behavior.facing(newState));
        }
        refreshDisplay();
        final CraftEngineMachineHost sideHost = CraftEngineMachineHost.current();
        if (sideHost != null && position != null) {
            // Turning the block changes which world sides the ports face.
            sideHost.machineSidesChanged(position);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public <C extends BlockEntityController> BlockEntityTicker<C> createBlockEntityTicker(
            final CEWorld world, final ImmutableBlockState blockState) {
        // The lambda looks up instance() on every tick instead of capturing it, so it keeps
        // working after restore or restoreAs swap the machine.
        ticker = new SleepingBlockEntityTicker<>((ceWorld, pos, state, controller) -> {
            final fr.syrelia.machineengine.core.machine.MachineInstanceImpl instance = instance();
            if (instance != null) {
                instance.tick();
            }
        });
        // The ticker is synced as soon as it exists, so a machine that is not ACTIVE does not tick
        // once before it is first put to sleep.
        syncTicker();
        return (BlockEntityTicker<C>) createTickerHelper(ticker);
    }

    /**
     * Makes CraftEngine's scheduler mirror the kernel's: a valid, active machine
     * keeps its ticker awake, anything else puts it to sleep.
     */
    void syncTicker() {
        if (ticker == null) {
            return;
        }
        final fr.syrelia.machineengine.core.machine.MachineInstanceImpl instance = instance();
        // Only a valid instance whose scheduler state is ACTIVE stays awake; a missing instance
        // also sleeps.
        if (instance != null && instance.isValid()
                && instance.schedulerState() == fr.syrelia.machineengine.api.machine.SchedulerState.ACTIVE) {
            ticker.wakeUp();
        } else {
            ticker.sleep();
        }
    }

    /**
     * Reacts to changed storage: refreshes the level display and, for comparator
     * blocks, notifies the neighbours when the signal changed.
     */
    void contentsChanged() {
        final fr.syrelia.machineengine.core.machine.MachineInstanceImpl instance = instance();
        // The level display updates even without a comparator.
        refreshLevel(instance);
        if (!behavior.comparator() || instance == null) {
            return;
        }
        final int signal = instance.comparatorSignal();
        // The field starts at -1, so the first call after construction always notifies, unless the
        // instance itself reports -1.
        if (signal == comparatorSignal) {
            return;
        }
        // The new signal is recorded before the world check, so a change seen while the world is
        // absent is never pushed to the neighbours later.
        comparatorSignal = signal;
        final net.momirealms.craftengine.core.world.CEWorld world = blockEntity.world();
        if (world == null) {
            return;
        }
        net.momirealms.craftengine.proxy.minecraft.world.level.LevelProxy.INSTANCE.updateNeighbourForOutputSignal(
                world.world().minecraftWorld(),
                net.momirealms.craftengine.bukkit.util.LocationUtils.toBlockPos(blockEntity.pos()),
                net.momirealms.craftengine.bukkit.util.BlockStateUtils.getBlockOwner(
                        blockEntity.blockState().customBlockState().minecraftState()));
    }

    /**
     * Forgets the machine and any pending data without saving them, unregistering
     * this controller from the host.
     */
    void purgePlaceholder() {
        final CraftEngineMachineHost host = CraftEngineMachineHost.current();
        if (host != null && position != null) {
            host.unregister(position, this);
            host.machineGone(position);
        }
        machine = null;
        pending = null;
        // Marked dirty so the next save writes no machine data, since both the machine and the
        // pending data are now null.
        markDirty();
    }

    /** The machine's activity changed — mirror it onto the block state. */
    void activeChanged() {
        refreshDisplay();
        final net.momirealms.craftengine.core.block.property.Property<Boolean> property =
                behavior.activeProperty();
        final fr.syrelia.machineengine.core.machine.MachineInstanceImpl instance = instance();
        final net.momirealms.craftengine.core.world.CEWorld world = blockEntity.world();
        // Only rewrite the block while it is still this machine's block.
        if (property == null || instance == null || world == null) {
            return;
        }
        final net.momirealms.craftengine.core.block.ImmutableBlockState state =
                world.getBlockStateAtIfLoaded(blockEntity.pos());
        // Compares the owner id so a block that has already been replaced by another one is never
        // rewritten.
        if (state == null || state.isEmpty()
                || !state.owner().value().id().equals(behavior.block().id())) {
            return;
        }
        final net.momirealms.craftengine.core.block.property.Property<Boolean> current =
                state.getProperty(property.name());
        if (current == null) {
            return;
        }
        // Writes only on a real change, so an unchanged activity costs no block update.
        if (state.get(current) == instance.isActive()) {
            return;
        }
        // Flag 3 both notifies the neighbours and sends the change to clients.
        world.world().setBlockState(blockEntity.pos().x(), blockEntity.pos().y(), blockEntity.pos().z(),
                state.with(current, instance.isActive()), 3);
    }

    /**
     * Sets one property of the machine's block state from its string form,
     * leaving the rest of the state untouched.
     */
    void setProperty(final String name, final String value) {
        final net.momirealms.craftengine.core.world.CEWorld world = blockEntity.world();
        if (world == null) {
            return;
        }
        final net.momirealms.craftengine.core.block.ImmutableBlockState state =
                world.getBlockStateAtIfLoaded(blockEntity.pos());
        if (state == null || state.isEmpty()
                || !state.owner().value().id().equals(behavior.block().id())) {
            return;
        }
        final net.momirealms.craftengine.core.block.property.Property<?> property = state.getProperty(name);
        if (property == null) {
            return;
        }
        // A value the property cannot parse, or one equal to the current value, leaves the block
        // untouched.
        final java.util.Optional<?> parsed = property.optional(value);
        if (parsed.isEmpty() || parsed.get().equals(state.get(property))) {
            return;
        }
        world.world().setBlockState(blockEntity.pos().x(), blockEntity.pos().y(), blockEntity.pos().z(),
                state.with((net.momirealms.craftengine.core.block.property.Property)
                                property, (Comparable) parsed.get()), 3);
    }

    /** Marks the block entity dirty so the chunk serializer writes it out. */
    void markDirty() {
        final net.momirealms.craftengine.core.world.CEWorld world = blockEntity.world();
        if (world != null) {
            world.blockEntityChanged(blockEntity.pos());
        }
    }

    /**
     * Saves the machine into the pending data and lets go of it, so the next save
     * of this block entity writes that state.
     */
    void detachForShutdown(final long gameTime) {
        // Without a machine the pending data, if any, is kept as it is.
        if (machine == null) {
            return;
        }
        // With the machine cleared, the next saveCustomData takes the pending branch and writes
        // this snapshot under DATA_KEY.
        pending = NbtData.toTag(machine.save(gameTime));
        machine = null;
        markDirty();
    }
}
