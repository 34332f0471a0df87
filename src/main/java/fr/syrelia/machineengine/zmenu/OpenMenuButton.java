package fr.syrelia.machineengine.zmenu;

import fr.maxlego08.menu.api.button.Button;
import fr.maxlego08.menu.api.button.DefaultButtonValue;
import fr.maxlego08.menu.api.engine.InventoryEngine;
import fr.maxlego08.menu.api.loader.ButtonLoader;
import fr.maxlego08.menu.api.utils.Placeholders;
import fr.syrelia.machineengine.api.machine.MachineType;
import fr.syrelia.machineengine.core.machine.LoadedMachine;

import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Opens another menu for the machine the player is looking at.
 *
 * <p>The button may require the machine type to carry a {@link #group group}, and may pick
 * the menu from the first of its {@link #groups groups} the machine type carries.
 */
final class OpenMenuButton extends Button {

    private final ZMenuMachineMenus menus;
    private final @Nullable String menu;
    private final @Nullable String group;
    private final List<String> groups;

    private OpenMenuButton(ZMenuMachineMenus menus, @Nullable String menu, @Nullable String group, List<String> groups) {
        this.menus = menus;
        this.menu = menu;
        this.group = group;
        this.groups = List.copyOf(groups);
    }

    @Override
    public boolean checkPermission(@NotNull Player player, @NotNull InventoryEngine inventoryEngine, @NotNull Placeholders placeholders) {
        if (!super.checkPermission(player, inventoryEngine, placeholders)) {
            return false;
        }
        // Without groups the button always shows; with them, only where a menu matches.
        if (this.group == null && this.groups.isEmpty()) {
            return true;
        }
        LoadedMachine owned = this.menus.machineOf(player);
        return owned != null && owned.instance() != null && target(owned.instance().type()) != null;
    }

    /**
     * The menu to open for a machine type, or {@code null} when it has no match.
     *
     * <p>With {@link #groups}, the first group the machine type carries wins and the menu is
     * {@code <menu>_<group>}.
     */
    private @Nullable String target(MachineType type) {
        // A required group is checked first; a type without it matches nothing, whatever "groups"
        // holds.
        if (this.group != null && !SideButton.hasGroup(type, this.group)) {
            return null;
        }
        if (this.groups.isEmpty()) {
            return this.menu;
        }
        // The order of "groups" decides ties. With groups [steel, iron] and menu "furnace", a type
        // carrying both opens "furnace_steel".
        for (String candidate : this.groups) {
            if (SideButton.hasGroup(type, candidate)) {
                return this.menu + "_" + candidate;
            }
        }
        return null;
    }

    @Override
    public boolean isClickable() {
        return true;
    }

    @Override
    public void onClick(@NotNull Player player, @NotNull InventoryClickEvent event, @NotNull InventoryEngine inventoryEngine, int slot, @NotNull Placeholders placeholders) {
        super.onClick(player, event, inventoryEngine, slot, placeholders);
        // Looks the machine up with machineOf, as checkPermission does.
        LoadedMachine owned = this.menus.machineOf(player);
        if (owned == null || owned.instance() == null) {
            return;
        }
        // With no group settings the configured menu is used as is, even when it is null.
        String target = this.group == null && this.groups.isEmpty() ? this.menu : target(owned.instance().type());
        if (target == null && (this.group != null || !this.groups.isEmpty())) {
            // No menu matches this machine type.
            return;
        }
        // Open through the player's scheduler.
        this.menus.scheduler().run(player, () -> this.menus.open(player, owned, target), null);
    }

    static final class Loader extends ButtonLoader {

        private final ZMenuMachineMenus menus;

        Loader(Plugin plugin, ZMenuMachineMenus menus) {
            super(plugin, "machineengine_menu");
            this.menus = menus;
        }

        @Override
        public @Nullable Button load(@NotNull YamlConfiguration configuration, @NotNull String path, @NotNull DefaultButtonValue defaultButtonValue) {
            return new OpenMenuButton(this.menus,
                    configuration.getString(path + "menu"),
                    configuration.getString(path + "group"),
                    configuration.getStringList(path + "groups"));
        }
    }
}
