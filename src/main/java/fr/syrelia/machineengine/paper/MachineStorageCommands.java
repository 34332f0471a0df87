/*
 * Builds the fill, drain and wake admin subcommands, each wrapped in AtMachine. AtMachine adds
 * optional position and world arguments after the command's own arguments and resolves them, by
 * default to the block the sender targets. It then runs the action on the world scheduler for that
 * chunk, after looking up the loaded machine there. fill and drain find the named storage and
 * change it inside one outer transaction that they commit. Afterwards changed wakes the machine
 * and tells an open menu, so their order is storage lookup, transaction, then notification.
 */
package fr.syrelia.machineengine.paper;

import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;

import fr.syrelia.machineengine.api.MachineEngine;
import fr.syrelia.machineengine.api.item.Items;
import fr.syrelia.machineengine.api.machine.WakeReason;
import fr.syrelia.machineengine.api.paper.PaperItems;
import fr.syrelia.machineengine.api.paper.PositionArguments;
import fr.syrelia.machineengine.api.registry.Registries;
import fr.syrelia.machineengine.api.resource.ResourceType;
import fr.syrelia.machineengine.api.resource.ResourceVariant;
import fr.syrelia.machineengine.api.transfer.ResourceHandler;
import fr.syrelia.machineengine.api.transfer.StorageView;
import fr.syrelia.machineengine.api.transfer.Transaction;
import fr.syrelia.machineengine.api.world.WorldPosition;
import fr.syrelia.machineengine.core.lifecycle.CoreMachineEngine;
import fr.syrelia.machineengine.core.machine.LoadedMachine;
import fr.syrelia.machineengine.core.machine.MachineInstanceImpl;
import fr.syrelia.machineengine.libs.paperdispatch.command.CommandDispatch;
import fr.syrelia.machineengine.libs.paperdispatch.command.CommandResultType;
import fr.syrelia.machineengine.libs.paperdispatch.command.SubCommand;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.command.brigadier.argument.ArgumentTypes;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.command.CommandSender;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The storage-handling admin commands: put an amount of a resource (or an item) into one
 * of a machine's storages, drain a storage, and wake a machine. They act through the
 * machine's own {@link fr.syrelia.machineengine.api.transfer.ResourceHandler} inside a
 * transaction, and every change wakes the machine.
 */
final class MachineStorageCommands {

    private MachineStorageCommands() {
    }

    static List<SubCommand<Plugin>> commands(Plugin plugin, Supplier<CoreMachineEngine> engine,
            Supplier<MachineLocator> locator) {
        // fill takes storage, resource and an amount of at least 1, in that order; drain takes
        // only the storage; wake takes none of its own.
        return List.of(
                new AtMachine(plugin, "fill", locator, MachineStorageCommands::fill,
                        storageArgument(), resourceArgument(engine),
                        Commands.argument("amount", LongArgumentType.longArg(1))),
                new AtMachine(plugin, "drain", locator, MachineStorageCommands::drain,
                        storageArgument()),
                new AtMachine(plugin, "wake", locator, (dispatch, machine) -> {
                    // Read before wake is called, so the message shows the state the machine had
                    // before the wake.
                    var was = machine.schedulerState();
                    machine.wake(WakeReason.ADMIN);
                    dispatch.getSender().sendMessage(Component.text("Woke up "
                            + machine.type().key().asString() + " at " + machine.position()
                            + "; it was " + was + ".",
                            NamedTextColor.GREEN));
                }));
    }

    private static ArgumentBuilder<CommandSourceStack, ?> storageArgument() {
        return Commands.argument("storage", StringArgumentType.word());
    }

    // Suggests every registered resource type except items.
    private static ArgumentBuilder<CommandSourceStack, ?> resourceArgument(Supplier<CoreMachineEngine> engine) {
        return Commands.argument("resource", ArgumentTypes.key())
                .suggests((context, builder) -> {
                    // Until an engine is available, no resources are suggested.
                    CoreMachineEngine running = engine.get();
                    String typed = builder.getRemaining();
                    if (running != null) {
                        for (ResourceType type
                                : running.registries().registry(Registries.RESOURCE_TYPE).values()) {
                            if (type.category().equals(Items.CATEGORY)) {
                                continue;
                            }
                            String key = type.key().asString();
                            // A suggestion matches on the full key or on the value alone, so the
                            // sender can type just the part after the namespace.
                            if (key.startsWith(typed) || type.key().value().startsWith(typed)) {
                                builder.suggest(key);
                            }
                        }
                    }
                    return builder.buildFuture();
                });
    }

    private static void fill(CommandDispatch<Plugin> dispatch, MachineInstanceImpl machine) {
        CommandSender sender = dispatch.getSender();
        // On an unknown id the sender has already been told, so fill just stops.
        ResourceHandler storage = storage(dispatch, machine);
        if (storage == null) {
            return;
        }
        Key resource = dispatch.getArgument("resource", Key.class);
        // Accepts a registered non-item resource type or an item id; anything else is reported
        // back and nothing changes.
        ResourceVariant variant = variant(resource);
        if (variant == null) {
            sender.sendMessage(Component.text("No resource or item " + resource.asString() + ".",
                    NamedTextColor.RED));
            return;
        }
        long requested = dispatch.getArgument("amount", Long.class);
        long inserted;
        // Committing inside the try-with-resources block keeps the insert; the amount inserted can
        // be less than requested.
        try (Transaction tx = machine.services().transactions().openOuter()) {
            inserted = storage.insert(variant, requested, tx);
            tx.commit();
        }
        // Runs whatever was inserted, even 0, so the machine is woken on every completed fill.
        changed(machine);
        String id = dispatch.getArgument("storage", String.class);
        // Requesting 100 and inserting 60 prints "Put 60 of 100 …" with the full-or-refused note
        // in green; inserting 0 turns it yellow.
        sender.sendMessage(Component.text("Put " + inserted + " of " + requested + " "
                + resource.asString() + " into " + id
                + (inserted < requested ? " (it is full, or does not take "
                + resource.asString() + ")" : "") + ".",
                inserted > 0 ? NamedTextColor.GREEN : NamedTextColor.YELLOW));
    }

