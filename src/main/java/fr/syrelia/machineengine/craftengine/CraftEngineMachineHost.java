package fr.syrelia.machineengine.craftengine;

import fr.syrelia.machineengine.api.MachineEngine;
import fr.syrelia.machineengine.api.config.BlockOptions;
import fr.syrelia.machineengine.api.machine.MachineEnvironment;
import fr.syrelia.machineengine.api.machine.WakeReason;
import fr.syrelia.machineengine.api.paper.PaperItems;
import fr.syrelia.machineengine.api.paper.event.PlayerMachineInteractEvent;
import fr.syrelia.machineengine.api.platform.Scheduler;
import fr.syrelia.machineengine.api.resource.ResourceStack;
import fr.syrelia.machineengine.api.transfer.ResourceHandler;
import fr.syrelia.machineengine.api.world.BlockPosition;
import fr.syrelia.machineengine.api.world.Direction;
import fr.syrelia.machineengine.api.world.WorldPosition;
import fr.syrelia.machineengine.core.lifecycle.CoreMachineEngine;
import fr.syrelia.machineengine.core.machine.CoreMachines;
import fr.syrelia.machineengine.core.machine.MachineHost;
import fr.syrelia.machineengine.core.machine.MachineInstanceImpl;
import fr.syrelia.machineengine.core.network.CoreNetworks;
import fr.syrelia.machineengine.paper.MachineLocator;
import fr.syrelia.machineengine.paper.MachineMenuService;
import fr.syrelia.machineengine.paper.Messages;
import fr.syrelia.machineengine.paper.PaperWorlds;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import net.momirealms.craftengine.core.block.BlockDefinition;
import net.momirealms.craftengine.core.block.ImmutableBlockState;
import net.momirealms.craftengine.core.block.entity.BlockEntity;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Glue between CraftEngine's block entities and the engine-neutral core: one
 * `MachineBlockEntityController` per machine block entity.
 */
public final class CraftEngineMachineHost implements MachineHost, MachineLocator {

    /**
     * Set by start and cleared by shutdown; null before the first start and after shutdown.
     */
    @Nullable
    private static volatile CraftEngineMachineHost current;

    private final Plugin plugin;
    private final Scheduler scheduler;
    private final CoreMachineEngine engine;
    /**
     * At most one controller per block position. A concurrent map because controllers register,
     * unregister and are looked up from several region threads.
     */
    private final Map<WorldPosition, MachineBlockEntityController> controllers = new ConcurrentHashMap<>();

    private final CraftEngineProtection protection;
    /**
     * Volatile and read once into a local by every user, so the null check and the call see the
     * same service.
     */
    @Nullable private volatile MachineMenuService menus;

    private final KeptContents keptContents;

    private CraftEngineMachineHost(Plugin plugin, CoreMachineEngine engine) {
        this.plugin = plugin;
        this.scheduler = MachineEngine.scheduler(plugin);
        this.engine = engine;
        this.protection = new CraftEngineProtection(plugin.getLogger());
        this.keptContents = new KeptContents(plugin, this);
    }

    /**
     * The block options behind the machine at `position`, or
     * {@link BlockOptions#EMPTY} when there is no controller.
     */
    @Override
    @NotNull
    public BlockOptions options(@NotNull WorldPosition position) {
        MachineBlockEntityController controller = controllers.get(position);
        return controller == null ? BlockOptions.EMPTY : controller.currentBehavior().options();
    }

