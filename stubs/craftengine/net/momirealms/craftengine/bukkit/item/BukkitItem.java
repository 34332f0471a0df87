// Stand-in for CraftEngine's BukkitItem (CraftEngine), written from MachineEngine's callers; not the real library.
package net.momirealms.craftengine.bukkit.item;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Optional;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;
import net.momirealms.craftengine.core.item.Item;
import net.momirealms.craftengine.core.item.ItemBuildContext;
import net.momirealms.craftengine.core.item.behavior.ItemBehavior;
import net.momirealms.craftengine.core.util.Key;
import net.momirealms.craftengine.libraries.nbt.CompoundTag;
import net.momirealms.craftengine.libraries.nbt.LongTag;
import net.momirealms.craftengine.libraries.nbt.NumericTag;
import net.momirealms.craftengine.libraries.nbt.StringTag;
import net.momirealms.craftengine.libraries.nbt.Tag;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A Bukkit stack seen as a CraftEngine item. Its tags (the stack's custom data) are kept as NBT in the stack's
 * persistent data, so they follow the stack through copies; every change is written back to the same stack.
 */
public final class BukkitItem implements Item {

    /** The tag holding a custom item's id. */
    public static final String ID = "craftengine:id";
    private static final NamespacedKey DATA = new NamespacedKey("craftengine", "custom_data");

    private final ItemStack stack;

    public BukkitItem(@NotNull ItemStack stack) {
        this.stack = stack;
    }

    /**
     * @return a stack of the custom or vanilla item, or null when there is no such item
     */
    public static @Nullable Item of(@NotNull Key id, int count) {
        BukkitItemDefinition custom = BukkitItemManager.instance().byId(id);
        if (custom != null) {
            return custom.buildItem(ItemBuildContext.empty()).copyWithCount(count);
        }
        Material material = Material.matchMaterial(id.asString());
        return material == null || !material.isItem() ? null : new BukkitItem(new ItemStack(material, count));
    }

    /**
     * @return the custom item id, or null for a vanilla item
     */
    public @Nullable Key customId() {
        return getTagAsJava(ID) instanceof String id ? Key.of(id) : null;
    }

    @Override
    public @NotNull Optional<ItemBehavior> getBehavior() {
        Key id = customId();
        BukkitItemDefinition definition = id == null ? null : BukkitItemManager.instance().byId(id);
        return definition == null ? Optional.empty() : Optional.of(definition.behavior());
    }

    public @Nullable Tag getSparrowTag(@NotNull Object... path) {
        Tag tag = tags();
        for (Object key : path) {
            tag = tag instanceof CompoundTag compound ? compound.get(key.toString()) : null;
        }
        return tag;
    }

    public void setSparrowTag(@NotNull Tag value, @NotNull Object... path) {
        CompoundTag root = tags();
        CompoundTag parent = root;
        for (int i = 0; i < path.length - 1; i++) {
            CompoundTag child = parent.get(path[i].toString()) instanceof CompoundTag found ? found : new CompoundTag();
            parent.put(path[i].toString(), child);
            parent = child;
        }
        parent.put(path[path.length - 1].toString(), value);
        tags(root);
    }

    @Override
    public @Nullable Object getTagAsJava(@NotNull Object... path) {
        Tag tag = getSparrowTag(path);
        return tag instanceof NumericTag number ? number.getAsNumber() : tag == null ? null : tag.getAsString();
    }

    @Override
    public boolean hasTag(@NotNull Object... path) {
        return getSparrowTag(path) != null;
    }

    @Override
    public void setTag(@NotNull Object value, @NotNull Object... path) {
        setSparrowTag(value instanceof Number number ? LongTag.valueOf(number.longValue()) : new StringTag(value.toString()), path);
    }

    @Override
    public void removeTag(@NotNull Object... path) {
        CompoundTag root = tags();
        Tag parent = root;
        for (int i = 0; i < path.length - 1; i++) {
            parent = parent instanceof CompoundTag compound ? compound.get(path[i].toString()) : null;
        }
        if (parent instanceof CompoundTag compound && compound.remove(path[path.length - 1].toString()) != null) {
            tags(root);
        }
    }

    @Override
    public @NotNull Object platformItem() {
        return stack;
    }

    @Override
    public @NotNull Object minecraftItem() {
        return stack;
    }

    @Override
    public boolean isEmpty() {
        return stack.getType().isAir() || stack.getAmount() <= 0;
    }

    @Override
    public @NotNull Item copyWithCount(int count) {
        return new BukkitItem(stack.asQuantity(count));
    }

    @Override
    public @NotNull Optional<JsonArray> loreJson() {
        List<Component> lore = isEmpty() ? null : stack.getItemMeta().lore();
        if (lore == null || lore.isEmpty()) {
            return Optional.empty();
        }
        JsonArray json = new JsonArray();
        lore.forEach(line -> json.add(GsonComponentSerializer.gson().serializeToTree(line)));
        return Optional.of(json);
    }

    @Override
    public void loreJson(@NotNull JsonArray lore) {
        List<Component> lines = new ArrayList<>();
        for (JsonElement line : lore) {
            lines.add(GsonComponentSerializer.gson().deserializeFromTree(line));
        }
        stack.editMeta(meta -> meta.lore(lines));
    }

    private CompoundTag tags() {
        String data = isEmpty() ? null : stack.getItemMeta().getPersistentDataContainer().get(DATA, PersistentDataType.STRING);
        try {
            return data == null ? new CompoundTag() : CompoundTag.fromBytes(Base64.getDecoder().decode(data));
        } catch (IOException | IllegalArgumentException e) {
            return new CompoundTag();
        }
    }

    private void tags(CompoundTag tags) {
        stack.editMeta(meta -> meta.getPersistentDataContainer().set(DATA, PersistentDataType.STRING,
                Base64.getEncoder().encodeToString(tags.toBytes())));
    }

}
