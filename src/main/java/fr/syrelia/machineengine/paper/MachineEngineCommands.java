/*
 * Builds the `/machineengine` admin command tree and carries out each sub-command against the
 * running engine and the machine locator. Both are read through suppliers on every call, so a
 * handler sees whatever is current; a null engine makes most handlers fail. Position sub-commands
 * resolve optional coordinates and a world first. Their handlers then hand the real work to the
 * region thread that owns the chunk, so they return SUCCESS before that work has run. Purging
 * needs the same command twice within ten seconds, tracked per sender name. Reloads print the
 * engine's validation report, and a successful recipe reload wakes every loaded machine.
 */
package fr.syrelia.machineengine.paper;

import com.mojang.brigadier.arguments.StringArgumentType;

import fr.syrelia.machineengine.api.MachineEngine;
import fr.syrelia.machineengine.api.config.ConfigLoadResult;
import fr.syrelia.machineengine.api.diagnostic.Diagnostic;
import fr.syrelia.machineengine.api.diagnostic.ValidationReport;
import fr.syrelia.machineengine.api.machine.MachineInspection;
import fr.syrelia.machineengine.api.machine.SchedulerState;
import fr.syrelia.machineengine.api.machine.WakeReason;
import fr.syrelia.machineengine.api.network.NetworkView;
import fr.syrelia.machineengine.api.paper.PositionArguments;
import fr.syrelia.machineengine.api.process.ProcessView;
import fr.syrelia.machineengine.api.registry.Registries;
import fr.syrelia.machineengine.api.registry.Registry;
import fr.syrelia.machineengine.api.registry.RegistryType;
import fr.syrelia.machineengine.api.transfer.StorageView;
import fr.syrelia.machineengine.api.world.WorldPosition;
import fr.syrelia.machineengine.core.lifecycle.CoreMachineEngine;
import fr.syrelia.machineengine.core.machine.LoadedMachine;
import fr.syrelia.machineengine.libs.paperdispatch.command.BaseCommand;
import fr.syrelia.machineengine.libs.paperdispatch.command.CommandDispatch;
import fr.syrelia.machineengine.libs.paperdispatch.command.CommandResultType;
import fr.syrelia.machineengine.libs.paperdispatch.command.SubCommand;
import fr.syrelia.machineengine.paper.fluid.FluidAdminCommand;
import fr.syrelia.machineengine.paper.player.PlayerAdminCommand;

import io.papermc.paper.command.brigadier.Commands;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Supplier;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** {@code /machineengine}, gated by the {@code machineengine.admin} permission. */
public final class MachineEngineCommands extends BaseCommand<Plugin> {

    /**
     * Set on the root command in the constructor, so it gates every sub-command registered below
     * it.
     */
    public static final String PERMISSION = "machineengine.admin";
    /**
     * A fixed string printed when the root command runs without a sub-command, so it must be
     * edited by hand whenever a sub-command is added, renamed or removed.
     */
    private static final String USAGE =
            "Usage: /machineengine <status|report|debug|inspect|fill|drain|wake|placeholders|network|"
                    + "registry|player|reload|check|fluid>";

    /**
     * Read with get() at the start of each handler; handlers treat a null result as the engine not
     * running.
     */
    private final Supplier<CoreMachineEngine> engine;
    private final Supplier<MachineLocator> locator;
    /**
     * Calling get() performs the config reload and returns its outcome, which reloadConfig turns
     * into chat lines.
     */
    private final Supplier<ConfigLoadResult> reloadConfig;
    /**
     * Created once here from the same plugin, engine and locator suppliers, and exposed through
     * debugView(); the debug sub-command toggles it per player.
     */
    private final MachineDebugView debugView;