    /**
     * Deletes the unknown entries off the machine at `position`; a placeholder
     * machine is deleted together with its block. Returns the feedback to show,
     * or null when there is nothing to report.
     */
    @Override
    @Nullable
    public String purge(@NotNull WorldPosition position) {
        MachineBlockEntityController controller = controllers.get(position);
        fr.syrelia.machineengine.core.machine.LoadedMachine machine =
            controller == null ? null : controller.machine();
        if (machine == null) {
            return null;
        }
        MachineInstanceImpl instance = machine.instance();
        if (instance != null) {
            // Example: 1 purged gives "1 unknown entry deleted from ns:id"; 3 gives "3 unknown
            // entries ..."; 0 reports nothing.
            int purged = instance.purgeUnknown();
            return purged == 0 ? null
                : purged + " unknown entr" + (purged == 1 ? "y" : "ies")
                    + " deleted from " + instance.type().key().asString();
        }
        // no addon behind the type: delete the placeholder together with its block
        String type = machine.inspect().type().asString();
        controller.purgePlaceholder();
        org.bukkit.World world = world(position.world());
        // The block is only removed when its world is loaded.
        if (world != null) {
            net.momirealms.craftengine.bukkit.api.CraftEngineBlocks.remove(
                world.getBlockAt(position.position().x(),
                    position.position().y(), position.position().z()));
        }
        return "placeholder machine " + type + " deleted with its block";
    }

    /**
     * Tells the menu service that the machine at `position` went away.
     */
    void machineGone(@NotNull WorldPosition position) {
        // Local copy, so a concurrent setMenus cannot null the field between the check and the
        // call.
        MachineMenuService service = menus;
        if (service != null) {
            service.machineGone(position);
        }
    }

    /// The plugin's kept contents.
    ///
    /// @return the kept contents
    @NotNull
    public KeptContents keptContents() {
        return keptContents;
    }

    /// A listener handling left clicks on machine blocks.
    ///
    /// @return the listener
    @NotNull
    public Listener leftClicks() {
        return new MachineLeftClicks(this);
    }

    /**
     * Wires the menu service used to open machine menus; null disables them.
     */
    public void setMenus(@Nullable MachineMenuService menus) {
        this.menus = menus;
    }

    /**
     * Returns true when the click was handled here; false lets the block's own behavior apply. The
     * missing-addon notice comes before the permission check, so any player sees it.
     */
    boolean interact(@NotNull Player player, @NotNull WorldPosition position) {
        MachineMenuService service = menus;
        fr.syrelia.machineengine.core.machine.LoadedMachine machine = machine(position);
        if (service == null || machine == null) {
            return false;
        }
        // a placeholder has no addon to draw a menu: tell the player instead
        if (machine.instance() == null) {
            player.sendMessage(Messages.missingAddon(machine.inspect().type().asString()));
            return true;
        }
        if (!mayUse(player, position)) {
            // without the permission the block's own behavior applies; a refused claim is handled
            return player.hasPermission("machineengine.use");
        }
        // Fired only after the permission and claim checks, so listeners only see opens that would
        // otherwise succeed.
        PlayerMachineInteractEvent event = new PlayerMachineInteractEvent(player, machine.instance());
        if (!event.callEvent()) {
            return true; // vetoed: handled, but nothing opens
        }
        return service.open(player, machine);
    }

    /**
     * Whether the player may use the machine at `position`: the use permission and the claim check a container
     * open would pass.
     */
    boolean mayUse(@NotNull Player player, @NotNull WorldPosition position) {
        World world = world(position.world());
        // Skipped when the world is not loaded; the use then goes ahead without a claim check.
        return player.hasPermission("machineengine.use") && (world == null || protection.canOpen(player,
            new Location(world, position.position().x(), position.position().y(), position.position().z())));
    }

    /**
     * Creates the host and publishes it as the current one and as the machine locator.
     */
    @NotNull
    public static CraftEngineMachineHost start(@NotNull Plugin plugin, @NotNull CoreMachineEngine engine) {
        CraftEngineMachineHost host = new CraftEngineMachineHost(plugin, engine);
        // Both references are replaced; a previously started host is not shut down here.
        current = host;
        MachineLocator.setCurrent(host);
        return host;
    }

    @Nullable
    static CraftEngineMachineHost current() {
        return current;
    }

