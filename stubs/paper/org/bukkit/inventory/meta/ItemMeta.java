// Stand-in for Bukkit's ItemMeta (Paper/Bukkit API), written from MachineEngine's callers; not the real library.
package org.bukkit.inventory.meta;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.persistence.PersistentDataHolder;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The data of an item stack besides its type and amount. Metas holding the same data are equal.
 */
public interface ItemMeta extends Cloneable, PersistentDataHolder {

    /**
     * @return the custom name, or null
     */
    @Nullable Component displayName();

    /**
     * Sets the custom name; null removes it.
     */
    void displayName(@Nullable Component name);

    /**
     * @return the lore lines, or null when there are none
     */
    @Nullable List<Component> lore();

    boolean hasLore();

    /**
     * Sets the lore lines; null removes them.
     */
    void lore(@Nullable List<? extends Component> lines);

    /**
     * @return an independent copy
     */
    @NotNull ItemMeta clone();
}
