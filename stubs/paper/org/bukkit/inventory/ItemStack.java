// Stand-in for Bukkit's ItemStack (Paper/Bukkit API), written from MachineEngine's callers; not the real library.
package org.bukkit.inventory;

import java.util.function.Consumer;

import net.kyori.adventure.translation.Translatable;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A stack of items: a material, an amount and an optional meta.
 */
public class ItemStack implements Cloneable, Translatable {

    private final Material type;
    private int amount;
    private @Nullable ItemMeta meta;

    public ItemStack(@NotNull Material type) {
        this(type, 1);
    }

    public ItemStack(@NotNull Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    /**
     * Reads a stack written by {@link #serializeAsBytes()}.
     */
    public static @NotNull ItemStack deserializeBytes(byte @NotNull [] bytes) {
        return Bukkit.getUnsafe().deserializeItem(bytes);
    }

    /**
     * @return the stack, its amount and meta included, as bytes
     */
    public byte @NotNull [] serializeAsBytes() {
        return Bukkit.getUnsafe().serializeItem(this);
    }

    public @NotNull Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getMaxStackSize() {
        return type.getMaxStackSize();
    }

    /**
     * @return a copy of the meta, or a new empty one when the stack has none
     */
    public @NotNull ItemMeta getItemMeta() {
        return meta == null ? Bukkit.getItemFactory().getItemMeta(type) : meta.clone();
    }

    /**
     * @return whether the stack has a meta of its own
     */
    public boolean hasItemMeta() {
        return meta != null;
    }

    /**
     * Stores a copy of the meta; null clears it.
     */
    public void setItemMeta(@Nullable ItemMeta meta) {
        this.meta = meta == null ? null : meta.clone();
    }

    /**
     * Changes the meta in place through a copy.
     *
     * @return whether the stack has a meta (always, here)
     */
    public boolean editMeta(@NotNull Consumer<? super ItemMeta> editor) {
        ItemMeta edited = getItemMeta();
        editor.accept(edited);
        setItemMeta(edited);
        return true;
    }

    /**
     * @return whether the other stack has the same type and meta, whatever the amounts
     */
    public boolean isSimilar(@Nullable ItemStack other) {
        return other != null && type == other.type && getItemMeta().equals(other.getItemMeta());
    }

    /**
     * @return a copy holding one item
     */
    public @NotNull ItemStack asOne() {
        return asQuantity(1);
    }

    /**
     * @return a copy holding the amount
     */
    public @NotNull ItemStack asQuantity(int amount) {
        ItemStack copy = clone();
        copy.amount = amount;
        return copy;
    }

    @Override
    public @NotNull ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * @return the client's translation key of the item's name
     */
    @Override
    public @NotNull String translationKey() {
        return (type.isBlock() ? "block." : "item.") + type.getKey().namespace() + "." + type.getKey().value();
    }
}
