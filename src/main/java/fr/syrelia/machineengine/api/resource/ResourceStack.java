package fr.syrelia.machineengine.api.resource;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * An exact amount of a variant.
 *
 * @param variant the variant, never null.
 * @param amount  the amount, never negative.
 */
public record ResourceStack(
    @NotNull ResourceVariant variant,
    long amount
) {

    /**
     * Checks the invariants.
     */
    public ResourceStack {
        // Zero is allowed and means an empty stack; only a negative amount throws.
        Objects.requireNonNull(variant);
        if (amount < 0L) {
            throw new IllegalArgumentException("Resource amount must not be negative: " + amount);
        }
    }

    /**
     * Build a stack of a type's default variant.
     *
     * @param type the type, never null.
     * @param amount the amount, never negative.
     * @return the stack.
     */
    @NotNull
    public static ResourceStack of(@NotNull ResourceType type, long amount) {
        // Uses the type's cached default variant.
        return new ResourceStack(type.variant(), amount);
    }

    /**
     * Get the resource type.
     *
     * @return the resource type.
     */
    @NotNull
    public ResourceType type() {
        return this.variant.type();
    }

    /**
     * Check whether this stack is empty.
     *
     * @return {@code true} if the amount is zero.
     */
    public boolean isEmpty() {
        return this.amount == 0L;
    }

    /**
     * Get a stack of the same variant with another amount; returns this instance when the amount
     * does not change.
     *
     * @param amount the new amount, never negative.
     * @return the stack.
     */
    @NotNull
    public ResourceStack withAmount(long amount) {
        // A negative new amount still throws, from the constructor.
        return amount == this.amount ? this : new ResourceStack(this.variant, amount);
    }

    @NotNull
    @Override
    public String toString() {
        return this.amount + " " + this.variant;
    }
}
