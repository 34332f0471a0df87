// Stand-in for Bukkit's InventoryView (Paper/Bukkit API), written from MachineEngine's callers; not the real library.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;
import org.jetbrains.annotations.NotNull;

/**
 * What a player has open: an inventory above their own.
 */
public class InventoryView {

    private final HumanEntity player;
    private final Inventory top;

    public InventoryView(@NotNull HumanEntity player, @NotNull Inventory top) {
        this.player = player;
        this.top = top;
    }

    public @NotNull HumanEntity getPlayer() {
        return player;
    }

    public @NotNull Inventory getTopInventory() {
        return top;
    }

    /**
     * @return the player's own inventory
     */
    public @NotNull Inventory getBottomInventory() {
        return player.getInventory();
    }
}
