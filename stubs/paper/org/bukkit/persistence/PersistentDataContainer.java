// Stand-in for Bukkit's PersistentDataContainer (Paper/Bukkit API), written from MachineEngine's callers; not the real library.
package org.bukkit.persistence;

import org.bukkit.NamespacedKey;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Values kept by key on a holder (a player, an item meta) and saved with it.
 */
public interface PersistentDataContainer {

    /**
     * @return the value under the key, or null when there is none of that type
     */
    <P, C> @Nullable C get(@NotNull NamespacedKey key, @NotNull PersistentDataType<P, C> type);

    <P, C> void set(@NotNull NamespacedKey key, @NotNull PersistentDataType<P, C> type, @NotNull C value);

    /**
     * Removes the value under the key, if any.
     */
    void remove(@NotNull NamespacedKey key);
}
