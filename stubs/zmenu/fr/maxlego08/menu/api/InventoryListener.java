// Stand-in for zMenu's InventoryListener (zMenu), written from MachineEngine's callers; not the real library.
package fr.maxlego08.menu.api;

import fr.maxlego08.menu.api.engine.BaseInventory;

import org.bukkit.entity.Player;

/**
 * Told when a player's menu closes, whether by the player, by a plugin or by another menu opening.
 */
public interface InventoryListener {

    default void onInventoryClose(Player player, BaseInventory inventory) {
    }
}
