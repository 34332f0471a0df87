// Stand-in for CraftBukkit (the Paper server's implementation), written from MachineEngine's callers; not the real library.
package org.bukkit.craftbukkit.persistence;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A persistent data container holding its values by key text, sorted, so equal containers save to equal bytes.
 * Byte arrays are copied in and out.
 */
public final class CraftPersistentDataContainer implements PersistentDataContainer {

    private final TreeMap<String, Object> values;

    public CraftPersistentDataContainer() {
        this(new TreeMap<>());
    }

    /**
     * A container holding the values (key text to stored value), as {@link #values()} gave them.
     */
    public CraftPersistentDataContainer(@NotNull Map<String, Object> values) {
        this.values = new TreeMap<>(values);
    }

    @Override
    public <P, C> @Nullable C get(@NotNull NamespacedKey key, @NotNull PersistentDataType<P, C> type) {
        Object value = values.get(key.asString());
        return type.getComplexType().isInstance(value) ? type.getComplexType().cast(copy(value)) : null;
    }

    @Override
    public <P, C> void set(@NotNull NamespacedKey key, @NotNull PersistentDataType<P, C> type, @NotNull C value) {
        values.put(key.asString(), copy(value));
    }

    @Override
    public void remove(@NotNull NamespacedKey key) {
        values.remove(key.asString());
    }

    /**
     * @return the stored values by key text, to save
     */
    public @NotNull TreeMap<String, Object> values() {
        return values;
    }

    public @NotNull CraftPersistentDataContainer copy() {
        return new CraftPersistentDataContainer(values);
    }

    private static Object copy(Object value) {
        return value instanceof byte[] bytes ? bytes.clone() : value;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof CraftPersistentDataContainer that && values.keySet().equals(that.values.keySet())
                && values.keySet().stream().allMatch(key -> Objects.deepEquals(values.get(key), that.values.get(key)));
    }

    @Override
    public int hashCode() {
        return values.entrySet().stream().mapToInt(entry -> entry.getKey().hashCode()
                ^ Arrays.deepHashCode(new Object[] {entry.getValue()})).sum();
    }
}
