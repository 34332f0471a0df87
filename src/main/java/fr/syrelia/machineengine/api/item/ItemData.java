package fr.syrelia.machineengine.api.item;

import java.util.Arrays;
import java.util.HexFormat;
import java.util.Objects;

import net.kyori.adventure.key.Key;

import org.jetbrains.annotations.NotNull;

/**
 * The identity of a concrete item for storage-variant purposes: the item id plus
 * a data tag. Two items with different data tags are different storage variants.
 *
 * @param item the item id
 * @param data the data-tag bytes
 */
public record ItemData(@NotNull Key item, byte @NotNull [] data) {

    public ItemData {
        Objects.requireNonNull(item);
        // The array is copied so later writes to the caller's array cannot change this identity or
        // its hash.
        data = data.clone();
    }

    /**
     * Returns a defensive copy of the data-tag bytes.
     *
     * @return the data-tag byte array
     */
    @Override
    public byte @NotNull [] data() {
        // A copy is returned so callers cannot mutate the stored bytes.
        return data.clone();
    }

    @Override
    public boolean equals(Object other) {
        // Bytes are compared by content; the record default would compare array references.
        return other instanceof ItemData that
                && item.equals(that.item)
                && Arrays.equals(data, that.data);
    }

    @Override
    public int hashCode() {
        return 31 * item.hashCode() + Arrays.hashCode(data);
    }

    @Override
    public @NotNull String toString() {
        // At most the first four bytes appear in lowercase hex, e.g. a six-byte tag 0A0B0C0D0E0F
        // prints as item#0a0b0c0d.
        return item.asString() + "#" + HexFormat.of()
                .formatHex(data, 0, Math.min(4, data.length));
    }
}
