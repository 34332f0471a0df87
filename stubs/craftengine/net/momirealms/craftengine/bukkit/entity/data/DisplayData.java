// Stand-in for CraftEngine's DisplayData (CraftEngine), written from MachineEngine's callers; not the real library.
package net.momirealms.craftengine.bukkit.entity.data;

import java.util.List;

import net.momirealms.craftengine.bukkit.item.BukkitItem;
import net.momirealms.craftengine.core.util.Key;

import org.bukkit.inventory.ItemStack;
import org.joml.Quaternionf;
import org.jetbrains.annotations.NotNull;

/**
 * One entity data field of display entities.
 */
public final class DisplayData<T> {

    /** The rotation applied before the scale. */
    public static final DisplayData<Quaternionf> LeftRotation = new DisplayData<>("left_rotation");

    /**
     * The fields of item displays.
     */
    public static final class ItemDisplayData {

        /** The item shown. */
        public static final DisplayData<Object> ItemStack = new DisplayData<>("item");

        /** The id of the {@link net.momirealms.craftengine.core.entity.display.ItemDisplayContext}. */
        public static final DisplayData<Integer> ItemTransform = new DisplayData<>("item_display");
    }

    private final String field;

    private DisplayData(String field) {
        this.field = field;
    }

    /**
     * Adds the field set to the value to the entity data, as the client prints it ({@code item=<id>}).
     */
    public void addEntityData(@NotNull T value, @NotNull List<Object> data) {
        Object shown = value;
        if (value instanceof ItemStack stack) {
            Key id = new BukkitItem(stack).customId();
            shown = id != null ? id : stack.getType().getKey();
        }
        data.add(field + "=" + shown);
    }
}
