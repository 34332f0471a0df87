// Stand-in for CraftBukkit (the Paper server's implementation), written from MachineEngine's callers; not the real library.
package org.bukkit.craftbukkit.inventory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;

import org.bukkit.Material;
import org.bukkit.UnsafeValues;
import org.bukkit.craftbukkit.persistence.CraftPersistentDataContainer;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.jetbrains.annotations.NotNull;

/**
 * Makes item metas, and writes item stacks as bytes: material, amount, then the meta's name and lore
 * as JSON text and its persistent data. Equal stacks give equal bytes.
 */
public final class CraftItemFactory implements ItemFactory, UnsafeValues {

    private static final GsonComponentSerializer JSON = GsonComponentSerializer.gson();

    @Override
    public @NotNull ItemMeta getItemMeta(@NotNull Material material) {
        // Unlike Paper, which gives a meta class suited to the material and null for air, this
        // stub returns the same plain meta for every material, air included.
        return new CraftItemMeta();
    }

    @Override
    public byte @NotNull [] serializeItem(@NotNull ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            // Unlike Paper, which writes the stack's full item data, this stub keeps only the
            // material, amount, name, lore and persistent data, through Java object streams.
            out.writeUTF(item.getType().name());
            out.writeInt(item.getAmount());
            out.writeObject(meta.displayName() == null ? null : JSON.serialize(meta.displayName()));
            out.writeObject(meta.lore() == null ? null : new ArrayList<>(meta.lore().stream().map(JSON::serialize).toList()));
            out.writeObject(((CraftPersistentDataContainer) meta.getPersistentDataContainer()).values());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    @Override
    @SuppressWarnings("unchecked")
    public @NotNull ItemStack deserializeItem(byte @NotNull [] data) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
            ItemStack item = new ItemStack(Material.valueOf(in.readUTF())).asQuantity(in.readInt());
            String name = (String) in.readObject();
            List<String> lore = (List<String>) in.readObject();
            CraftItemMeta meta = new CraftItemMeta();
            meta.displayName(name == null ? null : JSON.deserialize(name));
            meta.lore(lore == null ? null : lore.stream().map(JSON::deserialize).toList());
            ((Map<String, Object>) in.readObject()).forEach(meta.getPersistentDataContainer().values()::put);
            item.setItemMeta(meta);
            return item;
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalArgumentException("Not an item stack's bytes", e);
        }
    }
}
