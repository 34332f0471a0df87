package fr.syrelia.machineengine.zmenu;

import fr.maxlego08.menu.api.button.Button;
import fr.maxlego08.menu.api.button.DefaultButtonValue;
import fr.maxlego08.menu.api.engine.InventoryEngine;
import fr.maxlego08.menu.api.loader.ButtonLoader;
import fr.maxlego08.menu.api.utils.Placeholders;
import fr.syrelia.machineengine.api.paper.PaperItems;
import fr.syrelia.machineengine.api.resource.ResourceStack;
import fr.syrelia.machineengine.api.resource.ResourceVariant;
import fr.syrelia.machineengine.api.transfer.StorageView;
import fr.syrelia.machineengine.api.transfer.Transaction;
import fr.syrelia.machineengine.core.machine.LoadedMachine;
import fr.syrelia.machineengine.core.machine.MachineInstanceImpl;
import fr.syrelia.machineengine.core.machine.MachineSlot;
import fr.syrelia.machineengine.core.machine.MachineStorage;

import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A button that shows one slot of a machine storage and lets the player put items
 * into it or take them out of it.
 */
final class SlotButton extends Button {

    private final ZMenuMachineMenus menus;
    private final String storage;
    private final int storageSlot;
    private final boolean allowInsert;
    private final boolean allowTake;

    private SlotButton(ZMenuMachineMenus menus, String storage, int storageSlot, boolean allowInsert, boolean allowTake) {
        this.menus = menus;
        this.storage = storage;
        this.storageSlot = storageSlot;
        this.allowInsert = allowInsert;
        this.allowTake = allowTake;
    }

    /** Renders the slot's variant and amount (at most 64), or the configured item when it is empty. */
    @Override
    public ItemStack getCustomItemStack(@NotNull Player player, boolean useCache, @NotNull Placeholders placeholders) {
        StorageView view = view(player);
        if (view != null && !view.isEmpty()) {
            // The displayed amount is capped at 64 before the cast, so large stored amounts never
            // overflow the int.
            ItemStack item = PaperItems.toItemStack(view.variant(), (int) Math.min(64, view.amount()));
            if (item != null) {
                return item;
            }
        }
        // An empty slot, a missing slot, or a variant with no item form shows the configured item.
        return super.getCustomItemStack(player, useCache, placeholders);
    }

    public boolean isClickable() {
        return true;
    }

    /** Refreshed on the dynamic inventory tick, so the slot follows the machine while the menu is open. */
    public boolean isUpdatedMasterButton() {
        return true;
    }

    /** Draggable only when it may accept items. */
    public boolean isDraggable() {
        return this.allowInsert;
    }

    /**
     * Blocks collecting items to the cursor and moves items shift-clicked in the
     * player inventory into the slot.
     */
    public void onInventoryClick(@NotNull InventoryClickEvent event, @NotNull Player player, @NotNull InventoryEngine inventoryEngine) {
        InventoryAction action = event.getAction();
        // a double click would gather matching items out of the menu
        if (action == InventoryAction.COLLECT_TO_CURSOR) {
            event.setCancelled(true);
            return;
        }
        // only shift-clicks from the player inventory are handled here
        if (event.getClickedInventory() == null || event.getClickedInventory().getType() != InventoryType.PLAYER
                || action != InventoryAction.MOVE_TO_OTHER_INVENTORY) {
            return;
        }
        // Cancelled before the remaining checks, so the default shift-click move never runs, even
        // when nothing gets inserted.
        event.setCancelled(true);
        ItemStack current = event.getCurrentItem();
        if (!this.allowInsert || current == null || current.getType().isAir()) {
            return;
        }
        MachineInstanceImpl machine = this.menus.ownedMachineOf(player);
        MachineSlot slot = slot(machine);
        if (slot == null) {
            return;
        }
        long inserted = insert(machine, slot, current, current.getAmount());
        if (inserted <= 0) {
            return;
        }
        // what did not fit stays in the player inventory
        event.setCurrentItem(current.getAmount() == inserted ? null : current.asQuantity((int) (current.getAmount() - inserted)));
        this.menus.changed(player, machine.position());
    }

