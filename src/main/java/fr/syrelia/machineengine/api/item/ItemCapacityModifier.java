package fr.syrelia.machineengine.api.item;

import net.kyori.adventure.key.Key;
import net.momirealms.craftengine.core.item.Item;

import org.jetbrains.annotations.NotNull;

/**
 * The opt-in behavior that lets an item vary a resource's capacity.
 * {@link ResourceItem#capacity} applies any such behavior on top of the base
 * capacity.
 */
@FunctionalInterface
public interface ItemCapacityModifier {

    /**
     * @param item the item whose capacity is being queried
     * @param resource the resource whose capacity is being computed
     * @param base the capacity before this modification
     * @return the adjusted capacity; clamped to {@code >= 0} by the caller
     */
    long modify(@NotNull Item item, @NotNull Key resource, long base);
}
