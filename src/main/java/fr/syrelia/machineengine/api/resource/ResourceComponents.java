package fr.syrelia.machineengine.api.resource;

import fr.syrelia.machineengine.api.data.DataValue;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.kyori.adventure.key.Key;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An immutable typed map of resource components. Components of unknown keys are kept in their
 * encoded form.
 *
 * Thread-safety: immutable, safe to share.
 */
public final class ResourceComponents {

    /** The map without any component. */
    public static final ResourceComponents EMPTY = new ResourceComponents(Map.of(), Map.of());

    /**
     * Unmodifiable maps produced by Builder.build, with entries ordered by the key's text.
     */
    private final Map<ResourceComponentType<?>, Object> values;
    /**
     * Components whose type is not known, kept in encoded form so they are carried along rather
     * than dropped.
     */
    private final Map<Key, DataValue> unknown;

    private ResourceComponents(@NotNull Map<ResourceComponentType<?>, Object> values,
                               @NotNull Map<Key, DataValue> unknown) {
        this.values = values;
        this.unknown = unknown;
    }

    /**
     * Starts a builder.
     *
     * @return a builder.
     */
    @NotNull
    public static Builder builder() {
        // The empty Map.of inputs are copied into the builder's own mutable maps.
        return new Builder(Map.of(), Map.of());
    }

    /**
     * Build a map containing only the given component.
     *
     * @param type  the component type.
     * @param value the value.
     * @param <T>   the value type.
     * @return the immutable map.
     */
    @NotNull
    public static <T> ResourceComponents of(@NotNull ResourceComponentType<T> type,
                                            @NotNull T value) {
        return builder().set(type, value).build();
    }

    /**
     * Get a known component.
     *
     * @param type the component type.
     * @param <T>  the value type.
     * @return the value, or {@code null} when absent.
     */
    @Nullable
    public <T> T get(@NotNull ResourceComponentType<T> type) {
        var value = this.values.get(type);
        // The stored value's type is checked again on the way out.
        return value == null ? null : type.cast(value);
    }

    /**
     * Get a known component wrapped in an optional.
     *
     * @param type the component type.
     * @param <T>  the value type.
     * @return the optional value.
     */
    @NotNull
    public <T> Optional<T> find(@NotNull ResourceComponentType<T> type) {
        return Optional.ofNullable(get(type));
    }

    /**
     * Check if a known component is present.
     *
     * @param type the component type.
     * @return {@code true} when present.
     */
    public boolean has(@NotNull ResourceComponentType<?> type) {
        return this.values.containsKey(type);
    }

    /**
     * Get the types of the known components present.
     *
     * @return the types, never null.
     */
    @NotNull
    public Set<ResourceComponentType<?>> types() {
        // An unmodifiable view: any attempt to change it throws UnsupportedOperationException.
        return this.values.keySet();
    }

    /**
     * Get the component keys unknown to this engine.
     *
     * @return the unknown entries, in the encoded {@link DataValue} form, never null.
     */
    @NotNull
    public Map<Key, DataValue> unknown() {
        return this.unknown;
    }

    /**
     * Check if the map is empty.
     *
     * @return {@code true} when no component is present.
     */
    public boolean isEmpty() {
        // Unknown entries count too, so a map that holds only unknown entries is not empty.
        return this.values.isEmpty() && this.unknown.isEmpty();
    }

    /**
     * Get a new map with the given component set.
     *
     * @param type the component type.
     * @param value the value.
     * @param <T> the value type.
     * @return the new map.
     */
    @NotNull
    public <T> ResourceComponents with(@NotNull ResourceComponentType<T> type, @NotNull T value) {
        return toBuilder().set(type, value).build();
    }

    /**
     * Get a new map without the given component.
     *
     * @param type the component type.
     * @return the new map.
     */
    @NotNull
    public ResourceComponents without(@NotNull ResourceComponentType<?> type) {
        // Returns this when the component is absent, which avoids a copy; the result is equal
        // either way.
        return this.has(type) ? toBuilder().remove(type).build() : this;
    }

    /**
     * Get a builder already filled with this map's components.
     *
     * @return the builder.
     */
    @NotNull
    public Builder toBuilder() {
        // The builder copies both maps, so editing it leaves this instance unchanged.
        return new Builder(this.values, this.unknown);
    }