    public MachineEngineCommands(@NotNull Plugin plugin,
                                 @NotNull Supplier<CoreMachineEngine> engine,
                                 @NotNull Supplier<MachineLocator> locator,
                                 @NotNull Supplier<ConfigLoadResult> reloadConfig,
                                 @NotNull FluidAdminCommand fluid,
                                 @NotNull Function<CommandSender, CommandResultType> reloadFluids) {
        super(plugin, "machineengine");
        this.engine = engine;
        this.locator = locator;
        this.reloadConfig = reloadConfig;
        this.debugView = new MachineDebugView(plugin, engine, locator);
        setDescription("MachineEngine admin commands");
        setPermission(PERMISSION);

        // Registration order here is only the order the sub-commands are added to the root; each
        // leaf built by simple takes no arguments.
        addSubCommand(simple("status", this::status));
        addSubCommand(simple("report", this::report));
        addSubCommand(simple("debug", this::debug));
        // inspect can also be typed as machine, through the alias argument.
        addSubCommand(new PositionCommand(plugin, "inspect", this::inspectAt, "machine"));
        // With coordinates this lists the placeholder values for one machine; its children are
        // list, which takes no position, and purge, which is itself a position command.
        addSubCommand(new PositionCommand(plugin, "placeholders", this::placeholders, null,
                simple("list", this::listPlaceholders),
                new PositionCommand(plugin, "purge", this::purge, null)));
        addSubCommand(new PositionCommand(plugin, "network", this::network, null));
        addSubCommand(new RegistryCommand(plugin, engine, this::registry));
        addSubCommand(new PlayerAdminCommand(plugin, engine));
        // Storage-related sub-commands come as a ready-made list and are each added to the root.
        MachineStorageCommands.commands(plugin, engine, locator).forEach(this::addSubCommand);
        addSubCommand(EngineChecks.command(plugin));
        addSubCommand(fluid);
        // A bare reload with no target prints the reload usage line and fails.
        addSubCommand(SubCommand.<Plugin>builder(plugin, "reload")
                .addSubCommand(simple("config", dispatch -> reloadConfig(dispatch.getSender())))
                .addSubCommand(simple("recipes", dispatch -> reload(dispatch.getSender(), Registries.RECIPE)))
                // Item and resource tags reload as one unit, so a rejection keeps both.
                .addSubCommand(simple("tags", dispatch ->
                        reload(dispatch.getSender(), Registries.ITEM_TAG, Registries.RESOURCE_TAG)))
                .addSubCommand(simple("fluids", dispatch -> reloadFluids.apply(dispatch.getSender())))
                .executes(dispatch -> usage(dispatch, "Usage: /machineengine reload <config|recipes|tags|fluids>"))
                .build());
    }

    /**
     * The single view built in the constructor, so callers share the same per-player toggle state.
     */
    @NotNull
    public MachineDebugView debugView() {
        return debugView;
    }

    @Override
    @NotNull
    protected CommandResultType perform(@NotNull CommandDispatch<Plugin> dispatch) {
        // Reached only when no sub-command matched, so it always reports failure after showing the
        // usage line.
        return usage(dispatch, USAGE);
    }

    /**
     * Sends the usage text in red and returns FAILURE, so callers can return its result directly.
     */
    private static CommandResultType usage(CommandDispatch<Plugin> dispatch, String usage) {
        dispatch.getSender().sendMessage(Component.text(usage, NamedTextColor.RED));
        return CommandResultType.FAILURE;
    }

    /**
     * Wraps a handler into a sub-command with no arguments of its own.
     */
    private SubCommand<Plugin> simple(String name, SubCommand.ArgumentExecutor<Plugin> executor) {
        return SubCommand.<Plugin>builder(plugin, name).executes(executor).build();
    }

    /** Handler of a sub-command taking an optional {@code <x> <y> <z> [world]}. */
    @FunctionalInterface
    private interface PositionHandler {
        /**
         * Receives the world and block coordinates already resolved by PositionCommand.perform,
         * never raw argument text.
         */
        @NotNull
        CommandResultType run(@NotNull CommandSender sender, @NotNull World world, int x, int y, int z);
    }

    /**
     * A sub-command whose handler gets a resolved position; children are registered before the two
     * optional arguments.
     */
    private static final class PositionCommand extends SubCommand<Plugin> {
        private final PositionHandler handler;

