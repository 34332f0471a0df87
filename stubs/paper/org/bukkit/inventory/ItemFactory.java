// Stand-in for Bukkit's ItemFactory (Paper/Bukkit API), written from MachineEngine's callers; not the real library.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import org.jetbrains.annotations.NotNull;

/**
 * Makes the item metas of the server.
 */
public interface ItemFactory {

    /**
     * @return a new, empty meta for the material
     */
    @NotNull ItemMeta getItemMeta(@NotNull Material material);
}
