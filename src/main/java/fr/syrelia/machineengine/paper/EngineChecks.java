package fr.syrelia.machineengine.paper;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;

import fr.syrelia.machineengine.api.MachineEngine;
import fr.syrelia.machineengine.api.capability.Capabilities;
import fr.syrelia.machineengine.api.machine.MachineInstance;
import fr.syrelia.machineengine.api.paper.PaperItems;
import fr.syrelia.machineengine.api.paper.PositionArguments;
import fr.syrelia.machineengine.api.resource.ResourceStack;
import fr.syrelia.machineengine.api.transfer.ResourceHandler;
import fr.syrelia.machineengine.api.transfer.StorageView;
import fr.syrelia.machineengine.api.transfer.Transaction;
import fr.syrelia.machineengine.api.world.Direction;
import fr.syrelia.machineengine.api.world.WorldPosition;
import fr.syrelia.machineengine.libs.messageflow.formatter.Placeholder;
import fr.syrelia.machineengine.libs.messageflow.logger.Logger;
import fr.syrelia.machineengine.libs.paperdispatch.command.CommandDispatch;
import fr.syrelia.machineengine.libs.paperdispatch.command.CommandResultType;
import fr.syrelia.machineengine.libs.paperdispatch.command.SubCommand;
import fr.syrelia.machineengine.paper.message.EngineMessage;
import fr.syrelia.machineengine.paper.message.EngineMessages;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;

import net.momirealms.craftengine.bukkit.api.CraftEngineBlocks;
import net.momirealms.craftengine.core.util.Key;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Chest;
import org.bukkit.block.Container;
import org.bukkit.block.Hopper;
import org.bukkit.block.data.type.RedstoneWire;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Admin {@code /machineengine check} subcommands exercising a running server's
 * custom blocks through the public API alone, each verifying the asserted
 * behaviour with a tick-deferred readout:
 *
 * <ul>
 *   <li>{@code drop} inserts 100 iron into a freshly-placed {@code
 *   devcheck:bin}, breaks the block and verifies the stored stack is dropped.</li>
 *   <li>{@code hopper} builds a column (chest below, hopper, bin and a
 *   source hopper above), fills the source with iron ingots and verifies they
 *   travel source → bin → lower hopper → chest.</li>
 *   <li>{@code comparator} reads a comparator next to a half-filled bin and
 *   again once it is emptied.</li>
 *   <li>{@code fill} places a grid of idle {@code devcheck:crusher} blocks.</li>
 * </ul>
 *
 * <p>The custom blocks only exist on the dev servers.
 */
final class EngineChecks {

    /**
     * Every block these checks place is looked up under this namespace through CraftEngine.
     */
    private static final String NAMESPACE = "devcheck";
    private static final String BIN = "bin";
    private static final String CRUSHER = "crusher";
    /**
     * 64 stacks of 64 gives 4096. The comparator check inserts 2048, which is half of this.
     */
    private static final int BIN_CAPACITY = 64 * 64;

    private final Plugin plugin;

    private EngineChecks(@NotNull final Plugin plugin) {
        this.plugin = plugin;
    }

    @NotNull
    static SubCommand<Plugin> command(@NotNull final Plugin plugin) {
        final EngineChecks checks = new EngineChecks(plugin);
        return SubCommand.builder(plugin, "check")
                .addSubCommand(new At(plugin, "drop", checks::drop))
                .addSubCommand(new At(plugin, "hopper", checks::hopper))
                .addSubCommand(new At(plugin, "comparator", checks::comparator))
                .addSubCommand(new At(plugin, "fill", checks::fill,
                        Commands.argument("size", IntegerArgumentType.integer(1, 200))))
                .executes(d -> {
                    // Runs only when no check name is given. It replies with the usage line and
                    // reports failure.
                    EngineMessages.send(d.getSender(), EngineMessage.ADMIN_USAGE,
                            Placeholder.of("usage", "Usage: /machineengine check <drop|hopper|comparator|fill> [<x y z>] [world]"));
                    return CommandResultType.FAILURE;
                })
                .build();
    }

