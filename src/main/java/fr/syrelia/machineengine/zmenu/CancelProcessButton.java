/*
 * Adds a zMenu button type, registered as "machineengine_cancel_process", that cancels the current
 * process of the player's machine and then reports the change to the menus for that machine's
 * position. Visibility reads the machine through machineOf, while a click looks it up again
 * through ownedMachineOf and does nothing when that returns null. The loader reads only the
 * always-show flag.
 */
package fr.syrelia.machineengine.zmenu;

import fr.maxlego08.menu.api.button.Button;
import fr.maxlego08.menu.api.button.DefaultButtonValue;
import fr.maxlego08.menu.api.engine.InventoryEngine;
import fr.maxlego08.menu.api.loader.ButtonLoader;
import fr.maxlego08.menu.api.utils.Placeholders;
import fr.syrelia.machineengine.core.machine.LoadedMachine;
import fr.syrelia.machineengine.core.machine.MachineInstanceImpl;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A button that cancels the machine's current process.
 *
 * <p>It only shows while there is something to cancel, unless configured to always show.
 */
final class CancelProcessButton extends Button {

    private final ZMenuMachineMenus menus;
    private final boolean alwaysShow;

    private CancelProcessButton(ZMenuMachineMenus menus, boolean alwaysShow) {
        this.menus = menus;
        this.alwaysShow = alwaysShow;
    }

    @Override
    public boolean checkPermission(@NotNull Player player, @NotNull InventoryEngine inventoryEngine, @NotNull Placeholders placeholders) {
        MachineInstanceImpl instance = machine(player);
        // The && binds tighter than ||, so always-show skips the instance and process checks
        // entirely, and the button then shows even when the player has no machine instance.
        return super.checkPermission(player, inventoryEngine, placeholders)
                && (this.alwaysShow || instance != null && instance.context().process().current() != null);
    }

    @Override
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
        machine.context().process().cancel();
        // This runs only after cancel, so whatever changed refreshes sees the cleared process.
        this.menus.changed(player, machine.position());
    }

    /**
     * Null when the player has no loaded machine or it has no instance; only the visibility check
     * uses this.
     */
    private @Nullable MachineInstanceImpl machine(Player player) {
        LoadedMachine owned = this.menus.machineOf(player);
        return owned == null ? null : owned.instance();
    }

    static final class Loader extends ButtonLoader {

        private final ZMenuMachineMenus menus;

        Loader(Plugin plugin, ZMenuMachineMenus menus) {
            super(plugin, "machineengine_cancel_process");
            this.menus = menus;
        }

        @Override
        public @Nullable Button load(@NotNull YamlConfiguration configuration, @NotNull String path, @NotNull DefaultButtonValue defaultButtonValue) {
            // A missing always-show key reads as false, so the button is hidden while nothing is
            // running.
            return new CancelProcessButton(this.menus, configuration.getBoolean(path + "always-show", false));
        }
    }
}