    /**
     * Detaches every live controller so each machine is saved at shutdown, then
     * forgets them.
     */
    public void shutdown() {
        // Cleared first so lookups stop reaching this host while machines are being saved.
        MachineLocator.setCurrent(null);
        for (MachineBlockEntityController controller : controllers.values()) {
            fr.syrelia.machineengine.core.machine.LoadedMachine machine = controller.machine();
            // A controller without a machine has nothing to save.
            if (machine == null) {
                continue;
            }
            // One failing save is logged and does not stop the others.
            try {
                controller.detachForShutdown(gameTime(machine.position().world()));
            } catch (RuntimeException e) {
                logger().log(java.util.logging.Level.SEVERE,
                    "Failed to save the machine at " + machine.position(), e);
            }
        }
        // Controllers detached above are dropped without going through unregister.
        controllers.clear();
        // Transports leave their networks too, keeping their side modes for the save that follows.
        List.copyOf(transports.values()).forEach(TransportBlockBehavior.Controller::onUnload);
        current = null;
    }

    @NotNull
    public CoreMachineEngine engine() {
        return engine;
    }

    @NotNull Logger logger() {
        return plugin.getLogger();
    }

    /** The absolute position of a block entity, world key included. */
    WorldPosition position(BlockEntity blockEntity) {
        // Assumes the CraftEngine world wraps a Bukkit world; any other platform world fails this
        // cast.
        org.bukkit.World world = (org.bukkit.World) blockEntity.world().world().platformWorld();
        return WorldPosition.of(world.getKey(), blockEntity.pos().x(),
            blockEntity.pos().y(), blockEntity.pos().z());
    }

    /** Binds a controller under its block position while it owns a machine. */
    void register(WorldPosition position, MachineBlockEntityController controller) {
        // Replaces any controller already bound at the position.
        controllers.put(position, controller);
    }

    void unregister(WorldPosition position, MachineBlockEntityController controller) {
        // Two-argument remove: only unbinds when this exact controller is still bound, so a stale
        // controller leaving late cannot evict the newer one at the same position.
        controllers.remove(position, controller);
    }

    /** Machines registered on one chunk. */
    public int machinesInChunk(@NotNull net.kyori.adventure.key.Key world, int chunkX, int chunkZ) {
        int count = 0;
        // Linear scan over every registered machine, whatever its world.
        for (WorldPosition position : controllers.keySet()) {
            if (position.world().equals(world) && position.position().chunkX() == chunkX
                && position.position().chunkZ() == chunkZ) {
                count++;
            }
        }
        return count;
    }

    @Override
    @Nullable
    public fr.syrelia.machineengine.core.machine.LoadedMachine machine(@NotNull WorldPosition position) {
        MachineBlockEntityController controller = controllers.get(position);
        return controller == null ? null : controller.machine();
    }

    @Override
    @NotNull
    public Collection<fr.syrelia.machineengine.core.machine.LoadedMachine> loadedMachines() {
        // A snapshot taken now; controllers without a machine are left out and later registrations
        // are not reflected.
        return controllers.values().stream()
            .map(MachineBlockEntityController::machine)
            .filter(java.util.Objects::nonNull)
            .toList();
    }

    @Override
    public void wakeAll(@NotNull WakeReason reason) {
        // wake each machine on its own region thread
        for (MachineBlockEntityController controller : controllers.values()) {
            MachineInstanceImpl instance = controller.instance();
            if (instance != null) {
                // Each wake runs on the thread owning that machine's chunk, not on the caller's
                // thread.
                post(instance.position(), () -> instance.wake(reason));
            }
        }
    }

    @Override
    public long gameTime(@NotNull net.kyori.adventure.key.Key world) {
        // 0 when the world is not loaded
        org.bukkit.World bukkit = world(world);
        // Callers cannot tell an unloaded world from game time 0.
        return bukkit == null ? 0L : bukkit.getGameTime();
    }

    @Override
    public boolean isOwnedByCurrentThread(@NotNull WorldPosition position) {
        org.bukkit.World world = world(position.world());
        // False when the world is not loaded, so every owned-only operation refuses then.
        return world != null && scheduler.isOwnedByCurrentThread(world,
            position.position().chunkX(), position.position().chunkZ());
    }

    @Override
    @Nullable
    public MachineInstanceImpl machineAt(@NotNull WorldPosition position) {
        MachineBlockEntityController controller = controllers.get(position);
        return controller == null ? null : controller.instance();
    }

