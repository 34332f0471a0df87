// Stand-in for Bukkit's Registry (Paper/Bukkit API), written from MachineEngine's callers; not the real library.
package org.bukkit;

import java.util.Arrays;

import org.bukkit.attribute.Attribute;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The server's entries of one kind, by key.
 */
public interface Registry<T> {

    Registry<Attribute> ATTRIBUTE = key -> Arrays.stream(Attribute.values())
            .filter(attribute -> attribute.getKey().equals(key)).findFirst().orElse(null);

    /**
     * @return the entry with the key, or null
     */
    @Nullable T get(@NotNull NamespacedKey key);
}
