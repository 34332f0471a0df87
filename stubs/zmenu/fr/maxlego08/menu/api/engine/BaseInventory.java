// Stand-in for zMenu's BaseInventory (zMenu), written from MachineEngine's callers; not the real library.
package fr.maxlego08.menu.api.engine;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.jetbrains.annotations.NotNull;

/**
 * An open menu: the holder of the chest inventory its viewer sees.
 */
public abstract class BaseInventory implements InventoryHolder {

    private final Inventory inventory;

    protected BaseInventory(int size, @NotNull Component title) {
        this.inventory = Bukkit.createInventory(this, size, title);
    }

    @Override
    public @NotNull Inventory getInventory() {
        return inventory;
    }
}
