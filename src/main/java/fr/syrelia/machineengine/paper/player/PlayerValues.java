package fr.syrelia.machineengine.paper.player;

import fr.syrelia.machineengine.api.data.Codecs;
import fr.syrelia.machineengine.api.error.Result;
import fr.syrelia.machineengine.api.player.MachinePlayer;
import fr.syrelia.machineengine.api.player.PlayerDataKey;
import fr.syrelia.machineengine.api.player.PlayerSetting;
import fr.syrelia.machineengine.core.player.CorePlayers;

import java.util.Locale;

import net.kyori.adventure.key.Key;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * How player values read and write in one line of text.
 */
public final class PlayerValues {

    private PlayerValues() {}

    /**
     * A player placeholder by the name its data key takes: the namespace and the
     * path joined by {@code _}, with a {@code /} in the path shown as {@code _}.
     * {@code null} for a name no key explains.
     */
    @Nullable
    public static String placeholder(@NotNull CorePlayers players, @NotNull MachinePlayer player,
                                     @NotNull String name) {
        for (PlayerDataKey<?> key : players.keys()) {
            // A key example:a/b answers to the name example_a_b.
            if (!(key.key().namespace() + "_" + key.key().value().replace('/', '_')).equals(name)) {
                continue;
            }
            // A setting is formatted by its own formatter. Any other key uses the key's format.
            PlayerSetting<?> setting = players.setting(key.key());
            return setting != null ? settingText(player, setting) : text(player, key);
        }
        return null;
    }

    /** A setting's value as it reads on screen. */
    @NotNull
    public static <T> String settingText(@NotNull MachinePlayer player,
                                         @NotNull PlayerSetting<T> setting) {
        return setting.format(player.get(setting));
    }

    /** An owner data key's value as text. */
    @NotNull
    public static <T> String text(@NotNull MachinePlayer player, @NotNull PlayerDataKey<T> key) {
        return key.format(player.get(key));
    }

    /**
     * The data key the text parses to, or {@code null} when it is not a key or
     * names no known data.
     */
    @Nullable
    public static PlayerDataKey<?> key(@NotNull CorePlayers players, @NotNull String text) {
        // The text is lowercased first, so "Example:Foo" finds the same key as "example:foo".
        Result<Key> key = Codecs.parseKey(text.trim().toLowerCase(Locale.ROOT));
        return key.isOk() ? players.key(key.value()) : null;
    }

    /**
     * Writes a value from its text: a setting by its own parser, other owner
     * data as a boolean, a number, a string or an enumeration constant.
     *
     * @return an explanation when the text does not fit, {@code null} on success
     */
    @Nullable
    public static String set(@NotNull CorePlayers players, @NotNull MachinePlayer player,
                             @NotNull PlayerDataKey<?> key, @NotNull String text) {
        PlayerSetting<?> setting = players.setting(key.key());
        // A key that is also a setting always goes through the setting's parser, never the raw
        // conversion.
        if (setting != null) return setSetting(player, setting, text);
        return setRaw(player, key, text);
    }

    @Nullable
    private static <T> String setSetting(MachinePlayer player, PlayerSetting<T> setting, String text) {
        T value = setting.parse(text);
        // A null parse result means the text was rejected, and nothing is written.
        if (value == null) return "'" + text + "' is not " + setting.expected();
        player.set(setting.data(), value);
        return null;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Nullable
    private static <T> String setRaw(MachinePlayer player, PlayerDataKey<T> key, String text) {
        // The default value's runtime type decides how the text is read.
        T current = key.defaultValue();
        Object value;
        try {
            if (current instanceof Boolean) {
                // Only true and false are accepted, in any case. "yes" or "1" are rejected.
                value = switch (text.trim().toLowerCase(Locale.ROOT)) {
                    case "true" -> true;
                    case "false" -> false;
                    default -> throw new IllegalArgumentException();
                };
            } else if (current instanceof Long) {
                // NumberFormatException and Enum.valueOf's failure are both
                // IllegalArgumentException, caught below.
                value = Long.parseLong(text.trim());
            } else if (current instanceof Integer) {
                value = Integer.parseInt(text.trim());
            } else if (current instanceof Double) {
                value = Double.parseDouble(text.trim());
            } else if (current instanceof String) {
                // A string is stored as typed, untrimmed.
                value = text;
            } else if (current instanceof Enum<?> constant) {
                // "fast-mode" looks up the constant FAST_MODE.
                value = Enum.valueOf((Class) constant.getDeclaringClass(),
                        text.trim().toUpperCase(Locale.ROOT).replace('-', '_'));
            } else {
                return key.key().asString() + " holds " + current.getClass().getSimpleName()
                        + ", which cannot be typed in a command";
            }
        } catch (IllegalArgumentException e) {
            return "'" + text + "' is not a " + current.getClass().getSimpleName().toLowerCase(Locale.ROOT);
        }
        // A raw cast is used because the value's type was chosen from the key's own default.
        player.set((PlayerDataKey) key, value);
        return null;
    }
}
