package fr.syrelia.machineengine.api.resource.match;

import fr.syrelia.machineengine.api.resource.ResourceStack;
import fr.syrelia.machineengine.api.resource.ResourceVariant;
import fr.syrelia.machineengine.api.resource.tag.ResourceTags;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * Matches a resource variant with an optional required amount.
 *
 * <p>Matchers are stable descriptions, not one-shot iterators, so creation has no side
 * effects.</p>
 *
 * @param predicate variant predicate
 * @param amount required amount (or zero for content-only variant predicates)
 */
public record ResourceMatcher(@NotNull ResourcePredicate predicate, long amount) {

    /**
     * Validates the matcher.
     *
     * @throws NullPointerException if {@code predicate} is null
     * @throws IllegalArgumentException if {@code amount} is negative
     */
    public ResourceMatcher {
        Objects.requireNonNull(predicate);
        // Zero means the amount is ignored. A negative amount is refused because every stack would
        // trivially satisfy it.
        if (amount < 0) {
            throw new IllegalArgumentException("Required amount must not be negative: " + amount);
        }
    }

    /**
     * @param predicate predicate to match
     * @return a content-only matcher
     * @see #of(ResourcePredicate, long)
     * @throws NullPointerException if {@code predicate} is null
     */
    public static @NotNull ResourceMatcher of(final @NotNull ResourcePredicate predicate) {
        // With amount 0, any stack amount passes the >= check, so only the predicate decides.
        return of(predicate, 0);
    }

    /**
     * @param predicate predicate to match
     * @param amount required amount, or zero for content-only matching
     * @return a stable matcher
     * @throws NullPointerException if {@code predicate} is null
     */
    public static @NotNull ResourceMatcher of(final @NotNull ResourcePredicate predicate,
                                              final long amount) {
        return new ResourceMatcher(predicate, amount);
    }

    /**
     * @param variant variant to test
     * @param tags active tag database
     * @return {@code true} when the variant is accepted
     * @throws NullPointerException if an argument is null
     */
    public boolean matches(final @NotNull ResourceVariant variant,
                           final @NotNull ResourceTags tags) {
        // This overload ignores the required amount even when it is positive.
        return this.predicate.test(variant, tags);
    }

    /**
     * @param stack stack to test
     * @param tags active tag database
     * @return {@code true} when the stack accepts the variant and has enough amount
     * @throws NullPointerException if an argument is null
     */
    public boolean matches(final @NotNull ResourceStack stack,
                           final @NotNull ResourceTags tags) {
        // Equality passes: a stack holding exactly the required amount matches. The cheaper amount
        // check runs first and short-circuits the predicate.
        return stack.amount() >= this.amount && this.predicate.test(stack.variant(), tags);
    }
}