    /**
     * Runs the machine's timer on its chunk's region once `gameTime` is reached,
     * at least one tick later.
     */
    @Override
    public void scheduleWake(@NotNull MachineInstanceImpl machine, long gameTime) {
        WorldPosition position = machine.position();
        org.bukkit.World world = world(position.world());
        if (world == null) {
            return; // no loaded world: the wake is dropped
        }
        // Example: target 1010 at time 1000 waits 10 ticks; a target already past (1000 at 1003)
        // still waits 1 tick. The timer then receives the real time, which can be later than the
        // target.
        long delay = Math.max(1, gameTime - world.getGameTime());
        scheduler.runLater(world, position.position().chunkX(), position.position().chunkZ(),
            // the world's game time at the moment the timer fires
            () -> machine.timerFired(world.getGameTime()), delay);
    }

    @Override
    public void markDirty(@NotNull MachineInstanceImpl machine) {
        withController(machine.position(), MachineBlockEntityController::markDirty);
    }

    @Override
    public void activityChanged(@NotNull MachineInstanceImpl machine) {
        withController(machine.position(), MachineBlockEntityController::syncTicker);
    }

    @Override
    @NotNull
    public MachineEnvironment environment(@NotNull WorldPosition position) {
        org.bukkit.World world = world(position.world());
        if (world == null) {
            return MachineEnvironment.NONE;
        }
        org.bukkit.block.Block above = world.getBlockAt(position.position().x(),
            position.position().y() + 1, position.position().z());
        int skyLight = above.getLightFromSky();
        // sky visible: nothing above the block over the machine, or full sky light
        boolean skyVisible = world.getHighestBlockYAt(above.getX(), above.getZ()) < above.getY()
            || skyLight >= 15;
        // Daytime only counts in NORMAL worlds; other environments never report daytime.
        boolean daytime = world.isDayTime() && world.getEnvironment() == org.bukkit.World.Environment.NORMAL;
        // Rain only counts where the temperature one block above the machine is under 2.0.
        boolean raining = world.hasStorm() && above.getTemperature() < 2.0;
        return new MachineEnvironment(skyVisible, daytime, raining, skyLight);
    }

    @Override
    @Nullable
    public fr.syrelia.machineengine.api.world.WorldFluid worldFluidAt(@NotNull WorldPosition position) {
        Block block = ownedBlock(position);
        // Only Levelled block data counts as fluid; level 0 is the source block.
        if (block == null || !(block.getBlockData() instanceof org.bukkit.block.data.Levelled levelled)) {
            return null; // not a levelled fluid block
        }
        net.kyori.adventure.key.Key fluid = fluidKey(block.getType());
        return fluid == null ? null
            : new fr.syrelia.machineengine.api.world.WorldFluid(fluid, levelled.getLevel() == 0);
    }

    @Override
    public boolean takeWorldFluid(@NotNull WorldPosition position) {
        fr.syrelia.machineengine.api.world.WorldFluid fluid = worldFluidAt(position);
        if (fluid == null || !fluid.source()) {
            return false; // only source blocks can be taken
        }
        // Fetched again because worldFluidAt does not return the block; this also repeats the
        // ownership and loaded checks.
        Block block = ownedBlock(position);
        if (block == null) {
            return false;
        }
        // with physics, so neighbouring fluid flows on
        block.setType(org.bukkit.Material.AIR, true);
        return true;
    }

    /**
     * Every loaded machine re-reads its block options and every transport its
     * type, each on its own region thread.
     */
    void blockConfigsReloaded() {
        // Each reload is posted to the thread owning that block's chunk. Entries for unloaded
        // worlds are dropped, yet still counted in the log line.
        controllers.forEach((position, controller) ->
            post(position, controller::optionsReloaded));
        transports.forEach((position, controller) ->
            post(position, () -> controller.typeReloaded(this)));
        logger().info("Block configs reloaded: " + controllers.size()
            + " loaded machines and " + transports.size()
            + " transports read them again");
    }

    /** The live transports, by position. */
    private final Map<WorldPosition, TransportBlockBehavior.Controller> transports
        = new ConcurrentHashMap<>();

    void registerTransport(WorldPosition position, TransportBlockBehavior.Controller controller) {
        transports.put(position, controller);
    }

