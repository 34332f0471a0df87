// Stand-in for Bukkit's EquipmentSlotGroup (Paper/Bukkit API), written from MachineEngine's callers; not the real library.
package org.bukkit.inventory;

/**
 * The equipment slots a modifier applies in.
 */
public final class EquipmentSlotGroup {

    /** Whatever slot the item is in. */
    public static final EquipmentSlotGroup ANY = new EquipmentSlotGroup();

    private EquipmentSlotGroup() {
    }
}
