/*
 * Bridges item storage to an implementation-installed Access that reads and rewrites the resource
 * amount held inside an item variant. Until setAccess installs a non-null Access, capacity and
 * amount return 0 and transfer moves nothing. Variants whose type is not the generic item type
 * also report 0, so holds matches only items with positive capacity. transfer walks a slot's views
 * and, inside one transaction, moves resource between a single item and a buffer, then swaps in
 * the updated item.
 */
package fr.syrelia.machineengine.api.item;

import fr.syrelia.machineengine.api.machine.MachineContext;
import fr.syrelia.machineengine.api.resource.ResourceType;
import fr.syrelia.machineengine.api.resource.ResourceVariant;
import fr.syrelia.machineengine.api.resource.match.ResourcePredicate;
import fr.syrelia.machineengine.api.transfer.ResourceHandler;
import fr.syrelia.machineengine.api.transfer.StorageView;
import fr.syrelia.machineengine.api.transfer.Transaction;

import net.kyori.adventure.key.Key;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Internal item-resource bridge for implementation modules.
 */
public final class ItemResources {

    /**
     * Volatile so setAccess is seen across threads; each method copies it to a local once, so a
     * concurrent reset cannot null it mid-call.
     */
    @Nullable
    private static volatile Access access;

    private ItemResources() {}

    @ApiStatus.Internal
    public static void setAccess(@Nullable Access value) {
        access = value;
    }

    public static long capacity(@NotNull ResourceVariant item, @NotNull ResourceType resource) {
        Access current = access;
        return current == null || item.type() != Items.ITEM ? 0L : current.capacity(item, resource.key());
    }

    public static long amount(@NotNull ResourceVariant item, @NotNull ResourceType resource) {
        Access current = access;
        return current == null || item.type() != Items.ITEM ? 0L : current.amount(item, resource.key());
    }

    public static @NotNull ResourcePredicate holds(@NotNull ResourceType resource) {
        // The tags argument is ignored; only the item's capacity for the resource decides the
        // match.
        return (variant, tags) -> capacity(variant, resource) > 0L;
    }

    /**
     * Moves resource between a single item in {@code slot} and the {@code buffer}
     * storage: from the item into the buffer when {@code discharge}, otherwise the
     * other way. Returns the amount moved.
     */
    public static long transfer(
            @NotNull MachineContext context,
            @NotNull String slot,
            @NotNull String buffer,
            @NotNull ResourceType resource,
            long maxRate,
            boolean discharge) {
        Access current = access;
        if (current == null) {
            return 0;
        }
        ResourceHandler items = context.storage(slot);
        ResourceHandler storage = context.storage(buffer);
        for (StorageView view : items.views()) {
            // Only stacks of exactly one item qualify, since the stack is replaced by one updated
            // item below.
            if (view.isEmpty() || view.amount() != 1 || view.variant().type() != Items.ITEM) {
                continue;
            }
            long capacity = current.capacity(view.variant(), resource.key());
            if (capacity <= 0) {
                continue;
            }
            long stored = current.amount(view.variant(), resource.key());
            // Capacity 1000 with 300 stored gives room 300 when discharging and 700 when charging.
            long room = discharge ? stored : capacity - stored;
            if (room <= 0) {
                continue;
            }
            try (Transaction transaction = context.transactions().openOuter()) {
                long amount = discharge
                        ? storage.insert(resource.variant(), Math.min(room, maxRate), transaction)
                        : storage.extract(resource.variant(), Math.min(room, maxRate), transaction);
                if (amount <= 0) {
                    continue;
                }
                // Charging 300 stored by 250 yields a variant holding 550.
                ResourceVariant updated = current.withAmount(
                        view.variant(),
                        resource.key(),
                        discharge ? stored - amount : stored + amount);
                // The buffer move commits only if both the old item leaves and the updated one
                // enters; otherwise the transaction closes uncommitted and the next view is tried.
                if (items.extract(view.variant(), 1, transaction) == 1
                        && items.insert(updated, 1, transaction) == 1) {
                    transaction.commit();
                    // At most one item is handled per call.
                    return amount;
                }
            }
        }
        return 0;
    }

    public interface Access {
        long capacity(@NotNull ResourceVariant item, @NotNull Key resource);

        long amount(@NotNull ResourceVariant item, @NotNull Key resource);

        @NotNull ResourceVariant withAmount(@NotNull ResourceVariant item, @NotNull Key resource, long amount);
    }
}