    private static void drain(CommandDispatch<Plugin> dispatch, MachineInstanceImpl machine) {
        ResourceHandler storage = storage(dispatch, machine);
        if (storage == null) {
            return;
        }
        // Sums what each extract reports removing, which may be less than the amounts the views
        // showed.
        long removed = 0;
        try (Transaction tx = machine.services().transactions().openOuter()) {
            // Snapshot first: extracting while iterating changes the views under us.
            for (StorageView view : List.copyOf(storage.views())) {
                if (!view.isEmpty()) {
                    // Each non-empty view is drained by its own variant and full amount.
                    removed += storage.extract(view.variant(), view.amount(), tx);
                }
            }
            tx.commit();
        }
        // As with fill, the wake and menu update follow the commit.
        changed(machine);
        dispatch.getSender().sendMessage(Component.text("Removed " + removed + " from "
                + dispatch.getArgument("storage", String.class) + ".",
                NamedTextColor.GREEN));
    }

    // The storage named by the "storage" argument; tells the sender the known ids when there is none.
    private static @Nullable ResourceHandler storage(CommandDispatch<Plugin> dispatch,
            MachineInstanceImpl machine) {
        String id = dispatch.getArgument("storage", String.class);
        try {
            // An IllegalArgumentException from this lookup marks an unknown id; the reply lists
            // the machine's storage ids from its inspection.
            return machine.context().storage(id);
        } catch (IllegalArgumentException e) {
            dispatch.getSender().sendMessage(Component.text(
                    machine.type().key().asString() + " has no storage '" + id + "'. Storages: "
                            + machine.inspect().storages().keySet(), NamedTextColor.RED));
            return null;
        }
    }

    // A registered non-item resource type beats a matching item id, and an item id beats nothing at all.
    private static @Nullable ResourceVariant variant(Key key) {
        ResourceType type = MachineEngine.get().registries()
                .registry(Registries.RESOURCE_TYPE).get(key).orElse(null);
        // Item-category types are skipped here so that items are built through the item path
        // below.
        if (type != null && !type.category().equals(Items.CATEGORY)) {
            return ResourceVariant.of(type);
        }
        ItemStack item = PaperItems.itemOf(key);
        // A key that gives no item stack, or gives air, resolves to null.
        return item == null || item.getType().isAir()
                ? null
                : PaperItems.toResource(item, key).variant();
    }

    // Wakes the machine and tells a watching menu about the change.
    private static void changed(MachineInstanceImpl machine) {
        // Wakes the machine with the admin reason after each fill or drain.
        machine.wake(WakeReason.ADMIN);
        MachineMenuService menus = MachineMenuService.current();
        // With no current menu service there is no menu to refresh.
        if (menus != null) {
            menus.machineChanged(machine.position());
        }
    }

    /**
     * Runs its action on the machine in the block the sender points at, or at the optional
     * position and world arguments that follow its own arguments.
     */
    private static final class AtMachine extends SubCommand<Plugin> {

        /**
         * Looked up on each run, inside the scheduled task.
         */
        private final Supplier<MachineLocator> locator;
        /**
         * Receives the dispatch and a machine already checked as valid.
         */
        private final BiConsumer<CommandDispatch<Plugin>, MachineInstanceImpl> action;

        /**
         * Arguments in before become required in the order given, and the optional position and
         * world always come after them.
         */
        @SafeVarargs
        AtMachine(Plugin plugin, String name, Supplier<MachineLocator> locator,
                BiConsumer<CommandDispatch<Plugin>, MachineInstanceImpl> action,
                ArgumentBuilder<CommandSourceStack, ?>... before) {
            super(plugin, name);
            this.locator = locator;
            this.action = action;
            for (var argument : before) {
                addRequiredArgument(argument);
            }
            addOptionalArgument(PositionArguments.positionArgument());
            addOptionalArgument(PositionArguments.worldArgument());
        }

        @Override
        protected @NotNull CommandResultType perform(@NotNull CommandDispatch<Plugin> dispatch) {
            // With no position given, the sender's target block is used; a null result ends the
            // command as a failure.
            PositionArguments.Position at = PositionArguments.resolve(dispatch.getContext(),
                    PositionArguments.Default.TARGET_BLOCK);
            if (at == null) {
                return CommandResultType.FAILURE;
            }
            WorldPosition position = WorldPosition.of(at.world().getKey(), at.x(), at.y(), at.z());
            // >> 4 floors block coordinates to chunk coordinates: x = 17 gives 1 and x = -1 gives
            // -1.
            MachineEngine.scheduler(plugin).run(at.world(), at.x() >> 4, at.z() >> 4, () -> {
                LoadedMachine loaded = locator.get().machine(position);
                MachineInstanceImpl machine = loaded == null ? null : loaded.instance();
                // A loaded entry with no valid instance gets the placeholder note, and no machine
                // at all gets the plain message.
                if (machine == null || !machine.isValid()) {
                    dispatch.getSender().sendMessage(
                            Component.text("No machine is loaded at " + position
                                    + (loaded != null ? " (a placeholder: its addon is missing)" : "")
                                    + ".", NamedTextColor.RED));
                    return;
                }
                action.accept(dispatch, machine);
            });
            // Success is returned as soon as the task is scheduled, so it does not reflect what
            // the action later reports.
            return CommandResultType.SUCCESS;
        }
    }
}