    void unregisterTransport(WorldPosition position, TransportBlockBehavior.Controller controller) {
        transports.remove(position, controller);
    }

    /**
     * The machine's sides changed: every adjacent transport schedules a refresh.
     */
    void machineSidesChanged(WorldPosition position) {
        // Only transports bound in one of the Direction neighbours are refreshed; other neighbours
        // are ignored.
        for (fr.syrelia.machineengine.api.world.Direction side : fr.syrelia.machineengine.api.world.Direction.values()) {
            TransportBlockBehavior.Controller transport = transports.get(position.relative(side));
            if (transport != null) {
                transport.scheduleRefresh();
            }
        }
    }

    /**
     * Wrench click on a transport side: advances the side's mode and refreshes
     * the transport and its neighbour on that side. Returns the new mode, or null
     * when there is no transport or this thread does not own it.
     */
    @Nullable
    @Override
    public fr.syrelia.machineengine.api.network.TransportSideMode cycleTransportSide(
            @NotNull WorldPosition position, @NotNull fr.syrelia.machineengine.api.world.Direction side) {
        TransportBlockBehavior.Controller controller = transports.get(position);
        // The network side mode is changed in place, so it must happen on the thread owning the
        // position.
        if (controller == null || !isOwnedByCurrentThread(position)) {
            return null;
        }
        CoreNetworks networks = engine.machines().networks();
        // next() gives the mode after the current one; repeated clicks walk through the modes.
        fr.syrelia.machineengine.api.network.TransportSideMode mode =
            networks.sideMode(position, side).next();
        networks.setSideMode(position, side, mode);
        // Marked dirty so the new side mode is saved with the transport.
        controller.markDirty();
        controller.scheduleRefresh();
        // the neighbour on that side redraws too
        TransportBlockBehavior.Controller neighbor = transports.get(position.relative(side));
        if (neighbor != null) {
            neighbor.scheduleRefresh();
        }
        return mode;
    }

    /**
     * The world container at `position`; null for a machine position, an
     * unowned block or anything that is not a container.
     */
    @Override
    @Nullable
    public ResourceHandler worldHandlerAt(@NotNull WorldPosition position, @NotNull Direction side) {
        // a machine's own position is not a world container
        if (controllers.containsKey(position)) {
            return null;
        }
        Block block = ownedBlock(position);
        // getState(false) gives the live state rather than a snapshot, so the handler works on the
        // block itself.
        return block == null ? null : ContainerHandler.of(block.getState(false));
    }

    /**
     * Swaps the machine's block for `blockId`, keeping or overriding its facing,
     * and carries the packed machine over; when the new block binds no
     * controller, the packed contents drop into the world.
     */
    @Override
    public boolean replaceBlock(@NotNull WorldPosition position, @NotNull net.kyori.adventure.key.Key blockId,
                                @Nullable Direction facingOverride) {
        MachineBlockEntityController controller = controllers.get(position);
        if (controller == null || controller.machine() == null || controller.machine().instance() == null
                || !isOwnedByCurrentThread(position)) {
            return false;
        }
        MachineInstanceImpl old = controller.machine().instance();
        // a running process is cancelled first
        if (old.context().process().current() != null) {
            // Cancelling may not clear the process; the check below catches that case.
            old.context().process().cancel();
        }
        if (old.context().process().current() != null) {
            return false; // still running after cancel
        }
        // Packed before the block is replaced, while the old machine is still bound.
        Optional<CoreMachines.Packed> packed = engine.machines().pack(controller.machine());
        // contents that cannot be packed would be lost
        if (packed.isEmpty() && old.holdsContents()) {
            return false;
        }
        World world = world(position.world());
        // Converts the Adventure key to CraftEngine's key type with the same namespace and value.
        BlockDefinition definition = net.momirealms.craftengine.bukkit.api.CraftEngineBlocks.byId(
            net.momirealms.craftengine.core.util.Key.of(blockId.namespace(), blockId.value()));
        if (world == null || definition == null) {
            return false;
        }
        ImmutableBlockState state = definition.defaultState();
        net.momirealms.craftengine.core.block.property.Property<?> facing = definition.getProperty("facing");
        if (facing != null) {
            try {
                // both direction types share their constant names
                state = ImmutableBlockState.with(state, (net.momirealms.craftengine.core.block.property.Property) facing,
                    net.momirealms.craftengine.core.util.Direction.valueOf(
                        (facingOverride != null ? facingOverride : old.facing()).name()));
            } catch (RuntimeException ignored) {
                // the default facing stands
            }
        }
        // Reset only when placement fails; on success the flag stays set on the old controller.
        controller.replacing(true);
        BlockPosition at = position.position();
        boolean placed = net.momirealms.craftengine.bukkit.api.CraftEngineBlocks.place(
            new Location(world, at.x(), at.y(), at.z()), state, false);
        if (!placed) {
            controller.replacing(false); // the machine stays bound
            return false;
        }
        // the new block's controller adopts the packed state
        MachineBlockEntityController fresh = controllers.get(position);
        // With no pack there is nothing to adopt or drop; the earlier check ensures the old
        // machine held no contents.
        if (fresh != null && packed.isPresent()) {
            fresh.adopt(packed.get().state());
        } else if (packed.isPresent()) {
            // no controller on the new block: the contents drop into the world
            dropResources(position, packed.get().contents());
        }
        return true;
    }