        @SafeVarargs
        PositionCommand(Plugin plugin, String name, PositionHandler handler, @Nullable String alias,
                        SubCommand<Plugin>... children) {
            // A null alias becomes an empty alias array, so the sub-command gets no extra name.
            super(plugin, name, alias == null ? new String[0] : new String[]{alias});
            this.handler = handler;
            for (SubCommand<Plugin> child : children) addSubCommand(child);
            // Position comes before world, and both are optional, so the command also runs with no
            // arguments at all.
            addOptionalArgument(PositionArguments.positionArgument());
            addOptionalArgument(PositionArguments.worldArgument());
        }

        @Override
        @NotNull
        protected CommandResultType perform(@NotNull CommandDispatch<Plugin> dispatch) {
            // TARGET_BLOCK is passed as the fallback used when coordinates are omitted; a null
            // result ends the command with FAILURE and sends nothing from here.
            PositionArguments.Position position = PositionArguments.resolve(
                    dispatch.getContext(), PositionArguments.Default.TARGET_BLOCK);
            if (position == null) return CommandResultType.FAILURE;
            return handler.run(dispatch.getSender(), position.world(), position.x(), position.y(), position.z());
        }
    }

    /**
     * Takes the registry key as one greedy string argument and passes the whole dispatch to the
     * registry handler.
     */
    private static final class RegistryCommand extends SubCommand<Plugin> {
        private final Function<CommandDispatch<Plugin>, CommandResultType> executor;

        RegistryCommand(Plugin plugin, Supplier<CoreMachineEngine> engine,
                        Function<CommandDispatch<Plugin>, CommandResultType> executor) {
            super(plugin, "registry");
            this.executor = executor;
            // The greedy string takes the rest of the input; suggestions list every registry type
            // key of the running engine, and none while it is stopped.
            addRequiredArgument(Commands.argument("registry", StringArgumentType.greedyString())
                    .suggests((context, builder) -> {
                        CoreMachineEngine running = engine.get();
                        if (running != null) running.registries().types().forEach(
                                type -> builder.suggest(type.key().asString()));
                        return builder.buildFuture();
                    }));
        }

        @Override
        @NotNull
        protected CommandResultType perform(@NotNull CommandDispatch<Plugin> dispatch) {
            return executor.apply(dispatch);
        }
    }

    // ---- Subcommands --------------------------------------------------------

    private CommandResultType status(CommandDispatch<Plugin> dispatch) {
        CommandSender sender = dispatch.getSender();
        CoreMachineEngine running = engine.get();
        if (running == null) {
            sender.sendMessage(Component.text("MachineEngine is not running.", NamedTextColor.RED));
            return CommandResultType.FAILURE;
        }
        // Copied once so the three counts below come from the same snapshot even if the loaded set
        // changes meanwhile.
        List<LoadedMachine> machines = List.copyOf(locator.get().loadedMachines());
        // Active means a machine instance exists and its scheduler state is ACTIVE.
        long active = machines.stream()
                .filter(machine -> machine.instance() != null
                        && machine.instance().schedulerState() == SchedulerState.ACTIVE)
                .count();
        // A loaded machine with no instance is counted as a placeholder.
        long placeholders = machines.stream().filter(machine -> machine.instance() == null).count();
        sender.sendMessage(Component.text("MachineEngine " + running.phase(), NamedTextColor.GOLD));
        sender.sendMessage(line("Enabled addons", running.enabledAddons().toString()));
        sender.sendMessage(line("Disabled addons", running.disabledAddons().toString()));
        // Sleeping is whatever remains, so it covers every non-ACTIVE state; with 10 machines, 3
        // active and 2 placeholders it prints 5 sleeping.
        sender.sendMessage(line("Loaded machines", machines.size() + " ("
                + active + " active, " + (machines.size() - active - placeholders)
                + " sleeping, " + placeholders + " placeholders)"));
        sender.sendMessage(line("Startup problems", running.startupReport().errors().size() + " errors, "
                + running.startupReport().warnings().size() + " warnings"));
        return CommandResultType.SUCCESS;
    }

