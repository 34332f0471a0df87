package fr.syrelia.machineengine.api.resource.match;

import fr.syrelia.machineengine.api.resource.ResourceCategory;
import fr.syrelia.machineengine.api.resource.ResourceComponentType;
import fr.syrelia.machineengine.api.resource.ResourceType;
import fr.syrelia.machineengine.api.resource.ResourceVariant;
import fr.syrelia.machineengine.api.resource.tag.ResourceTags;

import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import net.kyori.adventure.key.Key;

import org.jetbrains.annotations.NotNull;

/**
 * Pure, side-effect-free resource predicate used for matching, filtering, and stable matchers.
 *
 * <p>The interface deliberately does not extend {@link java.util.function.Predicate}: its single
 * test method takes two non-null arguments.</p>
 */
@FunctionalInterface
public interface ResourcePredicate {

    /**
     * @param variant variant to test
     * @param tags active tag database
     * @return {@code true} when the variant matches
     */
    boolean test(@NotNull ResourceVariant variant, @NotNull ResourceTags tags);

    /**
     * Binds a tag database into a variant-only {@link Predicate}, for example as a
     * {@link fr.syrelia.machineengine.api.transfer.Transfers} filter.
     *
     * @param tags active tag database
     * @return a variant-only predicate
     * @throws NullPointerException if {@code tags} is null
     */
    public default @NotNull Predicate<ResourceVariant> bind(final @NotNull ResourceTags tags) {
        // Checked when binding rather than on the first test, so a null database fails at the call
        // site.
        Objects.requireNonNull(tags);
        return variant -> this.test(variant, tags);
    }

    /**
     * @param other additional predicate
     * @return logical AND
     * @throws NullPointerException if {@code other} is null
     */
    public default @NotNull ResourcePredicate and(final @NotNull ResourcePredicate other) {
        Objects.requireNonNull(other);
        // Short-circuits: other is not evaluated when this predicate already rejects.
        return (variant, tags) -> this.test(variant, tags) && other.test(variant, tags);
    }

    /**
     * @param other additional predicate
     * @return logical OR
     * @throws NullPointerException if {@code other} is null
     */
    public default @NotNull ResourcePredicate or(final @NotNull ResourcePredicate other) {
        Objects.requireNonNull(other);
        // Short-circuits: other is not evaluated when this predicate already accepts.
        return (variant, tags) -> this.test(variant, tags) || other.test(variant, tags);
    }

    /**
     * @return logical NOT
     */
    public default @NotNull ResourcePredicate negate() {
        return (variant, tags) -> !this.test(variant, tags);
    }

    /**
     * @return predicate accepting every variant
     */
    public static @NotNull ResourcePredicate any() {
        return (variant, tags) -> true;
    }

    /**
     * @return predicate rejecting every variant
     */
    public static @NotNull ResourcePredicate none() {
        return (variant, tags) -> false;
    }

    /**
     * @param type accepted type
     * @return predicate accepting only that resource type
     * @throws NullPointerException if {@code type} is null
     */
    public static @NotNull ResourcePredicate type(final @NotNull ResourceType type) {
        Objects.requireNonNull(type);
        // Reference comparison of types, unlike exactly(), which uses equals on whole variants.
        return (variant, tags) -> variant.type() == type;
    }

    /**
     * @param types accepted types
     * @return predicate accepting the listed resource types
     * @throws NullPointerException if {@code types} or one of its elements is null
     */
    public static @NotNull ResourcePredicate types(final @NotNull ResourceType... types) {
        // Set.of copies the array, so later changes to the caller's array do not affect the
        // predicate. It throws IllegalArgumentException on duplicate types. An empty array yields
        // a predicate that rejects everything.
        final Set<ResourceType> accepted = Set.of(types);
        return (variant, tags) -> accepted.contains(variant.type());
    }

    /**
     * @param category accepted category
     * @return predicate accepting only that category
     * @throws NullPointerException if {@code category} is null
     */
    public static @NotNull ResourcePredicate category(final @NotNull ResourceCategory category) {
        Objects.requireNonNull(category);
        return (variant, tags) -> variant.category() == category;
    }

    /**
     * Accepts variants whose resource type belongs to {@code tag}.
     *
     * @param tag active group tag key
     * @return predicate
     * @throws NullPointerException if {@code tag} is null
     */
    public static @NotNull ResourcePredicate tag(final @NotNull Key tag) {
        Objects.requireNonNull(tag);
        // The tag is resolved against whichever database is passed to test, so the same predicate
        // can answer differently under different databases.
        return (variant, tags) -> tags.contains(tag, variant.type());
    }

    /**
     * @param expected expected variant
     * @return predicate accepting only that exact variant
     * @throws NullPointerException if {@code expected} is null
     */
    public static @NotNull ResourcePredicate exactly(final @NotNull ResourceVariant expected) {
        Objects.requireNonNull(expected);
        // Uses equals, so a distinct but equal variant instance matches.
        return (variant, tags) -> variant.equals(expected);
    }

    /**
     * @param component required component
     * @return predicate accepting variants that declare the component
     * @throws NullPointerException if {@code component} is null
     */
    public static @NotNull ResourcePredicate hasComponent(final @NotNull ResourceComponentType<?> component) {
        Objects.requireNonNull(component);
        return (variant, tags) -> variant.components().has(component);
    }

    /**
     * @param component component type to inspect
     * @param condition condition on the component value
     * @param <T> component value type
     * @return predicate accepting a declared matching component value
     * @throws NullPointerException if an argument is null
     */
    public static <T> @NotNull ResourcePredicate component(final @NotNull ResourceComponentType<T> component,
                                                           final @NotNull Predicate<? super T> condition) {
        Objects.requireNonNull(component);
        Objects.requireNonNull(condition);
        return (variant, tags) -> {
            final T value = variant.components().get(component);
            // An absent component yields null and rejects, so condition never receives null.
            return value != null && condition.test(value);
        };
    }
}
