// Stand-in for CraftEngine's Item (CraftEngine), written from MachineEngine's callers; not the real library.
package net.momirealms.craftengine.core.item;

import com.google.gson.JsonArray;

import java.util.Optional;

import net.momirealms.craftengine.bukkit.item.BukkitItem;
import net.momirealms.craftengine.core.item.behavior.ItemBehavior;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An item stack seen by CraftEngine: its behavior and its tags, reached by a path of compound keys.
 */
public interface Item {

    /**
     * @return the behavior of the custom item, empty for a vanilla one
     */
    @NotNull Optional<ItemBehavior> getBehavior();

    /**
     * @return the tag at the path as a number or else as text, or null
     */
    @Nullable Object getTagAsJava(@NotNull Object... path);

    boolean hasTag(@NotNull Object... path);

    /**
     * Sets the tag at the path (a number as a long, else as text), creating the compounds on the way.
     */
    void setTag(@NotNull Object value, @NotNull Object... path);

    void removeTag(@NotNull Object... path);

    /**
     * @return the platform stack this item writes to
     */
    @NotNull Object platformItem();

    /**
     * @return the stack as the game holds it (the stand-in world holds platform stacks)
     */
    @NotNull Object minecraftItem();

    /**
     * @return whether this is no item (air or a count of 0)
     */
    boolean isEmpty();

    @NotNull Item copyWithCount(int count);

    /**
     * @return the lore lines as JSON components, empty when the item has no lore
     */
    @NotNull Optional<JsonArray> loreJson();

    void loreJson(@NotNull JsonArray lore);

    static @NotNull Item empty() {
        return new BukkitItem(new ItemStack(Material.AIR));
    }
}
