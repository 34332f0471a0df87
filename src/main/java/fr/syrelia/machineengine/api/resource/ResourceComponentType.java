package fr.syrelia.machineengine.api.resource;

import fr.syrelia.machineengine.api.data.StorageCodec;

import java.util.Objects;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.key.Keyed;

import org.jetbrains.annotations.NotNull;

/**
 * A component that variants may carry, with its value type and the codec that stores it.
 *
 * Thread-safety: immutable, safe to share.
 *
 * @param <T> the value type.
 */
public final class ResourceComponentType<T> implements Keyed {

    /**
     * No equals override, so component maps key on this instance: two component types with the
     * same key are different components.
     */
    private final Key key;
    private final Class<T> valueType;
    private final StorageCodec<T> codec;

    private ResourceComponentType(@NotNull Key key, @NotNull Class<T> valueType,
                                  @NotNull StorageCodec<T> codec) {
        this.key = key;
        this.valueType = valueType;
        this.codec = codec;
    }

    /**
     * Create a component type.
     *
     * @param key the component key.
     * @param valueType the value type.
     * @param codec the codec used to store and restore the value.
     * @param <T> the value type.
     * @return the component type.
     */
    @NotNull
    public static <T> ResourceComponentType<T> of(@NotNull Key key, @NotNull Class<T> valueType,
                                                  @NotNull StorageCodec<T> codec) {
        // Null arguments throw NullPointerException here rather than at first use.
        return new ResourceComponentType<>(Objects.requireNonNull(key), Objects.requireNonNull(valueType),
            Objects.requireNonNull(codec));
    }

    @NotNull
    @Override
    public Key key() {
        return this.key;
    }

    /**
     * Get the value type.
     *
     * @return the value type.
     */
    @NotNull
    public Class<T> valueType() {
        return this.valueType;
    }

    /**
     * Get the codec used to store and restore the value.
     *
     * @return the codec.
     */
    @NotNull
    public StorageCodec<T> codec() {
        return this.codec;
    }

    /**
     * Check and cast an untyped value.
     *
     * @param value the value.
     * @return the value as this component's type.
     * @throws ClassCastException if the value does not have this component's type
     */
    @NotNull
    public T cast(@NotNull Object value) {
        // Class.cast throws ClassCastException for a value of the wrong type. ResourceComponents
        // calls it on every set and get.
        return this.valueType.cast(value);
    }

    @Override
    public String toString() {
        return "ResourceComponentType[" + this.key.asString() + "]";
    }
}
