/*
 * Exposes the storage slots of six vanilla container block kinds to the transfer API as a snapshot
 * participant. `insert` and `extract` each read the storage contents once, edit that array, and
 * write it back only if a slot changed; `updateSnapshots` is called before the first change in a
 * call, and `createSnapshot`/`readSnapshot` copy and restore the whole array. Amounts are counted
 * in items, and each variant is converted through `PaperItems` into a one-item prototype stack
 * that slots are compared against.
 */
package fr.syrelia.machineengine.craftengine;

import fr.syrelia.machineengine.api.paper.PaperItems;
import fr.syrelia.machineengine.api.resource.ResourceVariant;
import fr.syrelia.machineengine.api.transfer.ResourceHandler;
import fr.syrelia.machineengine.api.transfer.SnapshotParticipant;
import fr.syrelia.machineengine.api.transfer.StorageView;
import fr.syrelia.machineengine.api.transfer.TransactionContext;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.block.Barrel;
import org.bukkit.block.BlockState;
import org.bukkit.block.Chest;
import org.bukkit.block.Container;
import org.bukkit.block.Dispenser;
import org.bukkit.block.Dropper;
import org.bukkit.block.Hopper;
import org.bukkit.block.ShulkerBox;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A {@link ResourceHandler} over the inventory of a Bukkit {@link Container} block — chests,
 * barrels, shulker boxes, hoppers, droppers and dispensers.
 *
 * <p>The storage contents are read whole and written whole, snapshotted on first mutation so a
 * transaction can be rolled back.
 */
final class ContainerHandler extends SnapshotParticipant<ItemStack[]> implements ResourceHandler {

    /**
     * Read fresh on every call; no contents are cached in this object.
     */
    private final Inventory inventory;

    private ContainerHandler(Inventory inventory) {
        this.inventory = inventory;
    }

    /** Wraps the block state when it is one of this handler's container types. */
    static @Nullable ContainerHandler of(@NotNull BlockState state) {
        // Blocks without an inventory yield null.
        if (!(state instanceof Container container)) {
            return null;
        }
        // Only these six kinds are accepted; other `Container` states, such as furnaces, also
        // return null.
        if (state instanceof Chest || state instanceof Barrel || state instanceof ShulkerBox
                || state instanceof Hopper || state instanceof Dispenser || state instanceof Dropper) {
            return new ContainerHandler(container.getInventory());
        }
        return null;
    }

    @Override
    public long insert(@NotNull ResourceVariant variant, long maxAmount, @NotNull TransactionContext transaction) {
        // A non-positive amount, or a variant with no item form, moves nothing and takes no
        // snapshot.
        var prototype = maxAmount <= 0 ? null : PaperItems.toItemStack(variant, 1);
        if (prototype == null) {
            return 0;
        }
        var contents = this.inventory.getStorageContents();
        var left = maxAmount;
        // The per-slot cap is the smaller of the item's and the inventory's limit, e.g. ender
        // pearls (16) in a 64-limit chest cap at 16.
        var max = Math.min(prototype.getMaxStackSize(), this.inventory.getMaxStackSize());
        var changed = false;
        // Stack onto compatible stacks first, then fill empty slots.
        for (var pass = 0; pass < 2 && left > 0; pass++) {
            for (var i = 0; i < contents.length && left > 0; i++) {
                var slot = contents[i];
                boolean empty = slot == null || slot.getType().isAir();
                // Pass 0 matches only non-empty similar stacks, pass 1 only empty slots. Example:
                // inserting 70 stone into `[stone 60, empty]` with cap 64 adds 4 in pass 0 and 64
                // in pass 1, returning 68.
                if (pass == 0 ? !empty && slot.isSimilar(prototype) : empty) {
                    var present = empty ? 0 : slot.getAmount();
                    // Bounded by `max - present`, so the cast cannot overflow; full or over-cap
                    // slots give 0 or less and are skipped.
                    var added = (int) Math.min(left, max - present);
                    if (added <= 0) {
                        continue;
                    }
                    // Snapshot taken at most once per call and only once a slot really changes.
                    if (!changed) {
                        updateSnapshots(transaction);
                        changed = true;
                    }
                    // The slot is replaced with a new stack from the prototype, which `isSimilar`
                    // has already matched to the existing stack.
                    contents[i] = prototype.asQuantity(present + added);
                    left -= added;
                }
            }
        }
        if (changed) {
            this.inventory.setStorageContents(contents);
        }
        // Returns how many items were moved, between 0 and `maxAmount`.
        return maxAmount - left;
    }

    @Override
    public long extract(@NotNull ResourceVariant variant, long maxAmount, @NotNull TransactionContext transaction) {
        // Same guard as `insert`: nothing is extracted and no snapshot is taken.
        var prototype = maxAmount <= 0 ? null : PaperItems.toItemStack(variant, 1);
        if (prototype == null) {
            return 0;
        }
        var contents = this.inventory.getStorageContents();
        var left = maxAmount;
        var changed = false;
        for (var i = 0; i < contents.length && left > 0; i++) {
            var slot = contents[i];
            if (slot == null || !slot.isSimilar(prototype)) {
                continue;
            }
            // Takes at most the slot's amount, so one call can drain several slots in order until
            // `left` reaches 0.
            var taken = (int) Math.min(left, slot.getAmount());
            if (!changed) {
                updateSnapshots(transaction);
                changed = true;
            }
            // A fully drained slot is set to null rather than left as a zero-amount stack.
            contents[i] = taken == slot.getAmount() ? null : slot.asQuantity(slot.getAmount() - taken);
            left -= taken;
        }
        if (changed) {
            this.inventory.setStorageContents(contents);
        }
        return maxAmount - left;
    }

    @Override
    public @NotNull List<StorageView> views() {
        // One view per storage slot, empty ones included. Empty slots report the inventory's limit
        // as capacity; filled slots report their item's own max stack size.
        var contents = this.inventory.getStorageContents();
        List<StorageView> views = new ArrayList<>(contents.length);
        for (var slot : contents) {
            if (slot == null || slot.getType().isAir()) {
                views.add(new StorageView(null, 0, this.inventory.getMaxStackSize()));
            } else {
                views.add(new StorageView(PaperItems.toResource(slot).variant(),
                        slot.getAmount(), slot.getMaxStackSize()));
            }
        }
        return views;
    }

    @Override
    protected @NotNull ItemStack[] createSnapshot() {
        // Each stack is cloned so the snapshot keeps the old counts after `insert` or `extract`
        // rewrite the slots.
        var contents = this.inventory.getStorageContents();
        var copy = new ItemStack[contents.length];
        for (var i = 0; i < contents.length; i++) {
            copy[i] = contents[i] == null ? null : contents[i].clone();
        }
        return copy;
    }

    @Override
    protected void readSnapshot(@NotNull ItemStack[] snapshot) {
        // Restores the whole storage in one write, undoing every slot change since the snapshot.
        this.inventory.setStorageContents(snapshot);
    }
}
