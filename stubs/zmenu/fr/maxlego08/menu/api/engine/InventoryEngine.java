// Stand-in for zMenu's InventoryEngine (zMenu), written from MachineEngine's callers; not the real library.
package fr.maxlego08.menu.api.engine;

import fr.maxlego08.menu.api.Inventory;
import fr.maxlego08.menu.api.button.Button;
import fr.maxlego08.menu.api.placeholder.LocalPlaceholder;
import fr.maxlego08.menu.api.utils.Placeholders;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A menu open for one player: draws its buttons into the chest inventory, routes clicks to them,
 * and prints what the player sees ({@code [menu Alex] slot 13: <name> | <lore>}) whenever a slot changes.
 */
public class InventoryEngine extends BaseInventory {

    private final Inventory menu;
    private final Player player;
    private final String title;
    /** The button drawn in each slot. */
    private final Button[] shown;
    /** What was last printed for each slot; null until the menu is first drawn. */
    private final String[] printed;
    /** What was last printed for the cursor. */
    private String cursor = "(empty)";

    public InventoryEngine(@NotNull Inventory menu, @NotNull Player player) {
        this(menu, player, MiniMessage.miniMessage().deserialize(LocalPlaceholder.getInstance().parse(player, menu.getName())));
    }

    private InventoryEngine(Inventory menu, Player player, Component title) {
        super(menu.getSize(), title);
        this.menu = menu;
        this.player = player;
        this.title = CraftServer.plain(title, player.locale());
        this.shown = new Button[menu.getSize()];
        this.printed = new String[menu.getSize()];
    }

    public @NotNull Player getPlayer() {
        return player;
    }

    public @NotNull List<Button> getButtons() {
        return menu.getButtons();
    }

    /**
     * Draws every button the player may see, later ones over earlier ones, and prints the menu.
     */
    public void open() {
        print("open " + title + " (" + shown.length + " slots)");
        Placeholders placeholders = new Placeholders();
        for (Button button : getButtons()) {
            if (button.checkPermission(player, this, placeholders)) {
                buildButton(button, placeholders);
            }
        }
        for (int slot = 0; slot < shown.length; slot++) {
            printed[slot] = describe(getInventory().getItem(slot));
            // Empty slots and fillers without a name are left out of the first print.
            if (!printed[slot].isBlank() && getInventory().getItem(slot) != null) {
                print("slot " + slot + ": " + printed[slot]);
            }
        }
    }

    /**
     * Draws the button's item into each of its slots.
     */
    public void buildButton(@NotNull Button button, @NotNull Placeholders placeholders) {
        for (int slot : button.getSlots()) {
            if (slot >= 0 && slot < shown.length) {
                shown[slot] = button;
                getInventory().setItem(slot, button.getCustomItemStack(player, false, placeholders));
                changed(slot);
            }
        }
    }

    /**
     * Empties a slot; a click on it reaches no button.
     */
    public void removeItem(int slot) {
        shown[slot] = null;
        getInventory().setItem(slot, null);
        changed(slot);
    }

    /**
     * Stops the pending updates of a slot. The stand-in draws slots only when asked, so none are ever pending.
     */
    public void cancel(int slot) {
    }

    /**
     * A click on a slot of the view: the menu's slots first, then the player's 27 main slots, then the hotbar.
     */
    public void click(int rawSlot, @NotNull ClickType click) {
        boolean top = rawSlot < shown.length;
        org.bukkit.inventory.Inventory clicked = top ? getInventory() : player.getInventory();
        int below = rawSlot - shown.length;
        int slot = top ? rawSlot : below < 27 ? below + 9 : below - 27;
        InventoryAction action = click == ClickType.SHIFT_LEFT || click == ClickType.SHIFT_RIGHT
                ? InventoryAction.MOVE_TO_OTHER_INVENTORY
                : click.isRightClick() ? InventoryAction.PICKUP_HALF : InventoryAction.PICKUP_ALL;
        InventoryClickEvent event = new InventoryClickEvent(clicked, slot, click, action);
        // The menu's own items never move.
        event.setCancelled(top);
        for (Button button : getButtons()) {
            button.onInventoryClick(event, player, this);
        }
        Button button = top ? shown[slot] : null;
        if (button != null && button.isClickable()) {
            button.onClick(player, event, this, slot, new Placeholders());
        }
        if (!top && !event.isCancelled() && action != InventoryAction.MOVE_TO_OTHER_INVENTORY) {
            // A plain click in the player's own inventory swaps the slot and the cursor, as in the game.
            ItemStack held = player.getItemOnCursor();
            player.setItemOnCursor(event.getCurrentItem());
            event.setCurrentItem(held);
        }
        String now = describe(player.getItemOnCursor());
        if (!now.equals(cursor)) {
            cursor = now;
            print("cursor: " + now);
        }
    }

    private void changed(int slot) {
        // Slots are printed once the menu has been drawn, and only when what they show changed.
        if (printed[slot] == null) {
            return;
        }
        String text = describe(getInventory().getItem(slot));
        if (!text.equals(printed[slot])) {
            printed[slot] = text;
            print("slot " + slot + ": " + text);
        }
    }

    private void print(String line) {
        CraftServer.print("[menu " + player.getName() + "] " + line);
    }

    /**
     * @return {@code [<amount>x ]<name>[ | <lore line>]...}, the name being the material's when the item has none
     */
    private String describe(@Nullable ItemStack item) {
        if (item == null || item.getType().isAir()) {
            return "(empty)";
        }
        ItemMeta meta = item.getItemMeta();
        List<String> parts = new ArrayList<>();
        String name = meta.displayName() == null ? item.getType().getKey().getKey() : plain(meta.displayName()).trim();
        parts.add((item.getAmount() > 1 ? item.getAmount() + "x " : "") + name);
        if (meta.lore() != null) {
            meta.lore().forEach(line -> parts.add(plain(line)));
        }
        return String.join(" | ", parts);
    }

    private String plain(Component text) {
        return CraftServer.plain(text, player.locale());
    }
}
