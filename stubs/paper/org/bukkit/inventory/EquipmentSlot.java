// Stand-in for Bukkit's EquipmentSlot (Paper/Bukkit API), written from MachineEngine's callers; not the real library.
package org.bukkit.inventory;

/**
 * A slot an entity holds an item in.
 */
public enum EquipmentSlot {
    /** The main hand. */
    HAND
}