    /**
     * The block id at `position`, CraftEngine ids first; null when the block is
     * not owned or its chunk is not loaded.
     */
    @Override
    @Nullable
    public net.kyori.adventure.key.Key blockAt(@NotNull WorldPosition position) {
        Block block = ownedBlock(position);
        if (block == null) {
            return null;
        }
        net.momirealms.craftengine.core.block.ImmutableBlockState custom =
            net.momirealms.craftengine.bukkit.api.CraftEngineBlocks.getCustomBlockState(block);
        // A custom state counts only when it is present and not empty; otherwise the vanilla
        // material key is used.
        if (custom != null && !custom.isEmpty()) {
            net.momirealms.craftengine.core.util.Key id = custom.owner().value().id();
            return net.kyori.adventure.key.Key.key(id.namespace(), id.value());
        }
        return block.getType().getKey();
    }

    /**
     * Places a source of the fluid into air or flowing fluid of the same kind;
     * never over a machine.
     */
    @Override
    public boolean placeWorldFluid(@NotNull WorldPosition position, @NotNull net.kyori.adventure.key.Key fluid) {
        Block block = ownedBlock(position);
        if (block == null || controllers.containsKey(position)) {
            return false;
        }
        org.bukkit.Material material = fluidMaterial(fluid);
        if (material == null) {
            return false;
        }
        boolean air = block.getType().isAir();
        // Flowing means the same fluid material with a level other than 0; a source of that fluid
        // is not overwritten.
        boolean flowing = block.getType() == material
            && block.getBlockData() instanceof org.bukkit.block.data.Levelled levelled
            && levelled.getLevel() != 0;
        if (!air && !flowing) {
            return false;
        }
        // with physics, so the fluid flows on
        block.setType(material, true);
        return true;
    }

    /**
     * Places a vanilla block into air or liquid; never replaces other blocks or
     * a machine.
     */
    @Override
    public boolean placeWorldBlock(@NotNull WorldPosition position, @NotNull net.kyori.adventure.key.Key block) {
        Block at = ownedBlock(position);
        if (at == null || controllers.containsKey(position)) {
            return false;
        }
        // matchMaterial is given the full namespaced id; ids it does not know, or items that are
        // not blocks, are refused.
        org.bukkit.Material material = org.bukkit.Material.matchMaterial(block.asString());
        if (material == null || !material.isBlock()) {
            return false;
        }
        // Any liquid counts as replaceable here, sources included.
        if (!at.getType().isAir() && !at.isLiquid()) {
            return false;
        }
        at.setType(material, true);
        return true;
    }

    /**
     * The block's hardness, or -1 for air or a block that is not owned.
     */
    @Override
    public float worldBlockHardness(@NotNull WorldPosition position) {
        Block block = ownedBlock(position);
        // Materials report negative hardness when unbreakable, so that value passes through
        // unchanged.
        return block == null || block.getType().isAir() ? -1f : block.getType().getHardness();
    }