    /**
     * Click on the slot:
     *
     * <ul>
     *   <li>an item on the cursor is inserted: a left click all of it, a right click one item;</li>
     *   <li>otherwise up to 64 items of the slot are moved into the player inventory.</li>
     * </ul>
     */
    @Override
    public void onClick(@NotNull Player player, @NotNull InventoryClickEvent event, @NotNull InventoryEngine inventoryEngine, int slot, @NotNull Placeholders placeholders) {
        super.onClick(player, event, inventoryEngine, slot, placeholders);
        MachineInstanceImpl machine = this.menus.ownedMachineOf(player);
        MachineSlot manipulated = slot(machine);
        if (manipulated == null) {
            return;
        }

        ItemStack cursor = player.getItemOnCursor();
        if (this.allowInsert && !cursor.getType().isAir()) {
            // A right click offers a single item, a left click the whole cursor stack.
            long inserted = insert(machine, manipulated, cursor, event.isRightClick() ? 1 : cursor.getAmount());
            if (inserted > 0) {
                player.setItemOnCursor(cursor.getAmount() == inserted ? null : cursor.asQuantity((int) (cursor.getAmount() - inserted)));
            }
        } else if (this.allowTake && !manipulated.isEmpty()) {
            ResourceVariant variant = manipulated.variant();
            // At most 64 items are taken per click, matching the stack shown by
            // getCustomItemStack.
            ItemStack taken = PaperItems.toItemStack(variant, (int) Math.min(64, manipulated.amount()));
            if (taken != null) {
                // Extraction and the return of any leftover share one transaction, so both are
                // committed together.
                try (Transaction transaction = machine.services().transactions().openOuter()) {
                    long extracted = manipulated.extract(variant, taken.getAmount(), transaction);
                    // The amount actually extracted is given, which may be smaller than the stack
                    // built above.
                    Map<Integer, ItemStack> leftover = player.getInventory().addItem(taken.asQuantity((int) extracted));
                    // whatever does not fit into the player inventory goes back into the machine slot
                    long kept = leftover.values().stream().mapToLong(ItemStack::getAmount).sum();
                    if (kept > 0) {
                        manipulated.insert(variant, kept, transaction);
                    }
                    transaction.commit();
                }
            }
        }
        // Reached after any click on an existing slot, even when nothing moved.
        this.menus.changed(player, machine.position());
    }

    /** Inserts up to {@code amount} of a stack and returns the amount that found room. */
    private static long insert(MachineInstanceImpl machine, MachineSlot slot, ItemStack stack, int amount) {
        ResourceStack offered = PaperItems.toResource(stack);
        try (Transaction transaction = machine.services().transactions().openOuter()) {
            // Never more than the stack holds, even when more is requested.
            long inserted = slot.insert(offered.variant(), Math.min(amount, offered.amount()), transaction);
            // Committed at once, so a partial insert is kept and its size returned.
            transaction.commit();
            return inserted;
        }
    }

    /** The configured slot of a machine, if it exists. */
    @Nullable
    private MachineSlot slot(@Nullable MachineInstanceImpl machine) {
        if (machine == null) {
            return null;
        }
        // A storage that is missing, or is not a MachineStorage, yields no slot.
        if (machine.type().storage(this.storage).isEmpty()
                || !(machine.context().storage(this.storage) instanceof MachineStorage storage)) {
            return null;
        }
        // storage-slot is 1-based in the menu file: 1 is the first slot. Values of 0 or below, or
        // beyond the last slot, give null.
        int index = this.storageSlot - 1;
        return index >= 0 && index < storage.slots().size() ? storage.slots().get(index) : null;
    }

    @Nullable
    private StorageView view(Player player) {
        LoadedMachine machine = this.menus.machineOf(player);
        MachineSlot slot = slot(machine == null ? null : machine.instance());
        return slot == null ? null : slot.view();
    }

    static final class Loader extends ButtonLoader {

        private final ZMenuMachineMenus menus;

        Loader(Plugin owner, ZMenuMachineMenus menus) {
            super(owner, "machineengine_slot");
            this.menus = menus;
        }

        @Nullable
        public Button load(@NotNull YamlConfiguration configuration, @NotNull String path, @NotNull DefaultButtonValue defaultButtonValue) {
            // Defaults: slot 1 of the "input" storage, with both inserting and taking allowed.
            return new SlotButton(
                    this.menus,
                    configuration.getString(path + "storage", "input"),
                    configuration.getInt(path + "storage-slot", 1),
                    configuration.getBoolean(path + "allow-insert", true),
                    configuration.getBoolean(path + "allow-take", true));
        }
    }
}
