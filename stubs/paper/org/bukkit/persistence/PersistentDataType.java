// Stand-in for Bukkit's PersistentDataType (Paper/Bukkit API), written from MachineEngine's callers; not the real library.
package org.bukkit.persistence;

import org.jetbrains.annotations.NotNull;

/**
 * A type of value stored in a persistent data container: {@code P} as stored, {@code C} as used.
 *
 * @param <P> the stored type
 * @param <C> the type callers see
 */
public interface PersistentDataType<P, C> {

    PersistentDataType<byte[], byte[]> BYTE_ARRAY = new Primitive<>(byte[].class);

    PersistentDataType<String, String> STRING = new Primitive<>(String.class);

    /**
     * @return the class of the values callers see
     */
    @NotNull Class<C> getComplexType();

    /**
     * A type stored as it is used.
     */
    record Primitive<T>(@NotNull Class<T> getComplexType) implements PersistentDataType<T, T> {
    }
}