    /**
     * Breaks a breakable block that is neither a machine nor a transport: custom
     * blocks through CraftEngine, the rest naturally.
     */
    @Override
    public boolean breakWorldBlock(@NotNull WorldPosition position) {
        Block block = ownedBlock(position);
        // Negative hardness means unbreakable. Transports and machines are refused so their
        // controllers are never broken from here.
        if (block == null || block.getType().isAir() || block.getType().getHardness() < 0f
                || controllers.containsKey(position) || transports.containsKey(position)) {
            return false;
        }
        if (net.momirealms.craftengine.bukkit.api.CraftEngineBlocks.isCustomBlock(block)) {
            return net.momirealms.craftengine.bukkit.api.CraftEngineBlocks.remove(
                block, null, false, true, true);
        }
        return block.breakNaturally();
    }

    /** Removes the live dropped items inside the block's cell and returns them
     * as resources. */
    @Override
    @NotNull
    public List<ResourceStack> collectWorldItems(@NotNull WorldPosition position) {
        World world = world(position.world());
        // Entities are only touched on the thread owning the position.
        if (world == null || !isOwnedByCurrentThread(position)) {
            return List.of();
        }
        BlockPosition at = position.position();
        List<ResourceStack> taken = new ArrayList<>();
        for (org.bukkit.entity.Entity entity : world.getNearbyEntities(
                new org.bukkit.util.BoundingBox(at.x(), at.y(), at.z(), at.x() + 1, at.y() + 1, at.z() + 1))) {
            // Dead items are skipped so an item already removed is not counted twice.
            if (entity instanceof org.bukkit.entity.Item item && !item.isDead()) {
                taken.add(PaperItems.toResource(item.getItemStack()));
                item.remove();
            }
        }
        return taken;
    }

    /**
     * The block at `position` when its world and chunk are loaded and this
     * thread owns it; otherwise null.
     */
    @Nullable
    private Block ownedBlock(WorldPosition position) {
        World world = world(position.world());
        if (world == null || !isOwnedByCurrentThread(position)) {
            return null;
        }
        BlockPosition at = position.position();
        // Returns null rather than loading the chunk.
        if (!world.isChunkLoaded(at.chunkX(), at.chunkZ())) {
            return null; // never loads chunks
        }
        return world.getBlockAt(at.x(), at.y(), at.z());
    }

    /** The redstone power reaching the block, 0 when it is not owned. */
    @Override
    public int redstonePower(@NotNull WorldPosition position) {
        Block block = ownedBlock(position);
        return block == null ? 0 : block.getBlockPower();
    }

    /** Plays the sound at the block's centre. */
    @Override
    public void playSound(@NotNull WorldPosition position, @NotNull net.kyori.adventure.key.Key sound,
                          float volume, float pitch) {
        World world = world(position.world());
        if (world == null) {
            return;
        }
        BlockPosition at = position.position();
        // The +0.5 offsets place the sound at the block centre, not at its corner.
        world.playSound(net.kyori.adventure.sound.Sound.sound(sound, net.kyori.adventure.sound.Sound.Source.BLOCK,
            volume, pitch), at.x() + 0.5, at.y() + 0.5, at.z() + 0.5);
    }

    /** Draws a dust line between the centres of two blocks. */
    @Override
    public void particleLine(@NotNull WorldPosition from, @NotNull WorldPosition to, int color) {
        World world = world(from.world());
        if (world == null) {
            return;
        }
        BlockPosition a = from.position();
        BlockPosition b = to.position();
        double dx = b.x() - a.x();
        double dy = b.y() - a.y();
        double dz = b.z() - a.z();
        // About two particles per block of distance. Example: dx=3, dy=4, dz=0 gives distance 5,
        // 10 steps and 11 particles, both ends included. The same block gives 1 step and 2
        // particles on one point. Both ends are drawn in from's world.
        int steps = (int) Math.max(1, Math.ceil(2 * Math.sqrt(dx * dx + dy * dy + dz * dz)));
        Particle.DustOptions dust = new Particle.DustOptions(
            Color.fromRGB(color & 0xFFFFFF), 1.0F);
        for (int i = 0; i <= steps; i++) {
            double t = (double) i / steps;
            double x = a.x() + 0.5 + (dx * t);
            double y = a.y() + 0.5 + (dy * t);
            double z = a.z() + 0.5 + (dz * t);
            world.spawnParticle(Particle.DUST, x, y, z, 1, dust);
        }
    }

