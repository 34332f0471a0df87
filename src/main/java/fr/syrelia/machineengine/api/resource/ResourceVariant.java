package fr.syrelia.machineengine.api.resource;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * A resource type and its components, never an amount. Every type exposes its canonical default
 * variant through a lazy cache instead of allocating one at each call site.
 *
 * Without component, the text form of a variant is its type key alone.
 *
 * Thread-safety: immutable, safe to share.
 *
 * @param type the type, never null.
 * @param components the components, never null.
 */
public record ResourceVariant(
    @NotNull ResourceType type,
    @NotNull ResourceComponents components
) {

    /**
     * Checks the invariants.
     */
    public ResourceVariant {
        // The record's equals compares type through ResourceType's identity and components by
        // content.
        Objects.requireNonNull(type);
        Objects.requireNonNull(components);
    }

    /**
     * Get the default variant of a type.
     *
     * @param type the type, never null.
     * @return the variant.
     */
    @NotNull
    public static ResourceVariant of(@NotNull ResourceType type) {
        // Returns the type's cached instance rather than a new one.
        return type.variant();
    }

    /**
     * Get the category of the resource.
     *
     * @return the category.
     */
    @NotNull
    public ResourceCategory category() {
        return this.type.category();
    }

    /**
     * Get a variant with one component set.
     *
     * @param component the component type, never null.
     * @param value the value, never null.
     * @param <T> the value type.
     * @return the variant.
     */
    @NotNull
    public <T> ResourceVariant with(@NotNull ResourceComponentType<T> component, @NotNull T value) {
        // Returns a new variant and leaves this one unchanged. Setting the same value again gives
        // an equal variant that is a different instance.
        return new ResourceVariant(this.type, this.components.with(component, value));
    }

    /**
     * Get a stack of this variant.
     *
     * @param amount the amount for the stack, never negative.
     * @return the stack.
     */
    @NotNull
    public ResourceStack stack(long amount) {
        return new ResourceStack(this, amount);
    }

    @NotNull
    @Override
    public String toString() {
        // With components, the key text is followed directly by the braced map, with no separator
        // in between.
        return this.components.isEmpty() ? this.type.key().asString()
            : this.type.key().asString() + this.components;
    }
}
