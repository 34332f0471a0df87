// Stand-in for zMenu's InventoryManager (zMenu), written from MachineEngine's callers; not the real library.
package fr.maxlego08.menu.api;

import java.io.File;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;

/**
 * Loads inventory files and opens them for players, as a service of the server's services manager.
 */
public interface InventoryManager {

    /**
     * Reads an inventory file into its buttons through the registered button loaders.
     *
     * @throws IllegalArgumentException when the file cannot be read
     */
    @NotNull Inventory loadInventory(@NotNull Plugin plugin, @NotNull File file);

    /**
     * Forgets every inventory loaded for the plugin.
     */
    void deleteInventories(@NotNull Plugin plugin);

    /**
     * Opens the inventory for the player, closing the menu they had open.
     */
    void openInventory(@NotNull Player player, @NotNull Inventory inventory);

    void registerInventoryListener(@NotNull InventoryListener listener);

    void unregisterInventoryListener(@NotNull InventoryListener listener);
}