    /**
     * The machine's ports changed: its sides and the adjacent transports refresh.
     */
    @Override
    public void portsChanged(@NotNull MachineInstanceImpl machine) {
        // The machine refreshes its own sides before the adjacent transports are told.
        withController(machine.position(), MachineBlockEntityController::refreshSides);
        machineSidesChanged(machine.position());
    }

    /**
     * Sets a block state property of the machine at `position`, only on the
     * thread owning it.
     */
    @Override
    public void setBlockProperty(@NotNull WorldPosition position, @NotNull String property,
                                 @NotNull String value) {
        // Silently ignored off the owning thread.
        if (!isOwnedByCurrentThread(position)) {
            return;
        }
        withController(position, controller -> controller.setProperty(property, value));
    }

    @Override
    public void activeChanged(@NotNull MachineInstanceImpl machine) {
        withController(machine.position(), MachineBlockEntityController::activeChanged);
    }

    @Override
    public void contentsChanged(@NotNull MachineInstanceImpl machine) {
        withController(machine.position(), MachineBlockEntityController::contentsChanged);
        // The menu service is told even when no controller is bound at the position.
        MachineMenuService service = menus;
        if (service != null) {
            service.machineChanged(machine.position());
        }
    }

    /**
     * Runs `task` on the region thread owning `target`'s chunk; dropped when the
     * world is not loaded.
     */
    @Override
    public void post(@NotNull WorldPosition target, @NotNull Runnable task) {
        org.bukkit.World world = world(target.world());
        if (world == null) {
            return;
        }
        // The task runs later on the thread owning target's chunk, never inline, even when the
        // caller already owns it.
        scheduler.run(world, target.position().chunkX(), target.position().chunkZ(), task);
    }

    /** Drops resources into the world at `position`; those without a world form
     * are logged as voided. */
    @Override
    public void dropResources(@NotNull WorldPosition position, @NotNull List<ResourceStack> resources) {
        if (resources.isEmpty()) {
            return;
        }
        World world = world(position.world());
        if (world == null) {
            return;
        }
        // Items drop at the integer block coordinates. What returns is the part that has no item
        // form and is lost.
        List<fr.syrelia.machineengine.api.resource.ResourceStack> voided = PaperItems.drop(world,
            position.position().x(), position.position().y(), position.position().z(), resources);
        if (!voided.isEmpty()) {
            logger().fine("Voided " + voided + " at " + position
                + ": no world form for these resources");
        }
    }

    @Nullable
    private static org.bukkit.World world(net.kyori.adventure.key.Key key) {
        return PaperWorlds.world(key);
    }

    /**
     * Runs one action against the controller bound at `position`, if any.
     */
    private void withController(WorldPosition position, java.util.function.Consumer<MachineBlockEntityController> action) {
        MachineBlockEntityController controller = controllers.get(position);
        if (controller != null) {
            action.accept(controller);
        }
    }

    private static final net.kyori.adventure.key.Key WATER =
        net.kyori.adventure.key.Key.key("minecraft", "water");
    private static final net.kyori.adventure.key.Key LAVA =
        net.kyori.adventure.key.Key.key("minecraft", "lava");

    /// Only water and lava are supported.
    @Nullable
    private static org.bukkit.Material fluidMaterial(net.kyori.adventure.key.Key fluid) {
        // Any other fluid key yields null, so placing it is refused.
        return fluid.equals(WATER) ? org.bukkit.Material.WATER
            : fluid.equals(LAVA) ? org.bukkit.Material.LAVA : null;
    }

    @Nullable
    private static net.kyori.adventure.key.Key fluidKey(org.bukkit.Material material) {
        return switch (material) {
            case WATER -> WATER;
            case LAVA -> LAVA;
            default -> null;
        };
    }
}