    /// Inserts 100 iron ingots into a fresh {@code devcheck:bin} through the
    /// public resource-handler capability (faking the automation that would
    /// feed it), removes the block through CraftEngine and verifies the stack
    /// is dropped from the machine's inventory.
    private void drop(
            @NotNull final CommandDispatch<Plugin> dispatch,
            @NotNull final World world, final int x, final int y, final int z
    ) {
        // Clears the spot first, including loose items within 4 blocks. Otherwise drops left by an
        // earlier run would be counted below.
        reset(world, x, y, z, 0);

        final ResourceHandler port = placeBin(dispatch.getSender(), "drop", world, x, y, z);
        if (port == null) {
            return;
        }
        // The amount actually accepted is kept for the log. A bin that refuses part of the 100
        // shows up as a low "inserted" rather than as a missing drop.
        final long inserted = move(port, PaperItems.toResource(new ItemStack(Material.IRON_INGOT, 100)), true);

        // Removed through CraftEngine rather than by setting air, so the machine's own break
        // handling runs and can drop its stored stack.
        CraftEngineBlocks.remove(world.getBlockAt(x, y, z));
        final Location at = new Location(world, x, y, z);
        // Waits 5 ticks for the drops to spawn. It then sums only iron ingot entities within 3
        // blocks of the block centre.
        MachineEngine.scheduler(plugin).runLater(at, () -> {
            final int dropped = world.getNearbyEntitiesByType(
                    Item.class, at.clone().add(0.5, 0.5, 0.5), 3.0).stream()
                    .filter(item -> item.getItemStack().getType() == Material.IRON_INGOT)
                    .mapToInt(item -> item.getItemStack().getAmount())
                    .sum();
            log("check drop: inserted " + inserted + " iron ingots, " + dropped
                    + " dropped after breaking the bin (expected 100)");
        }, 5L);
    }

    /// Builds a hopper → bin → hopper → chest column, fills the upper hopper
    /// and, after fifteen seconds of item transfer, verifies the iron reached
    /// the chest through the machine's buffer.
    private void hopper(
            @NotNull final CommandDispatch<Plugin> dispatch,
            @NotNull final World world, final int x, final int y, final int z
    ) {
        // Clears four blocks, from y-2 to y+1: the chest, the lower hopper, the bin and the source
        // hopper.
        for (int dy = -2; dy <= 1; dy++) {
            reset(world, x, y + dy, z, 0);
        }
        // The receiving blocks go in first. The source hopper is placed and filled only after the
        // bin exists, so no ingot can move before the bin is there.
        world.getBlockAt(x, y - 2, z).setType(Material.CHEST);
        world.getBlockAt(x, y - 1, z).setBlockData(
                Bukkit.createBlockData("minecraft:hopper[facing=down]"));

        // If the bin cannot be placed, the chest and lower hopper stay in place and nothing is
        // filled.
        if (placeBin(dispatch.getSender(), "hopper", world, x, y, z) == null) {
            return;
        }
        // getState(false) returns the live state rather than a snapshot, so addItem fills the
        // placed hopper itself.
        world.getBlockAt(x, y + 1, z).setBlockData(
                Bukkit.createBlockData("minecraft:hopper[facing=down]"));
        ((Hopper) world.getBlockAt(x, y + 1, z).getState(false))
                .getInventory().addItem(new ItemStack(Material.IRON_INGOT, 10));

        reply(dispatch.getSender(),
                "check hopper: hopper (10 iron) > bin > hopper > chest; counting in 15 s");
        // 15 * 20 = 300 ticks, which is 15 s at 20 ticks per second.
        MachineEngine.scheduler(plugin).runLater(new Location(world, x, y, z), () -> {
            final int top = ironIn(((Hopper) world.getBlockAt(x, y + 1, z).getState(false)).getInventory());
            final int bottom = ironIn(((Hopper) world.getBlockAt(x, y - 1, z).getState(false)).getInventory());
            final int chest = ironIn(((Chest) world.getBlockAt(x, y - 2, z).getState(false)).getInventory());
            final MachineInstance bin = MachineEngine.get()
                    .machineAt(WorldPosition.of(world.getKey(), x, y, z)).orElse(null);
            // -1 marks a bin with no machine. That -1 is added into the total, so the total then
            // reads one below the real item count.
            final long inBin = bin == null ? -1
                    : bin.inspect().storages().get("items").stream().mapToLong(StorageView::amount).sum();
            log("check hopper: top hopper " + top + ", bin " + inBin + ", bottom hopper " + bottom
                    + ", chest " + chest + ", total " + (top + inBin + bottom + chest)
                    + " (expected 10, all in the chest)");
        }, 15 * 20L);
    }

