// Stand-in for Bukkit's Item entity (Paper/Bukkit API), written from MachineEngine's callers; not the real library.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

/**
 * A dropped item stack in a world.
 */
public interface Item extends Entity {

    /**
     * @return the stack this item carries
     */
    @NotNull ItemStack getItemStack();
}
