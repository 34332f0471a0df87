package fr.syrelia.machineengine.api.item;

import net.kyori.adventure.key.Key;
import net.momirealms.craftengine.core.item.Item;

import org.jetbrains.annotations.NotNull;

/**
 * The opt-in behavior marker for items that store a registered resource.
 */
public interface ResourceItem {

    /** The stored resource. */
    @NotNull Key resource();

    /** Maximum stored amount before any {@link ItemCapacityModifier} applies. */
    long baseCapacity();

    /** Per-transfer limit for absorbing. */
    default long maxInput() {
        // Absorbing is unlimited by default.
        return Long.MAX_VALUE;
    }

    /** Per-transfer limit for dispensing. */
    default long maxOutput() {
        // Dispensing is unlimited by default.
        return Long.MAX_VALUE;
    }

    /**
     * The item's effective capacity: {@link #baseCapacity} after the item's
     * {@link ItemCapacityModifier} behavior, if any, adjusts it, clamped to
     * {@code >= 0}.
     */
    default long capacity(@NotNull Item item) {
        // A single-element array lets the lambda below overwrite the value.
        long[] capacity = {baseCapacity()};
        // Without a behavior or a capacity modifier, baseCapacity is returned unchanged. A
        // modifier's negative result becomes 0, e.g. base 500 modified to -20 returns 0.
        item.getBehavior().ifPresent(behavior ->
                behavior.let(ItemCapacityModifier.class,
                        modifier -> capacity[0] = Math.max(0L, modifier.modify(item, resource(), capacity[0]))));
        return capacity[0];
    }
}
