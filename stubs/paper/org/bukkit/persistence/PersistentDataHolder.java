// Stand-in for Bukkit's PersistentDataHolder (Paper/Bukkit API), written from MachineEngine's callers; not the real library.
package org.bukkit.persistence;

import org.jetbrains.annotations.NotNull;

/**
 * Something that carries a {@link PersistentDataContainer}.
 */
public interface PersistentDataHolder {

    @NotNull PersistentDataContainer getPersistentDataContainer();
}