    /// Verifies the comparator output end-to-end: on a redstone line next to
    /// a comparator reading the machine, the wire strength follows the fill
    /// (half full = 8) with a short update delay.
    private void comparator(
            @NotNull final CommandDispatch<Plugin> dispatch,
            @NotNull final World world, final int x, final int y, final int z
    ) {
        // Clears x through x+2 at height y: the bin, the comparator and the wire.
        reset(world, x, y, z, 2);
        // Stone under all three positions, so the comparator and the wire have a block to stand
        // on.
        for (int dx = 0; dx <= 2; dx++) {
            world.getBlockAt(x + dx, y - 1, z).setType(Material.STONE);
        }
        final ResourceHandler port = placeBin(dispatch.getSender(), "comparator", world, x, y, z);
        if (port == null) {
            return;
        }
        // The comparator at x+1 reads the bin at x and drives the wire at x+2.
        world.getBlockAt(x + 1, y, z).setBlockData(
                Bukkit.createBlockData("minecraft:comparator[facing=west]"));
        world.getBlockAt(x + 2, y, z).setType(Material.REDSTONE_WIRE);

        final ResourceStack iron = PaperItems.toResource(new ItemStack(Material.IRON_INGOT, 2048));
        // 2048 out of 4096 is half full, which the log expects to read as signal 8.
        move(port, iron, true); // half of the 64 * 64 generic capacity
        final Location at = new Location(world, x, y, z);
        // Each readout waits 10 ticks so the comparator and wire have updated.
        MachineEngine.scheduler(plugin).runLater(at, () -> {
            final int halfPower = ((RedstoneWire) world.getBlockAt(x + 2, y, z)
                    .getBlockData()).getPower();
            // Extracts the same 2048 that were inserted. This empties the bin only if the whole
            // insert was accepted.
            move(port, iron, false);
            MachineEngine.scheduler(plugin).runLater(at, () -> {
                final int emptyPower = ((RedstoneWire) world.getBlockAt(x + 2, y, z)
                        .getBlockData()).getPower();
                log("check comparator: half full " + halfPower + " (expected 8), empty "
                        + emptyPower + " (expected 0)");
            }, 10L);
        }, 10L);
    }

    /// Places a {@code size² } grid of idle {@code devcheck:crusher} blocks,
    /// each a full machine the scheduler has to keep alive.
    private void fill(
            @NotNull final CommandDispatch<Plugin> dispatch,
            @NotNull final World world, final int x, final int y, final int z
    ) {
        // The argument is bounded to 1 to 200, so one call places at most 200 * 200 = 40,000
        // blocks in a single task.
        final int size = dispatch.getArgument("size", Integer.class);
        int placed = 0;
        for (int dx = 0; dx < size; dx++) {
            for (int dz = 0; dz < size; dz++) {
                if (place(world, x + dx, y, z + dz, CRUSHER)) {
                    placed++;
                }
            }
        }
        // Only a run that placed nothing at all is reported as missing blocks. A partial grid is
        // reported by its count.
        if (placed == 0 && size > 0) {
            reply(dispatch.getSender(), "check fill: could not place devcheck:" + CRUSHER
                    + missingBlocks());
            return;
        }
        reply(dispatch.getSender(), "check fill: placed " + placed + " idle crushers");
    }

    // -------------------------------------------------------------------
    // Helpers
    // -------------------------------------------------------------------

    /// Clears the row a check is about to use: custom blocks removed
    /// through CraftEngine, vanilla containers emptied before their block is
    /// removed, and nearby dropped items discarded.
    private static void reset(
            @NotNull final World world, final int x, final int y, final int z,
            final int dx
    ) {
        // The bound is inclusive, so dx = 2 clears three blocks: x, x+1 and x+2.
        for (int i = 0; i <= dx; i++) {
            final Block block = world.getBlockAt(x + i, y, z);
            // Custom blocks are removed through CraftEngine first, so their machine is taken down
            // before the block type is overwritten.
            if (CraftEngineBlocks.isCustomBlock(block)) {
                CraftEngineBlocks.remove(block);
            }
            // Inventories are cleared before the block goes, so a container left from an earlier
            // run brings no items into the next count.
            if (block.getState(false) instanceof final Container container) {
                container.getInventory().clear();
            }
            block.setType(Material.AIR);
        }
        // Loose items are cleared within 4 blocks of the first block only.
        world.getNearbyEntitiesByType(Item.class, new Location(world, x + 0.5, y + 0.5, z + 0.5), 4.0)
                .forEach(Entity::remove);
    }

