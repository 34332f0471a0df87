package fr.syrelia.machineengine.api.machine;

import fr.syrelia.machineengine.api.resource.match.ResourcePredicate;
import fr.syrelia.machineengine.api.upgrade.ModifierType;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * StorageDefinition describes one item slot array or fluid tank.
 *
 * @param id stable storage id
 * @param slots item slot count, or one for a fluid tank
 * @param capacity capacity per slot or tank
 * @param filter admission predicate
 * @param capacityModifier optional effective-capacity modifier
 */
public record StorageDefinition(@NotNull String id, int slots, long capacity,
                                @NotNull ResourcePredicate filter,
                                @Nullable ModifierType capacityModifier) {

    /** Creates an immutable storage definition. */
    public StorageDefinition {
        // Slot count and capacity are not checked, so zero or negative values pass through
        // unchanged.
        Objects.requireNonNull(id);
        Objects.requireNonNull(filter);
    }

    /**
     * Creates a storage definition without a capacity modifier.
     *
     * @param id stable storage id
     * @param slots item slot count, or one for a fluid tank
     * @param capacity capacity per slot or tank
     * @param filter admission predicate
     */
    public StorageDefinition(@NotNull String id, int slots, long capacity,
                             @NotNull ResourcePredicate filter) {
        // A null modifier means the declared capacity is used as is.
        this(id, slots, capacity, filter, null);
    }

    /**
     * Sets the modifier folded into this storage's capacity.
     *
     * @param modifier capacity modifier
     * @return copy
     */
    public @NotNull StorageDefinition capacityModifier(@NotNull ModifierType modifier) {
        // Returns a copy and leaves this definition unchanged. Id, slots, capacity and filter
        // carry over.
        return new StorageDefinition(id, slots, capacity, filter, modifier);
    }

    /**
     * Creates item slots.
     *
     * @param id stable storage id
     * @param slots slot count
     * @param capacityPerSlot capacity per slot
     * @return definition
     */
    public static @NotNull StorageDefinition slots(@NotNull String id, int slots, long capacityPerSlot) {
        // Item slots made here accept any resource and have no capacity modifier.
        return new StorageDefinition(id, slots, capacityPerSlot, ResourcePredicate.any());
    }

    /**
     * Creates a single fluid tank.
     *
     * @param id stable storage id
     * @param capacity tank capacity
     * @return definition
     */
    public static @NotNull StorageDefinition tank(@NotNull String id, long capacity) {
        // A tank is simply one slot, so this definition cannot tell it apart from a single item
        // slot.
        return slots(id, 1, capacity);
    }

    /**
     * Replaces the admission filter.
     *
     * @param filter predicate
     * @return definition copy
     */
    public @NotNull StorageDefinition filter(@NotNull ResourcePredicate filter) {
        // Keeps the capacity modifier, so filter and modifier can be set in either order.
        return new StorageDefinition(id, slots, capacity, filter, capacityModifier);
    }

}
