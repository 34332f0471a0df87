/*
 * Pairs an output stack with a probability, refusing a null stack or any chance outside zero to
 * one.
 */
package fr.syrelia.machineengine.api.recipe;

import fr.syrelia.machineengine.api.resource.ResourceStack;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * A probabilistic extra output: {@code stack} is produced with probability
 * {@code chance} (∈ [0,1]).
 */
public record ChanceOutput(@NotNull ResourceStack stack, double chance) {
    public ChanceOutput(@NotNull ResourceStack stack, double chance) {
        this.stack = Objects.requireNonNull(stack);
        // Written as a negated range test so NaN, which fails both comparisons, is rejected too.
        if (!(chance >= 0.0 && chance <= 1.0)) {
            throw new IllegalArgumentException("chance must be between 0 and 1, was " + chance);
        }
        this.chance = chance;
    }
}