    /// Places {@code devcheck:bin} and returns the port the check pipes
    /// through. {@code null} (after replying) when the block cannot be placed
    /// or holds no machine.
    @Nullable
    private static ResourceHandler placeBin(
            @NotNull final CommandSender sender,
            @NotNull final String check,
            @NotNull final World world, final int x, final int y, final int z
    ) {
        // Placement failure and a block without a machine get separate replies, so a missing dev
        // block can be told apart from a broken machine.
        if (!place(world, x, y, z, BIN)) {
            reply(sender, "check " + check + ": could not place devcheck:" + BIN + missingBlocks());
            return null;
        }
        final MachineInstance bin = MachineEngine.get()
                .machineAt(WorldPosition.of(world.getKey(), x, y, z)).orElse(null);
        if (bin == null) {
            reply(sender, "check " + check + ": the devcheck:" + BIN + " was placed but holds no machine");
            return null;
        }
        // Takes the handler exposed on the top face. If the machine exposes none there, this
        // throws instead of replying.
        return bin.capability(Capabilities.RESOURCE_HANDLER, Direction.UP).orElseThrow();
    }

    private static boolean place(
            @NotNull final World world, final int x, final int y, final int z,
            @NotNull final String block
    ) {
        return CraftEngineBlocks.place(new Location(world, x, y, z),
                Key.of(NAMESPACE, block), false);
    }

    @NotNull
    private static String missingBlocks() {
        return " (the check blocks are installed on MachineEngine's dev servers only)";
    }

    private static long move(
            @NotNull final ResourceHandler port, @NotNull final ResourceStack stack,
            final boolean insert
    ) {
        // Both moves run in their own outer transaction and are committed before the try closes
        // it.
        try (final Transaction transaction = MachineEngine.get().transactions().openOuter()) {
            final long moved = insert
                    ? port.insert(stack.variant(), stack.amount(), transaction)
                    : port.extract(stack.variant(), stack.amount(), transaction);
            transaction.commit();
            return moved;
        }
    }

    private static int ironIn(@NotNull final Inventory inventory) {
        int total = 0;
        // getContents includes empty slots as null, so those are skipped.
        for (final ItemStack stack : inventory.getContents()) {
            if (stack != null && stack.getType() == Material.IRON_INGOT) {
                total += stack.getAmount();
            }
        }
        return total;
    }

    private static void reply(@NotNull final CommandSender sender, @NotNull final String message) {
        EngineMessages.send(sender, EngineMessage.ADMIN_CHECK, Placeholder.of("result", message));
    }

    private void log(@NotNull final String message) {
        Logger.info("[checks]", "%message%", Placeholder.of("message", message));
    }

    /**
     * The signature shared by every check, so each one can be passed to At as a method reference.
     */
    @FunctionalInterface
    private interface Check {

        /// Runs the named check at {@code (world, x, y, z)} on the owning
        /// region's thread.
        void run(@NotNull CommandDispatch<Plugin> dispatch, @NotNull World world, int x, int y, int z);
    }

    /// A check subcommand taking the optional {@code <x y z> [world]} pair,
    /// resolved with the placement default, plus its own leading arguments.
    private static final class At extends SubCommand<Plugin> {

        private final Check check;

        @SafeVarargs
        At(
                @NotNull final Plugin plugin, @NotNull final String name,
                @NotNull final Check check,
                @NotNull final ArgumentBuilder<CommandSourceStack, ?>... before
        ) {
            super(plugin, name);
            this.check = check;
            // Required arguments are added before the optional position and world. For fill this
            // puts size ahead of the coordinates.
            for (final ArgumentBuilder<CommandSourceStack, ?> argument : before) {
                addRequiredArgument(argument);
            }
            addOptionalArgument(PositionArguments.positionArgument());
            addOptionalArgument(PositionArguments.worldArgument());
        }

        @Override
        @NotNull
        protected CommandResultType perform(@NotNull final CommandDispatch<Plugin> dispatch) {
            // Null means the position could not be resolved. The command then fails with no check
            // run.
            final PositionArguments.Position at = PositionArguments.resolve(
                    dispatch.getContext(), PositionArguments.Default.PLACEMENT);
            if (at == null) {
                return CommandResultType.FAILURE;
            }
            // Runs the check on the scheduler of the region owning the position. SUCCESS only
            // means the check was scheduled, and its results arrive later as a reply or log line.
            MachineEngine.scheduler(this.plugin).run(
                    new Location(at.world(), at.x(), at.y(), at.z()),
                    () -> this.check.run(dispatch, at.world(), at.x(), at.y(), at.z()));
            return CommandResultType.SUCCESS;
        }
    }
}
