// Stand-in for Bukkit's InventoryAction (Paper/Bukkit API), written from MachineEngine's callers; not the real library.
package org.bukkit.event.inventory;

/**
 * What a click does with the items of the clicked slot and the cursor.
 */
public enum InventoryAction {

    /** The whole stack of the slot goes to the cursor. */
    PICKUP_ALL,
    /** Half of the stack of the slot goes to the cursor. */
    PICKUP_HALF,
    /** The stack of the slot moves to the other inventory of the view (a shift-click). */
    MOVE_TO_OTHER_INVENTORY,
    /** Matching items of the view are gathered onto the cursor (a double click). */
    COLLECT_TO_CURSOR
}
