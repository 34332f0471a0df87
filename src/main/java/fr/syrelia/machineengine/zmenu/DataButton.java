package fr.syrelia.machineengine.zmenu;

import fr.maxlego08.menu.api.button.Button;
import fr.maxlego08.menu.api.button.DefaultButtonValue;
import fr.maxlego08.menu.api.engine.InventoryEngine;
import fr.maxlego08.menu.api.loader.ButtonLoader;
import fr.maxlego08.menu.api.utils.Placeholders;
import fr.syrelia.machineengine.api.machine.MachineDataKey;
import fr.syrelia.machineengine.api.machine.WakeReason;
import fr.syrelia.machineengine.core.machine.LoadedMachine;
import fr.syrelia.machineengine.core.machine.MachineInstanceImpl;

import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A toggle for one of a machine's own {@linkplain MachineDataKey data fields}.
 *
 * <p>A press steps the field to its next value and wakes the machine.
 *
 * <p>The key is named, not held: the same menu file serves every machine carrying that id,
 * and the key is looked up at click time.
 */
final class DataButton extends Button {

    private final ZMenuMachineMenus menus;
    private final String data;
    private final List<String> values;

    private DataButton(ZMenuMachineMenus menus, String data, List<String> values) {
        this.menus = menus;
        this.data = data;
        // The list is copied, so later changes to the loaded list do not reach the button.
        this.values = List.copyOf(values);
    }

    @Override
    public boolean checkPermission(@NotNull Player player, @NotNull InventoryEngine inventoryEngine, @NotNull Placeholders placeholders) {
        LoadedMachine owned = this.menus.machineOf(player);
        // Hidden when the machine type has no data field with this id.
        return super.checkPermission(player, inventoryEngine, placeholders)
                && owned != null && owned.instance() != null
                && key(owned.instance(), this.data) != null;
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
        MachineDataKey<?> key = key(machine, this.data);
        // A field that is neither a flag nor a string, or a string with no values configured,
        // stays unchanged. The machine is then neither woken nor refreshed.
        if (key == null || !next(machine, key)) {
            return;
        }
        // Wake the machine so it sees the new value.
        machine.wake(WakeReason.CONFIG_CHANGED);
        this.menus.changed(player, machine.position());
    }

    /**
     * Steps the field to its next state.
     *
     * <p>A flag flips; a choice steps through {@link #values} and wraps.
     *
     * @return whether the field was one this button understands at all
     */
    private boolean next(MachineInstanceImpl machine, MachineDataKey<?> key) {
        Object current = machine.context().get(key);
        if (current instanceof Boolean flag) {
            machine.context().set((MachineDataKey<Object>) key, !flag);
            return true;
        }
        if (current instanceof String text && !this.values.isEmpty()) {
            // A value not in the list gives -1, so the cycle restarts at the first entry. With
            // [off, slow, fast], "fast" at 2 wraps to (2 + 1) % 3 = 0, which is "off", and an
            // unknown value also goes to "off".
            int at = this.values.indexOf(text);
            machine.context().set((MachineDataKey<Object>) key, this.values.get((at + 1) % this.values.size()));
            return true;
        }
        return false;
    }

    /**
     * Looks a field up by id.
     */
    static @Nullable MachineDataKey<?> key(MachineInstanceImpl machine, String id) {
        // A linear scan; the first field with a matching id wins.
        for (MachineDataKey<?> key : machine.type().data()) {
            if (key.id().equals(id)) {
                return key;
            }
        }
        return null;
    }

    static final class Loader extends ButtonLoader {

        private final Plugin owner;
        private final ZMenuMachineMenus menus;

        Loader(Plugin plugin, ZMenuMachineMenus menus) {
            super(plugin, "machineengine_data");
            this.owner = plugin;
            this.menus = menus;
        }

        @Override
        public @Nullable Button load(@NotNull YamlConfiguration configuration, @NotNull String path, @NotNull DefaultButtonValue defaultButtonValue) {
            String data = configuration.getString(path + "data");
            if (data == null) {
                this.owner.getLogger().warning(
                        "The machineengine_data button at " + path + " needs 'data: <id>'");
                return null;
            }
            // Without "values" the list is empty, so string fields never change.
            return new DataButton(this.menus, data, configuration.getStringList(path + "values"));
        }
    }
}
