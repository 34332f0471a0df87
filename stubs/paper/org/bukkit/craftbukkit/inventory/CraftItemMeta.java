// Stand-in for CraftBukkit (the Paper server's implementation), written from MachineEngine's callers; not the real library.
package org.bukkit.craftbukkit.inventory;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.kyori.adventure.text.Component;

import org.bukkit.craftbukkit.persistence.CraftPersistentDataContainer;
import org.bukkit.inventory.meta.ItemMeta;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The item meta of every material: a custom name, lore lines and a persistent data container.
 */
public final class CraftItemMeta implements ItemMeta {

    private @Nullable Component displayName;
    private @Nullable List<Component> lore;
    private CraftPersistentDataContainer data = new CraftPersistentDataContainer();

    @Override
    public @Nullable Component displayName() {
        return displayName;
    }

    @Override
    public void displayName(@Nullable Component name) {
        this.displayName = name;
    }

    @Override
    public @Nullable List<Component> lore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public void lore(@Nullable List<? extends Component> lines) {
        this.lore = lines == null || lines.isEmpty() ? null : List.copyOf(lines);
    }

    @Override
    public boolean hasLore() {
        return lore != null;
    }

    @Override
    public @NotNull CraftPersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    @Override
    public @NotNull CraftItemMeta clone() {
        try {
            CraftItemMeta copy = (CraftItemMeta) super.clone();
            copy.data = data.copy();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Paper's meta also holds and compares enchantments, attributes and more; this stub's meta
     * holds only the name, lore and persistent data, so equality and hashing cover just those.
     */
    @Override
    public boolean equals(Object other) {
        return other instanceof CraftItemMeta that && Objects.equals(displayName, that.displayName)
                && Objects.equals(lore, that.lore) && data.equals(that.data);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore, data);
    }
}