    private CommandResultType debug(CommandDispatch<Plugin> dispatch) {
        // Checks the executor, not the sender, so a console running the command on a player's
        // behalf still toggles that player's view.
        if (dispatch.getExecutor() instanceof Player player) {
            // toggle returns the new state, which picks the on or off message.
            boolean on = debugView.toggle(player);
            player.sendMessage(on
                    ? Messages.debugOn()
                    : Messages.debugOff());
            return CommandResultType.SUCCESS;
        }
        dispatch.getSender().sendMessage(
                Component.text("Only players can see the debug view.", NamedTextColor.RED));
        return CommandResultType.FAILURE;
    }

    private CommandResultType report(CommandDispatch<Plugin> dispatch) {
        CoreMachineEngine running = engine.get();
        // Fails without a message when the engine is not running.
        if (running == null) return CommandResultType.FAILURE;
        sendReport(dispatch.getSender(), running.startupReport());
        return CommandResultType.SUCCESS;
    }

    private CommandResultType inspectAt(CommandSender sender, World world, int x, int y, int z) {
        WorldPosition position = WorldPosition.of(world.getKey(), x, y, z);
        // The inspection is only scheduled here, so SUCCESS does not mean a machine was found.
        onRegion(position, world, () -> inspect(sender, position));
        return CommandResultType.SUCCESS;
    }

    private CommandResultType network(CommandSender sender, World world, int x, int y, int z) {
        // The engine is checked on the calling thread and the same instance is captured for the
        // scheduled task.
        CoreMachineEngine running = engine.get();
        if (running == null) {
            sender.sendMessage(Component.text("MachineEngine is not running.", NamedTextColor.RED));
            return CommandResultType.FAILURE;
        }
        WorldPosition position = WorldPosition.of(world.getKey(), x, y, z);
        onRegion(position, world, () -> describeNetwork(sender, running, position));
        return CommandResultType.SUCCESS;
    }

    private CommandResultType listPlaceholders(CommandDispatch<Plugin> dispatch) {
        CommandSender sender = dispatch.getSender();
        // Keeps machines that are placeholders or that hold locked slots or unknown data, that is,
        // those keeping data of missing content.
        List<LoadedMachine> found = locator.get().loadedMachines().stream()
                .filter(loaded -> {
                    MachineInspection inspection = loaded.inspect();
                    return inspection.placeholder()
                            || !inspection.lockedSlots().isEmpty()
                            || !inspection.unknownData().isEmpty();
                })
                .toList();
        sender.sendMessage(Component.text(found.size()
                + " loaded machine(s) keep data of missing content"
                + (found.isEmpty() ? "." : ":"), NamedTextColor.GOLD));
        for (LoadedMachine machine : found) {
            // Each listed machine is inspected a second time to build its line.
            MachineInspection inspection = machine.inspect();
            // A placeholder gets only its unregistered type; any other match shows its type with
            // its locked slots and unknown data.
            String what = inspection.placeholder()
                    ? "placeholder (" + inspection.type().asString() + " is not registered)"
                    : inspection.type().asString()
                    + ": locked slots " + inspection.lockedSlots()
                    + ", unknown data " + inspection.unknownData();
            sender.sendMessage(line("  " + machine.position(), what));
        }
        // The purge hint is shown only when at least one machine was listed.
        if (!found.isEmpty()) {
            sender.sendMessage(Component.text("Delete with /machineengine placeholders purge <x y z> [world] (irreversible).",
                    NamedTextColor.GRAY));
        }
        return CommandResultType.SUCCESS;
    }

    /** sender → pending purge at a position until an epoch-millis deadline. */
    private final Map<String, PendingPurge> pendingPurges = new ConcurrentHashMap<>();

