// Stand-in for zMenu's MenuItemStack (zMenu), written from MachineEngine's callers; not the real library.
package fr.maxlego08.menu.api;

import fr.maxlego08.menu.api.placeholder.LocalPlaceholder;

import java.util.List;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The {@code item:} of a button: a material, a name and lore lines, each of which may hold placeholders.
 * Names and lore are MiniMessage text.
 */
public final class MenuItemStack {

    private final String material;
    private final @Nullable String name;
    private final List<String> lore;
    private final int amount;

    public MenuItemStack(@NotNull String material, @Nullable String name, @NotNull List<String> lore, int amount) {
        this.material = material;
        this.name = name;
        this.lore = List.copyOf(lore);
        this.amount = amount;
    }

    /**
     * @return the material as written, placeholders unresolved
     */
    public @NotNull String getMaterial() {
        return material;
    }

    /**
     * @return the item for the player with the placeholders resolved, or null when the material is not one
     */
    public @Nullable ItemStack build(@NotNull OfflinePlayer player) {
        LocalPlaceholder placeholders = LocalPlaceholder.getInstance();
        Material type = Material.matchMaterial(placeholders.parse(player, material));
        if (type == null || type.isAir()) {
            return null;
        }
        MiniMessage mm = MiniMessage.miniMessage();
        ItemStack item = new ItemStack(type).asQuantity(amount);
        item.editMeta(meta -> {
            if (name != null) {
                meta.displayName(mm.deserialize(placeholders.parse(player, name)));
            }
            if (!lore.isEmpty()) {
                meta.lore(lore.stream().map(line -> mm.deserialize(placeholders.parse(player, line))).toList());
            }
        });
        return item;
    }
}
