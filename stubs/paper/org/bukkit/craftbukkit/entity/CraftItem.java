// Stand-in for CraftBukkit (the Paper server's implementation), written from MachineEngine's callers; not the real library.
package org.bukkit.craftbukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

/**
 * An item stack lying in a world.
 */
public final class CraftItem extends CraftEntity implements Item {

    private final ItemStack stack;

    public CraftItem(@NotNull Location location, @NotNull ItemStack stack) {
        super(UUID.randomUUID(), location);
        this.stack = stack.clone();
    }

    @Override
    public @NotNull ItemStack getItemStack() {
        return stack.clone();
    }
}