    /**
     * The position to purge and the last epoch millisecond at which a repeat still confirms it.
     */
    private record PendingPurge(WorldPosition position, long until) {
    }

    /**
     * The first call arms a purge and only warns; a second call for the same position before the
     * deadline runs it.
     */
    private CommandResultType purge(CommandSender sender, World world, int x, int y, int z) {
        WorldPosition position = WorldPosition.of(world.getKey(), x, y, z);
        PendingPurge pending = pendingPurges.get(sender.getName());
        long now = System.currentTimeMillis();
        // The deadline check is inclusive: armed at 1000 ms gives 11000, so a repeat at 11000
        // confirms while one at 11001 re-arms.
        if (pending != null && pending.position().equals(position) && pending.until() >= now) {
            // Removed before scheduling, so a third call starts a fresh confirmation instead of
            // purging again.
            pendingPurges.remove(sender.getName());
            onRegion(position, world, () -> {
                // purge returns null when there was nothing to delete, which selects the grey
                // message.
                String result = locator.get().purge(position);
                sender.sendMessage(result == null
                        ? Component.text("Nothing to purge at " + position + ".", NamedTextColor.GRAY)
                        : Component.text("Purged: " + result + ".", NamedTextColor.GREEN));
            });
            return CommandResultType.SUCCESS;
        }
        // Arming also covers a different position or an expired entry, replacing whatever was
        // pending for this sender.
        pendingPurges.put(sender.getName(), new PendingPurge(position, now + 10_000));
        sender.sendMessage(Component.text("This deletes the missing content's data at " + position
                + " for good (a placeholder machine is removed with its block). "
                + "Run the command again within 10 seconds to confirm.", NamedTextColor.YELLOW));
        return CommandResultType.SUCCESS;
    }

    private CommandResultType placeholders(CommandSender sender, World world, int x, int y, int z) {
        WorldPosition position = WorldPosition.of(world.getKey(), x, y, z);
        onRegion(position, world, () -> {
            LoadedMachine machine = locator.get().machine(position);
            if (machine == null) {
                sender.sendMessage(Component.text(
                        "No machine is loaded at " + position + ".", NamedTextColor.RED));
                return;
            }
            MachineInspection inspection = machine.inspect();
            // Fixed keys shared by every machine; storage keys are added after them.
            List<String> keys = new ArrayList<>(List.of("type", "state", "facing",
                    "process_status", "process_bar", "process_percent",
                    "process_remaining_seconds", "upgrades"));
            // Each storage id adds four keys, so a storage named input adds storage_input_amount,
            // storage_input_capacity, storage_input_bar and storage_input_resource.
            inspection.storages().keySet()
                    .forEach(id -> keys.addAll(List.of("storage_" + id + "_amount",
                            "storage_" + id + "_capacity", "storage_" + id + "_bar",
                            "storage_" + id + "_resource")));
            for (String key : keys) {
                // Each key is shown in the %zmenu_machineengine_<key>% form next to its current
                // value; String.valueOf prints a null value as null.
                sender.sendMessage(line("%zmenu_machineengine_" + key + "%",
                        String.valueOf(MachinePlaceholders.resolve(inspection, key))));
            }
        });
        return CommandResultType.SUCCESS;
    }

    /** Runs {@code task} on the position's owning region thread. */
    private void onRegion(WorldPosition position, World world, Runnable task) {
        // The chunk coordinates select the owning region thread for the task.
        MachineEngine.scheduler(plugin).run(world,
                position.position().chunkX(), position.position().chunkZ(), task);
    }

    private void describeNetwork(CommandSender sender, CoreMachineEngine running, WorldPosition position) {
        // An empty Optional becomes null, which gives the no-transport message.
        NetworkView network = running.machines().networks().network(position).orElse(null);
        if (network == null) {
            sender.sendMessage(Component.text(
                    "No loaded transport at " + position + ".", NamedTextColor.RED));
            return;
        }
        sender.sendMessage(Component.text("Network " + network.type().key().asString()
                + ": " + network.transports().size() + " transports, rate "
                + network.ratePerTick() + "/tick, "
                + (network.active() ? "active" : "sleeping")
                + ", moved " + network.movedLastTick() + " last tick", NamedTextColor.GOLD));
        // One line per endpoint, after the summary line.
        network.endpoints().forEach(endpoint -> sender.sendMessage(line("  endpoint", endpoint)));
    }

