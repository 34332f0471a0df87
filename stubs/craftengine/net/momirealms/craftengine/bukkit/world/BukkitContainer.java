// Stand-in for CraftEngine's BukkitContainer (CraftEngine), written from MachineEngine's callers; not the real library.
package net.momirealms.craftengine.bukkit.world;

import java.util.List;

import net.momirealms.craftengine.core.entity.player.Player;
import net.momirealms.craftengine.core.item.Item;
import net.momirealms.craftengine.core.world.WorldPosition;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.InventoryHolder;
import org.jetbrains.annotations.Nullable;

/**
 * A container of CraftEngine items that the game can use as its own (see
 * {@link net.momirealms.craftengine.core.plugin.Platform#createContainer}).
 */
public interface BukkitContainer {

    int containerSize();

    boolean isEmpty();

    Item getItem(int slot);

    Item removeItem(int slot, int count);

    Item removeItemNoUpdate(int slot);

    void setItem(int slot, Item item);

    int maxStackSize();

    void setMaxStackSize(int maxStackSize);

    void setChanged();

    boolean stillValid(Player player);

    void clearContent();

    List<Item> contents();

    @Nullable WorldPosition position();

    void onOpen(HumanEntity player);

    void onClose(HumanEntity player);

    List<HumanEntity> getViewers();

    @Nullable InventoryHolder getOwner();
}
