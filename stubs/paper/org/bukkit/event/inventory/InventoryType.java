// Stand-in for Bukkit's InventoryType (Paper/Bukkit API), written from MachineEngine's callers; not the real library.
package org.bukkit.event.inventory;

/**
 * The kind of an inventory.
 */
public enum InventoryType {

    /** A chest-like inventory of whole rows, as menus use. */
    CHEST,
    /** A player's own inventory. */
    PLAYER
}