    private void inspect(CommandSender sender, WorldPosition position) {
        // Runs on the region thread scheduled by inspectAt.
        LoadedMachine machine = locator.get().machine(position);
        if (machine == null) {
            sender.sendMessage(Component.text(
                    "No machine is loaded at " + position + ".", NamedTextColor.RED));
            return;
        }
        for (String line : describe(machine.inspect())) {
            sender.sendMessage(Component.text(line));
        }
    }

    /** The readable {@code /machineengine inspect} description of one machine. */
    @NotNull
    public static List<String> describe(@NotNull MachineInspection inspection) {
        List<String> lines = new ArrayList<>();
        lines.add("Machine " + inspection.type().asString()
                + (inspection.placeholder() ? " (PLACEHOLDER: type not installed)" : "")
                + " at " + inspection.position() + " facing " + inspection.facing());
        // The wake reason is appended only when one is recorded.
        lines.add("  state: " + inspection.state()
                + (inspection.lastWakeReason() == null ? "" : ", last woken by " + inspection.lastWakeReason()));
        if (inspection.lastError() != null) {
            lines.add("  last error: " + inspection.lastError().format());
        }
        // One line per storage: its views are joined by commas, each as amount and variant or
        // empty, then the capacity; two views read like 5 A / 64, empty / 64.
        for (Map.Entry<String, List<StorageView>> storage : inspection.storages().entrySet()) {
            StringBuilder contents = new StringBuilder();
            for (StorageView view : storage.getValue()) {
                if (contents.length() > 0) contents.append(", ");
                contents.append(view.isEmpty() ? "empty" : view.amount() + " " + view.variant())
                        .append(" / ").append(view.capacity());
            }
            lines.add("  storage " + storage.getKey() + ": " + contents);
        }
        // The process line appears only while a process exists, showing progress against duration
        // in ticks.
        if (inspection.process() != null) {
            ProcessView process = inspection.process();
            lines.add("  process " + process.recipe().asString() + ": " + process.status()
                    + " " + process.progress() + "/" + process.duration()
                    + " ticks, in flight " + process.inFlight());
        }
        // The remaining sections are added only when they have content.
        if (!inspection.upgrades().isEmpty()) {
            lines.add("  upgrades: " + inspection.upgrades());
        }
        if (!inspection.escrow().isEmpty()) {
            lines.add("  in escrow: " + inspection.escrow());
        }
        if (!inspection.lockedSlots().isEmpty()) {
            lines.add("  locked slots (resource type not installed): " + inspection.lockedSlots());
        }
        if (!inspection.unknownData().isEmpty()) {
            lines.add("  kept unknown data: " + inspection.unknownData());
        }
        return lines;
    }

    private CommandResultType registry(CommandDispatch<Plugin> dispatch) {
        CommandSender sender = dispatch.getSender();
        CoreMachineEngine running = engine.get();
        if (running == null) return CommandResultType.FAILURE;
        // Trimmed so spaces around the greedy argument do not become part of the key.
        String name = dispatch.getArgument("registry", String.class).trim();
        // A name without a colon gets the machineengine namespace, so recipe looks up
        // machineengine:recipe, while a name like other:thing is used as given.
        Key key = Key.key(name.contains(":") ? name : "machineengine:" + name);
        Registry<?> registry = running.registries().find(key).orElse(null);
        if (registry == null) {
            sender.sendMessage(Component.text(
                    "No registry " + key.asString() + ".", NamedTextColor.RED));
            return CommandResultType.FAILURE;
        }
        sender.sendMessage(Component.text(
                "Registry " + key.asString() + " (" + registry.size() + " entries)", NamedTextColor.GOLD));
        // Each entry is listed with its owner, or ? when no owner is known.
        for (Key entry : registry.keys()) {
            sender.sendMessage(line(entry.asString(), registry.owner(entry).map(Object::toString).orElse("?")));
        }
        // Aliases follow the entries, each attributed to the owner of its source key.
        registry.aliases().forEach((from, to) -> sender.sendMessage(line(
                from.asString() + " → " + to.asString(),
                "alias by " + registry.owner(from).map(Object::toString).orElse("?"))));
        return CommandResultType.SUCCESS;
    }

