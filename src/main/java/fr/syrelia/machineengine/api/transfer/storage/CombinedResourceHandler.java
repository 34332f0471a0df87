package fr.syrelia.machineengine.api.transfer.storage;

import fr.syrelia.machineengine.api.resource.ResourceVariant;
import fr.syrelia.machineengine.api.transfer.ResourceHandler;
import fr.syrelia.machineengine.api.transfer.StorageView;
import fr.syrelia.machineengine.api.transfer.TransactionContext;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A virtual handler concatenating several {@link ResourceHandler}s, such as the slots of an inventory or
 * the sides of a device.
 * <p>
 * Insertion prefers <em>non-empty</em> parts before touching empty ones, so that small stacks tend
 * to be consolidated instead of scattered across many parts; the rest then goes to empty parts in order.
 */
public class CombinedResourceHandler implements ResourceHandler {

    /**
     * Copied once with List.copyOf, so the list is unmodifiable, rejects null parts and ignores
     * later changes to the caller's list.
     */
    private final List<ResourceHandler> parts;

    public CombinedResourceHandler(@NotNull List<? extends ResourceHandler> parts) {
        this.parts = List.copyOf(parts);
    }

    /**
     * Creates a handler combining <code>count</code> independent slots of the given <code>capacity</code>.
     */
    public static @NotNull CombinedResourceHandler slots(int count, long capacity) {
        // Each slot's capacity is checked by the storage builder, which rejects zero or negative
        // capacity.
        if (count <= 0) {
            throw new IllegalArgumentException("Slot count must be positive: " + count);
        }
        List<SingleVariantStorage> slots = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            slots.add(SingleVariantStorage.of(capacity));
        }
        return new CombinedResourceHandler(slots);
    }

    /**
     * The returned list is the unmodifiable copy, so callers cannot add or remove parts.
     */
    public @NotNull List<ResourceHandler> parts() {
        return parts;
    }

    @Override
    public long insert(@NotNull ResourceVariant variant, long maxAmount, @NotNull TransactionContext transaction) {
        if (maxAmount < 0) {
            throw new IllegalArgumentException("Amount must not be negative: " + maxAmount);
        }
        long inserted = 0L;
        // first pass: non-empty parts (merge before fragmenting).
        for (ResourceHandler part : this.parts) {
            // Checked before each part, so a request of zero returns at once without calling any
            // part.
            if (inserted == maxAmount) {
                return inserted;
            }
            // A part with no views counts as empty, so it is only offered resources in the second
            // pass.
            if (!isEmpty(part)) {
                inserted += part.insert(variant, maxAmount - inserted, transaction);
            }
        }
        // second pass: empty parts.
        for (ResourceHandler part : this.parts) {
            if (inserted == maxAmount) {
                return inserted;
            }
            if (isEmpty(part)) {
                inserted += part.insert(variant, maxAmount - inserted, transaction);
            }
        }
        return inserted;
    }

    @Override
    public long extract(@NotNull ResourceVariant variant, long maxAmount, @NotNull TransactionContext transaction) {
        if (maxAmount < 0) {
            throw new IllegalArgumentException("Amount must not be negative: " + maxAmount);
        }
        long extracted = 0L;
        // Parts are drained in list order, and the loop stops as soon as the requested amount is
        // reached.
        for (ResourceHandler part : this.parts) {
            if (extracted == maxAmount) {
                break;
            }
            extracted += part.extract(variant, maxAmount - extracted, transaction);
        }
        return extracted;
    }

    @Override
    public @NotNull List<StorageView> views() {
        // A new list is built on each call, with views in part order.
        List<StorageView> views = new ArrayList<>();
        for (ResourceHandler part : this.parts) {
            views.addAll(part.views());
        }
        return views;
    }

    @Override
    public boolean supportsInsertion() {
        // True when any single part accepts insertion, not when every part does.
        return this.parts.stream().anyMatch(ResourceHandler::supportsInsertion);
    }

    @Override
    public boolean supportsExtraction() {
        return this.parts.stream().anyMatch(ResourceHandler::supportsExtraction);
    }

    private static boolean isEmpty(ResourceHandler part) {
        for (StorageView view : part.views()) {
            if (!view.isEmpty()) {
                return false;
            }
        }
        return true;
    }
}