    @Override
    public boolean equals(Object other) {
        // Map equality ignores order. Values are compared with their own equals, and component
        // types by identity.
        return other instanceof ResourceComponents that
            && this.values.equals(that.values) && this.unknown.equals(that.unknown);
    }

    @Override
    public int hashCode() {
        // Built from the same two maps that equals compares, so equal instances hash the same.
        return 31 * this.values.hashCode() + this.unknown.hashCode();
    }

    @Override
    public String toString() {
        final var builder = new StringBuilder("{");
        this.values.forEach((type, value) -> {
            // A length above 1 means something already follows the opening brace, so a separator
            // is needed.
            if (builder.length() > 1) {
                builder.append(", ");
            }
            builder.append(type.key().asString()).append('=').append(value);
        });
        this.unknown.forEach((key, value) -> {
            if (builder.length() > 1) {
                builder.append(", ");
            }
            // The encoded value is not printed, only the key.
            builder.append(key.asString()).append("=<unknown>");
        });
        return builder.append('}').toString();
    }

    /**
     * A mutable builder of a component map.
     *
     * Thread-safety: not thread-safe.
     */
    public static final class Builder {

        private final Map<ResourceComponentType<?>, Object> values;
        private final Map<Key, DataValue> unknown;

        private Builder(@NotNull Map<ResourceComponentType<?>, Object> values,
                        @NotNull Map<Key, DataValue> unknown) {
            // Copies are taken so the builder never writes into the maps it was given, which may
            // be immutable.
            this.values = new LinkedHashMap<>(values);
            this.unknown = new LinkedHashMap<>(unknown);
        }

        /**
         * Set a known component, replacing an unknown one of the same key.
         *
         * @param type the component type.
         * @param value the value.
         * @param <T> the value type.
         * @return the builder.
         */
        @NotNull
        public <T> Builder set(@NotNull ResourceComponentType<T> type, @NotNull T value) {
            // cast rejects a wrongly typed value passed through raw or unchecked calls.
            this.values.put(type, type.cast(value));
            // A known value replaces the encoded one, so the key does not stay in both maps.
            this.unknown.remove(type.key());
            return this;
        }

        /**
         * Remove a known component.
         *
         * @param type the component type.
         * @return the builder.
         */
        @NotNull
        public Builder remove(@NotNull ResourceComponentType<?> type) {
            // Only the known entry is removed; an unknown entry with the same key stays.
            this.values.remove(type);
            return this;
        }

        /**
         * Keep an unknown component, in its encoded form.
         *
         * @param key the component key.
         * @param data the encoded value.
         * @return the builder.
         */
        @NotNull
        public Builder unknown(@NotNull Key key, @NotNull DataValue data) {
            this.unknown.put(key, data);
            return this;
        }

        /**
         * Build the immutable map. Entries are sorted by key, so that the iteration order does not
         * depend on the order in which components were added.
         *
         * @return the map.
         */
        @NotNull
        public ResourceComponents build() {
            // Every empty result shares the single EMPTY instance.
            if (this.values.isEmpty() && this.unknown.isEmpty()) {
                return EMPTY;
            }

            // Sorted by the key's text, so "a:b" comes before "a:c". Equal content iterates and
            // prints the same whatever the insertion order.
            final Map<ResourceComponentType<?>, Object> sortedValues = new LinkedHashMap<>();
            this.values.entrySet().stream()
                .sorted(Comparator.comparing(entry -> entry.getKey().key().asString()))
                .forEach(entry -> sortedValues.put(entry.getKey(), entry.getValue()));
            final Map<Key, DataValue> sortedUnknown = new LinkedHashMap<>();
            this.unknown.entrySet().stream()
                .sorted(Comparator.comparing(entry -> entry.getKey().asString()))
                .forEach(entry -> sortedUnknown.put(entry.getKey(), entry.getValue()));

            // The sorted maps are fresh copies, so later edits to the builder do not reach the
            // built instance.
            return new ResourceComponents(
                Collections.unmodifiableMap(sortedValues),
                Collections.unmodifiableMap(sortedUnknown));
        }
    }
}
