package fr.syrelia.machineengine.api.transfer;

import fr.syrelia.machineengine.api.resource.ResourceVariant;

import org.jetbrains.annotations.Nullable;

/**
 * One immutable stack view inside a handler snapshot.
 *
 * @param variant stored variant, or {@code null} for an empty slot
 * @param amount stored amount
 * @param capacity capacity contributed for {@linkplain #variant() variant}
 */
public record StorageView(@Nullable ResourceVariant variant, long amount, long capacity) {

    /**
     * @return {@code true} when this slot contains no resource
     */
    public boolean isEmpty() {
        // A slot with a variant but a zero amount still counts as empty, so callers should test
        // isEmpty rather than only whether variant is null.
        return this.variant == null || this.amount == 0;
    }

    /**
     * @return optional variant, represented as {@code null} for an empty slot
     */
    @Nullable
    public ResourceVariant variant() {
        return this.variant;
    }
}
