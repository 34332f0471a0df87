package fr.syrelia.machineengine.zmenu;

import fr.maxlego08.menu.api.button.Button;
import fr.maxlego08.menu.api.button.DefaultButtonValue;
import fr.maxlego08.menu.api.engine.InventoryEngine;
import fr.maxlego08.menu.api.loader.ButtonLoader;
import fr.maxlego08.menu.api.utils.Placeholders;
import fr.syrelia.machineengine.api.machine.MachineAction.Click;
import fr.syrelia.machineengine.api.machine.MachineAction.ClickKind;
import fr.syrelia.machineengine.api.machine.MachineAction.Outcome;
import fr.syrelia.machineengine.api.paper.PaperItems;
import fr.syrelia.machineengine.api.resource.ResourceStack;
import fr.syrelia.machineengine.core.machine.LoadedMachine;
import fr.syrelia.machineengine.core.machine.MachineInstanceImpl;

import java.util.List;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A menu button that runs one of the machine's actions with the click and the item on the
 * player's cursor, then removes what the action used and hands out what it gave back.
 *
 * <p>An {@link #input input} button also takes shift-clicks from the player's inventory.
 *
 * <p>A {@link #list list} pins the button to an {@link #index index} in one of the machine's
 * lists. Past the end of that list the button is hidden, or shows the {@linkplain #empty empty}
 * placeholder when one is configured.
 */
final class ActionButton extends Button {

    private final ZMenuMachineMenus menus;
    private final String action;
    private final int index;
    private final @Nullable String list;
    private final boolean input;
    private final @Nullable EmptyItem empty;

    private ActionButton(ZMenuMachineMenus menus, String action, int index, @Nullable String list, boolean input, @Nullable EmptyItem empty) {
        this.menus = menus;
        this.action = action;
        this.index = index;
        this.list = list;
        this.input = input;
        this.empty = empty;
    }

    /**
     * The placeholder for a slot past the end of its list, configured from the menu file.
     */
    record EmptyItem(String material, String name, List<String> lore) {

        /**
         * Builds it, or {@code null} when the material is unknown.
         */
        @Nullable ItemStack build() {
            ItemStack item;
            // A "craftengine:" material names a CraftEngine item by the key after the prefix.
            // Key.parseable is checked first because Key.key throws on a malformed key; a
            // malformed key gives no item instead.
            if (material.startsWith("craftengine:")) {
                String id = material.substring("craftengine:".length());
                item = Key.parseable(id) ? PaperItems.itemOf(Key.key(id)) : null;
            } else {
                // A name the server does not know gives null, so the placeholder is skipped and
                // the normal item shows.
                Material vanilla = Material.matchMaterial(material);
                item = vanilla == null ? null : new ItemStack(vanilla);
            }
            if (item == null) {
                return null;
            }
            MiniMessage mm = MiniMessage.miniMessage();
            item.editMeta(meta -> {
                // "<!i>" turns off the italic the client gives custom names and lore by default.
                meta.displayName(mm.deserialize("<!i>" + name));
                meta.lore(lore.stream().map(line -> mm.deserialize("<!i>" + line)).toList());
            });
            return item;
        }
    }

    @Override
    public boolean checkPermission(@NotNull Player player, @NotNull InventoryEngine inventoryEngine, @NotNull Placeholders placeholders) {
        if (!super.checkPermission(player, inventoryEngine, placeholders)) {
            return false;
        }
        MachineInstanceImpl instance = instance(player);
        // Hidden when the player has no machine, or when the machine type has no action with this
        // id.
        if (instance == null || instance.type().action(action).isEmpty()) {
            return false;
        }
        // Past the end of its list, the button only shows when it has a placeholder.
        return empty != null || !pastTheEnd(instance);
    }

    @Override
    public ItemStack getCustomItemStack(@NotNull Player player, boolean useCache, @NotNull Placeholders placeholders) {
        MachineInstanceImpl instance = instance(player);
        if (empty != null && instance != null && pastTheEnd(instance)) {
            ItemStack shown = empty.build();
            if (shown != null) {
                return shown;
            }
        }
        return super.getCustomItemStack(player, useCache, placeholders);
    }

    private @Nullable MachineInstanceImpl instance(Player player) {
        LoadedMachine owned = this.menus.machineOf(player);
        return owned == null ? null : owned.instance();
    }

    /** Whether this button is pinned to a slot its machine does not have. */
    private boolean pastTheEnd(MachineInstanceImpl instance) {
        // Index is never negative, because the loader clamps it. A list of size 3 holds indices 0
        // to 2, so index 3 is past the end. A button with no list is never past the end.
        return this.list != null && this.index >= instance.list(this.list).size();
    }

    @Override
    public boolean isClickable() {
        return true;
    }

    @Override
    public boolean isDraggable() {
        return this.input;
    }

    @Override
    public void onInventoryClick(@NotNull InventoryClickEvent event, @NotNull Player player, @NotNull InventoryEngine inventoryEngine) {
        // Only input buttons react here. They react only to clicks in the player's own inventory
        // and only to shift-click moves. Every other click is left alone.
        if (!this.input || event.getClickedInventory() == null || event.getClickedInventory().getType() != InventoryType.PLAYER) {
            return;
        }
        if (event.getAction() != InventoryAction.MOVE_TO_OTHER_INVENTORY) {
            return;
        }
        // The default move is cancelled even when the machine takes nothing. The stack only ever
        // shrinks by what the action reports as used.
        event.setCancelled(true);
        ItemStack clicked = event.getCurrentItem();
        if (clicked == null || clicked.getType().isAir()) {
            return;
        }
        Outcome outcome = run(player, ClickKind.INSERT, clicked);
        if (outcome == null || outcome.used() <= 0) {
            return;
        }
        // A null remainder clears the slot.
        event.setCurrentItem(remove(clicked, outcome.used()));
    }

    @Override
    public void onClick(@NotNull Player player, @NotNull InventoryClickEvent event, @NotNull InventoryEngine inventoryEngine, int slot, @NotNull Placeholders placeholders) {
        super.onClick(player, event, inventoryEngine, slot, placeholders);
        ItemStack cursor = player.getItemOnCursor();
        MachineInstanceImpl instance = instance(player);
        // An empty hand on a slot past the end of its list has nothing to do.
        if (instance != null && pastTheEnd(instance) && cursor.getType().isAir()) {
            return;
        }
        // Unmapped click types count as a left click.
        Outcome outcome = run(player, kind(event.getClick()), cursor);
        if (outcome == null || outcome.used() <= 0) {
            return;
        }
        // The cursor keeps the remainder; a fully used stack leaves the cursor empty.
        player.setItemOnCursor(remove(cursor, outcome.used()));
    }

    /**
     * Runs the machine and delivers what it gave back.
     */
    private @Nullable Outcome run(Player player, ClickKind kind, @Nullable ItemStack held) {
        MachineInstanceImpl machine = this.menus.ownedMachineOf(player);
        if (machine == null) {
            return null;
        }
        // An empty or air hand reaches the action as a null stack.
        ResourceStack stack = held == null || held.getType().isAir() ? null : PaperItems.toResource(held);
        Outcome outcome = machine.runAction(this.action, new Click(player.getUniqueId(), kind, this.index, stack));
        // Whatever the action gives back is delivered here, before the caller removes what it
        // used.
        finish(this.menus, player, machine, outcome);
        return outcome;
    }

    /**
     * Gives the player what an action returned, dropping what does not fit, shows its message
     * in the action bar, and refreshes the menu when the action is done.
     */
    static void finish(ZMenuMachineMenus menus, Player player, MachineInstanceImpl machine, Outcome outcome) {
        for (ResourceStack given : outcome.give()) {
            for (ItemStack item : PaperItems.toItemStacks(given)) {
                // addItem returns what did not fit. That part is dropped at the player's feet, so
                // nothing given is lost.
                player.getInventory().addItem(item).values()
                        .forEach(left -> player.getWorld().dropItemNaturally(player.getLocation(), left));
            }
        }
        if (outcome.message() != null) {
            player.sendActionBar(outcome.message());
        }
        // Only a finished action refreshes the menu.
        if (outcome.done()) {
            menus.changed(player, machine.position());
        }
    }

    /**
     * What is left of a stack once the machine has taken {@code used} of it.
     *
     * @return the remainder, or {@code null} when it is gone
     */
    static @Nullable ItemStack remove(ItemStack stack, long used) {
        // With 64 held, using 10 leaves 54. Using 64 or more leaves nothing. The cast cannot
        // overflow because the result is below the int amount.
        return used >= stack.getAmount() ? null : stack.asQuantity((int) (stack.getAmount() - used));
    }

    static ClickKind kind(ClickType click) {
        return switch (click) {
            case LEFT -> ClickKind.LEFT;
            case RIGHT -> ClickKind.RIGHT;
            case DROP, CONTROL_DROP -> ClickKind.DROP;
            case SHIFT_LEFT, SHIFT_RIGHT -> ClickKind.SHIFT;
            // Middle, double, number-key and other clicks all act as LEFT.
            default -> ClickKind.LEFT;
        };
    }

    static final class Loader extends ButtonLoader {

        private final Plugin owner;
        private final ZMenuMachineMenus menus;

        Loader(Plugin plugin, ZMenuMachineMenus menus) {
            super(plugin, "machineengine_action");
            this.owner = plugin;
            this.menus = menus;
        }

        @Override
        public @Nullable Button load(@NotNull YamlConfiguration configuration, @NotNull String path, @NotNull DefaultButtonValue defaultButtonValue) {
            // The path is joined straight to each key, so it already ends with its separator.
            String id = configuration.getString(path + "action");
            if (id == null) {
                this.owner.getLogger().warning(
                        "The machineengine_action button at " + path + " needs 'action: <id>'");
                return null;
            }
            EmptyItem empty = null;
            // The placeholder exists only when an "empty" section is present. Its material
            // defaults to a light gray glass pane and its name to blank.
            if (configuration.isConfigurationSection(path + "empty")) {
                empty = new EmptyItem(
                        configuration.getString(path + "empty.material", "LIGHT_GRAY_STAINED_GLASS_PANE"),
                        configuration.getString(path + "empty.name", ""),
                        configuration.getStringList(path + "empty.lore"));
            }
            return new ActionButton(this.menus,
                    id,
                    Math.max(0, configuration.getInt(path + "index", 0)),
                    configuration.getString(path + "list"),
                    configuration.getBoolean(path + "input", false),
                    empty);
        }
    }
}