    private CommandResultType reloadConfig(CommandSender sender) {
        // An error means nothing was applied, so the command reports failure and lists no changes.
        ConfigLoadResult result = reloadConfig.get();
        if (result.error() != null) {
            sender.sendMessage(Component.text(
                    "config.yml could not be read; the previous settings stay live: "
                            + result.error(), NamedTextColor.RED));
            return CommandResultType.FAILURE;
        }
        sender.sendMessage(Component.text("Reloaded config.yml.", NamedTextColor.GREEN));
        // Each list below is printed only when it is non-empty.
        if (!result.changed().isEmpty()) {
            sender.sendMessage(line("Changed", String.join(", ", result.changed())));
        }
        if (!result.added().isEmpty()) {
            sender.sendMessage(line("Added with defaults", String.join(", ", result.added())));
        }
        if (!result.restartRequired().isEmpty()) {
            sender.sendMessage(Component.text(
                    "Restart to apply: " + String.join(", ", result.restartRequired()),
                    NamedTextColor.YELLOW));
        }
        if (!result.invalid().isEmpty()) {
            sender.sendMessage(Component.text(
                    "Invalid, using the default (see the console): "
                            + String.join(", ", result.invalid()), NamedTextColor.YELLOW));
        }
        return CommandResultType.SUCCESS;
    }

    private CommandResultType reload(CommandSender sender, RegistryType<?>... types) {
        CoreMachineEngine running = engine.get();
        if (running == null) return CommandResultType.FAILURE;
        // Used only for messages: a single type prints itself, several print as a list.
        Object type = types.length == 1 ? types[0] : List.of(types);
        // Several types go through reloadTogether, so they are checked as one unit and rejected
        // together.
        ValidationReport report = types.length == 1 ? running.reload(types[0]) : running.reloadTogether(List.of(types));
        if (report.hasErrors()) {
            sender.sendMessage(Component.text(
                    "Reload of " + type + " rejected; the previous content stays live.", NamedTextColor.RED));
        } else {
            sender.sendMessage(Component.text("Reloaded " + type + ".", NamedTextColor.GREEN));
            // Only a single-type RECIPE reload can match, because a list never equals a registry
            // type, so a tags reload wakes no machines.
            if (type.equals(Registries.RECIPE)) {
                locator.get().wakeAll(WakeReason.RECIPES_RELOADED);
            }
        }
        // The report is sent after the outcome line whether or not the reload was rejected.
        sendReport(sender, report);
        return report.hasErrors() ? CommandResultType.FAILURE : CommandResultType.SUCCESS;
    }

    private static void sendReport(CommandSender sender, ValidationReport report) {
        // An empty report prints one green line instead of nothing.
        if (report.diagnostics().isEmpty()) {
            sender.sendMessage(Component.text("No problems found.", NamedTextColor.GREEN));
            return;
        }
        for (Diagnostic diagnostic : report.diagnostics()) {
            // Errors are red and everything else is yellow.
            NamedTextColor color = diagnostic.isError() ? NamedTextColor.RED : NamedTextColor.YELLOW;
            sender.sendMessage(Component.text(diagnostic.format(), color));
        }
    }

    /**
     * Builds a grey label, a colon and a white value as one chat component.
     */
    private static Component line(String label, String value) {
        return Component.text(label + ": ", NamedTextColor.GRAY)
                .append(Component.text(value, NamedTextColor.WHITE));
    }
}
