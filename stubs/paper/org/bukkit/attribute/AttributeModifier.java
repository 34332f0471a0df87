// Stand-in for Bukkit's AttributeModifier (Paper/Bukkit API), written from MachineEngine's callers; not the real library.
package org.bukkit.attribute;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.EquipmentSlotGroup;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A change to an attribute's value: an amount and how it applies.
 */
public final class AttributeModifier {

    private final UUID uuid;
    private final @Nullable NamespacedKey key;
    private final String name;
    private final double amount;
    private final Operation operation;
    private final EquipmentSlotGroup slot;

    /** Before 1.21: a modifier known by its id and name. */
    public AttributeModifier(@NotNull UUID uuid, @NotNull String name, double amount, @NotNull Operation operation,
            @NotNull EquipmentSlotGroup slot) {
        this(uuid, null, name, amount, operation, slot);
    }

    /** 1.21 and later: a modifier known by its key. */
    public AttributeModifier(@NotNull NamespacedKey key, double amount, @NotNull Operation operation,
            @NotNull EquipmentSlotGroup slot) {
        this(UUID.nameUUIDFromBytes(key.toString().getBytes(StandardCharsets.UTF_8)), key, key.toString(), amount,
                operation, slot);
    }

    private AttributeModifier(UUID uuid, @Nullable NamespacedKey key, String name, double amount, Operation operation,
            EquipmentSlotGroup slot) {
        this.uuid = uuid;
        this.key = key;
        this.name = name;
        this.amount = amount;
        this.operation = operation;
        this.slot = slot;
    }

    public @NotNull UUID getUniqueId() {
        return uuid;
    }

    /** The key, or null for a modifier made with an id and a name. */
    public @Nullable NamespacedKey getKey() {
        return key;
    }

    @Override
    public String toString() {
        return name + " " + operation + " " + amount + " (" + slot + ")";
    }

    /**
     * How the amount applies.
     */
    public enum Operation {
        /** Adds the amount. */
        ADD_NUMBER,
        /** Multiplies by 1 + amount. */
        MULTIPLY_SCALAR_1
    }
}
