package fr.syrelia.machineengine.api.player;

import fr.syrelia.machineengine.api.MachineEngineKeys;
import fr.syrelia.machineengine.api.event.EventType;

import org.jetbrains.annotations.NotNull;

/**
 * The events about players' state.
 */
public final class PlayerEvents {

    /**
     * Fired when a player's {@link PlayerSetting setting} is changed.
     */
    public static final EventType<SettingChanged> SETTING_CHANGED =
            EventType.of(MachineEngineKeys.key("player_setting_changed"), SettingChanged.class);

    /**
     * Holds only constants and is never instantiated.
     */
    private PlayerEvents() {
    }

    /**
     * A change of a player's setting.
     *
     * @param player   the concerned player
     * @param setting  the setting
     * @param oldValue the old value
     * @param newValue the new value
     */
    public record SettingChanged(
            @NotNull MachinePlayer player,
            @NotNull PlayerSetting<?> setting,
            @NotNull Object oldValue,
            @NotNull Object newValue
    ) {

        @Override
        public @NotNull MachinePlayer player() {
            return this.player;
        }

        @Override
        public @NotNull PlayerSetting<?> setting() {
            return this.setting;
        }

        @Override
        public @NotNull Object oldValue() {
            return this.oldValue;
        }

        @Override
        public @NotNull Object newValue() {
            return this.newValue;
        }

    }

}
