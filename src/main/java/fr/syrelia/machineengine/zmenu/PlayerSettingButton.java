/*
 * Adds a zMenu button type, registered as "machineengine_player_setting", bound to one setting
 * key, that steps the clicking player's value of that setting. The visibility check and each click
 * resolve three things afresh: the CorePlayers registry from MachineEngine, the setting by key
 * with locked ones rejected, and the player's record. When any of them is missing, the button
 * hides or the click does nothing. After stepping, the button rebuilds only its own slots, not the
 * whole menu.
 */
package fr.syrelia.machineengine.zmenu;

import fr.maxlego08.menu.api.button.Button;
import fr.maxlego08.menu.api.button.DefaultButtonValue;
import fr.maxlego08.menu.api.engine.InventoryEngine;
import fr.maxlego08.menu.api.loader.ButtonLoader;
import fr.maxlego08.menu.api.utils.Placeholders;
import fr.syrelia.machineengine.api.MachineEngine;
import fr.syrelia.machineengine.api.player.MachinePlayer;
import fr.syrelia.machineengine.api.player.PlayerSetting;
import fr.syrelia.machineengine.core.player.CorePlayers;

import net.kyori.adventure.key.Key;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A settings panel row: cycles a {@linkplain PlayerSetting player setting} one step per
 * click, forward on a left click and back on a right click.
 *
 * <p>It is hidden when the setting is unknown or locked, or when the player has no record.
 */
final class PlayerSettingButton extends Button {

    private final Key setting;

    private PlayerSettingButton(Key setting) {
        this.setting = setting;
    }

    /**
     * Null when the engine's players service is not a CorePlayers, which hides the button and
     * makes clicks do nothing.
     */
    static @Nullable CorePlayers players() {
        return MachineEngine.get().players() instanceof CorePlayers players ? players : null;
    }

    private @Nullable PlayerSetting<?> setting(CorePlayers players) {
        // Looked up on every call, so a setting locked after the menu loads is hidden at the next
        // check.
        PlayerSetting<?> found = players.setting(this.setting);
        // An unknown or locked setting is not shown.
        return found == null || players.isLocked(found) ? null : found;
    }

    @Override
    public boolean checkPermission(@NotNull Player player, @NotNull InventoryEngine inventoryEngine, @NotNull Placeholders placeholders) {
        CorePlayers players = players();
        // Short-circuiting means the setting and the record are looked up only when the registry
        // exists.
        return super.checkPermission(player, inventoryEngine, placeholders)
                && players != null && setting(players) != null && players.find(player.getUniqueId()).isPresent();
    }

    @Override
    public boolean isClickable() {
        return true;
    }

    @Override
    public void onClick(@NotNull Player player, @NotNull InventoryClickEvent event, @NotNull InventoryEngine inventoryEngine, int slot, @NotNull Placeholders placeholders) {
        super.onClick(player, event, inventoryEngine, slot, placeholders);
        CorePlayers players = players();
        PlayerSetting<?> found = players == null ? null : setting(players);
        MachinePlayer record = players == null ? null : players.find(player.getUniqueId()).orElse(null);
        if (found == null || record == null) {
            return;
        }
        // Right and shift-right clicks step backward; every other click type, such as left,
        // shift-left or drop, steps forward.
        step(record, found, !event.isRightClick());
        // Redraw only this button.
        for (int shown : getSlots()) {
            // Each slot this button occupies is passed to cancel before buildButton lays the
            // button out again with empty placeholders.
            inventoryEngine.cancel(shown);
        }
        inventoryEngine.buildButton(this, new Placeholders());
    }

    private static <T> void step(MachinePlayer record, PlayerSetting<T> setting, boolean forward) {
        // The type parameter captures the wildcard, so get, step, format and set all agree on T.
        // The stepped value goes through format before it is stored.
        record.set(setting, setting.format(setting.step(record.get(setting), forward)));
    }

    static final class Loader extends ButtonLoader {

        private final Plugin owner;

        Loader(Plugin plugin) {
            super(plugin, "machineengine_player_setting");
            this.owner = plugin;
        }

        @Override
        public @Nullable Button load(@NotNull YamlConfiguration configuration, @NotNull String path, @NotNull DefaultButtonValue defaultButtonValue) {
            String setting = configuration.getString(path + "setting");
            // A null or unparseable key logs a warning and yields no button, so a bad entry never
            // reaches the Key.key call.
            if (setting == null || !Key.parseable(setting)) {
                this.owner.getLogger().warning("The machineengine_player_setting button at " + path
                        + " needs 'setting: <namespace>:<id>'");
                return null;
            }
            return new PlayerSettingButton(Key.key(setting));
        }
    }
}
