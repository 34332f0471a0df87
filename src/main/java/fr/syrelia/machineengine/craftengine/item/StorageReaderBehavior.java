/*
 * Handles a use of the reader item by resolving the clicked block to a machine through the engine.
 * It sends the player one message naming the machine type, then one message per named storage
 * summarising that storage's views. Nothing in the machine is changed.
 */
package fr.syrelia.machineengine.craftengine.item;

import fr.syrelia.machineengine.api.MachineEngine;
import fr.syrelia.machineengine.api.item.MachineTool;
import fr.syrelia.machineengine.api.machine.MachineInstance;
import fr.syrelia.machineengine.api.paper.PaperItemBehavior;
import fr.syrelia.machineengine.api.transfer.StorageView;
import fr.syrelia.machineengine.api.world.WorldPosition;
import fr.syrelia.machineengine.libs.messageflow.formatter.Placeholder;
import fr.syrelia.machineengine.paper.message.EngineMessage;
import fr.syrelia.machineengine.paper.message.EngineMessages;

import java.util.Locale;

import net.momirealms.craftengine.core.item.behavior.ItemBehaviorFactory;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * A handheld reader: use it on a machine to list its storages, amounts, capacities and stored kinds —
 * a read-only diagnostic machine tool.
 */
public final class StorageReaderBehavior extends PaperItemBehavior implements MachineTool {

    /**
     * The factory ignores pack, path, id and section, so each configured item gets a fresh
     * behavior with no settings.
     */
    public static final ItemBehaviorFactory<StorageReaderBehavior> FACTORY = (pack, path, id, section) ->
            new StorageReaderBehavior();

    /** Reports the clicked machine's type, then one line per storage. */
    @Override
    protected boolean use(final @NotNull Use use) {
        final Block block = use.block();
        // This is the only path that returns false; every other path returns true.
        if (block == null) return false; // not aimed at a block

        final Player player = use.player();
        // A missing machine at this position becomes null, which selects the not-a-machine reply.
        final MachineInstance machine = MachineEngine.get().machineAt(WorldPosition.of(
                block.getWorld().getKey(), block.getX(), block.getY(), block.getZ())).orElse(null);
        if (machine == null) {
            EngineMessages.send(player, EngineMessage.READER_NOT_MACHINE);
            return true;
        }
        // Underscores become spaces, so a type value "crusher_mk2" shows as "crusher mk2".
        EngineMessages.send(player, EngineMessage.READER_MACHINE, Placeholder.of("machine", machine.inspect().type().value().replace('_', ' ')));
        machine.inspect().storages().forEach((name, views) -> {
            // Amount and capacity are summed across all views of this storage, giving 0 for an
            // empty list.
            final long amount = views.stream().mapToLong(StorageView::amount).sum();
            final long capacity = views.stream().mapToLong(StorageView::capacity).sum();
            // Distinct kinds of non-empty views are joined in stream order, so iron, iron, copper
            // gives "iron, copper", and all-empty gives "-".
            final String held = views.stream().filter(view -> !view.isEmpty())
                    .map(view -> view.variant().type().key().value()).distinct().reduce((a, b) -> a + ", " + b).orElse("-");
            // Locale.ROOT grouping shows 1234567 as "1,234,567" whatever the server locale.
            EngineMessages.send(player, EngineMessage.READER_STORAGE, Placeholder.builder()
                    .register("storage", String.valueOf(name)).register("amount", String.format(Locale.ROOT, "%,d", amount))
                    .register("capacity", String.format(Locale.ROOT, "%,d", capacity))
                    .register("held", held).build());
        });
        return true;
    }

}
