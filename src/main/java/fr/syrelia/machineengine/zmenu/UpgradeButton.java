/*
 * Handles the upgrade button of a machine menu. An item on the cursor is offered to the machine's
 * "upgrade" action, and the amount the outcome reports as used is taken off the cursor. An empty
 * cursor opens an upgrades menu, either the configured one or the machine type's menu name plus
 * "_upgrades". If that menu does not open, one unit of the type of the last entry in the machine's
 * upgrade list is taken back. Both paths end in ActionButton.finish with the shared
 * ZMenuMachineMenus.
 */
package fr.syrelia.machineengine.zmenu;

import fr.maxlego08.menu.api.button.Button;
import fr.maxlego08.menu.api.button.DefaultButtonValue;
import fr.maxlego08.menu.api.engine.InventoryEngine;
import fr.maxlego08.menu.api.loader.ButtonLoader;
import fr.maxlego08.menu.api.utils.Placeholders;
import fr.syrelia.machineengine.api.machine.MachineAction;
import fr.syrelia.machineengine.api.paper.PaperItems;
import fr.syrelia.machineengine.api.upgrade.InstalledUpgrade;
import fr.syrelia.machineengine.api.upgrade.UpgradeActions;
import fr.syrelia.machineengine.core.machine.MachineInstanceImpl;

import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The upgrade button of a machine: install what is on the cursor, open the upgrades menu
 * when the cursor is empty, and take the last installed upgrade back when that menu
 * cannot be opened.
 */
final class UpgradeButton extends Button {

    private final ZMenuMachineMenus menus;
    /**
     * Null means the upgrades menu name is derived from the machine type on each click.
     */
    @Nullable
    private final String menu;

    private UpgradeButton(ZMenuMachineMenus menus, @Nullable String menu) {
        this.menus = menus;
        this.menu = menu;
    }

    public boolean isClickable() {
        return true;
    }

    @Override
    public void onClick(@NotNull Player player, @NotNull InventoryClickEvent event, @NotNull InventoryEngine inventoryEngine, int slot, @NotNull Placeholders placeholders) {
        super.onClick(player, event, inventoryEngine, slot, placeholders);
        MachineInstanceImpl machine = this.menus.ownedMachineOf(player);
        if (machine == null) {
            return;
        }

        ItemStack cursor = player.getItemOnCursor();
        if (!cursor.getType().isAir()) {
            // The click carries the player's id, the click kind, index 0 and the whole cursor
            // stack as a resource, so the action decides how much of it to use.
            MachineAction.Outcome outcome = machine.runAction(
                    "upgrade",
                    new MachineAction.Click(player.getUniqueId(), ActionButton.kind(event.getClick()), 0, PaperItems.toResource(cursor))
            );
            // The cursor is only rewritten when something was used, so a refused item stays on the
            // cursor untouched.
            if (outcome.used() > 0) {
                player.setItemOnCursor(ActionButton.remove(cursor, outcome.used()));
            }
            ActionButton.finish(this.menus, player, machine, outcome);
            return;
        }

        // empty cursor: the upgrades are taken from the upgrades menu
        String upgradesMenu = this.menu != null ? this.menu : this.menus.menuName(machine.type().key()) + "_upgrades";
        // A successful open ends the click; only a failed open falls through to taking an upgrade
        // back.
        if (this.menus.open(player, machine, upgradesMenu)) {
            return;
        }

        // no upgrades menu could be opened: take the last installed upgrade
        List<InstalledUpgrade> upgrades = machine.upgrades();
        if (!upgrades.isEmpty()) {
            ActionButton.finish(this.menus, player, machine, UpgradeActions.take(machine, upgrades.getLast().type(), 1));
        }
    }

    static final class Loader extends ButtonLoader {

        private final ZMenuMachineMenus menus;

        Loader(Plugin owner, ZMenuMachineMenus menus) {
            super(owner, "machineengine_upgrades");
            this.menus = menus;
        }

        @Nullable
        public Button load(@NotNull YamlConfiguration configuration, @NotNull String path, @NotNull DefaultButtonValue defaultButtonValue) {
            // A missing menu key gives null from getString, so the menu name is then derived per
            // machine.
            return new UpgradeButton(this.menus, configuration.getString(path + "menu"));
        }
    }
}
