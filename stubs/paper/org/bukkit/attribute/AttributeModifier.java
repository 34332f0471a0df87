// Stand-in for Bukkit's AttributeModifier (Paper/Bukkit API), written from MachineEngine's callers; not the real library.
package org.bukkit.attribute;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.EquipmentSlotGroup;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A change to an attribute's value: an amount and how it applies. The stand-in server computes no attribute
 * values, so a modifier keeps only its id and key.
 */
public final class AttributeModifier {

    private final UUID uuid;
    private final @Nullable NamespacedKey key;

    /** Before 1.21: a modifier known by its id and name. */
    public AttributeModifier(@NotNull UUID uuid, @NotNull String name, double amount, @NotNull Operation operation,
            @NotNull EquipmentSlotGroup slot) {
        this.uuid = uuid;
        this.key = null;
    }

    /** 1.21 and later: a modifier known by its key. */
    public AttributeModifier(@NotNull NamespacedKey key, double amount, @NotNull Operation operation,
            @NotNull EquipmentSlotGroup slot) {
        this.uuid = UUID.nameUUIDFromBytes(key.toString().getBytes(StandardCharsets.UTF_8));
        this.key = key;
    }

    public @NotNull UUID getUniqueId() {
        return uuid;
    }

    /** The key, or null for a modifier made with an id and a name. */
    public @Nullable NamespacedKey getKey() {
        return key;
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
