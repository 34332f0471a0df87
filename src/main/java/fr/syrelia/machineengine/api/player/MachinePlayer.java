package fr.syrelia.machineengine.api.player;

import fr.syrelia.machineengine.api.error.Result;

import java.util.Set;
import java.util.UUID;
import java.util.function.UnaryOperator;

import net.kyori.adventure.key.Key;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A player's MachineEngine-owned state.
 * <p>
 * A player's data is keyed, so other systems can store their own state without modifying this plugin. It is persisted
 * by the {@link PlayerDataStorage storage} implementation.
 * <p>
 * Use {@link #update} for a read-modify-write rather than {@link #get} followed by {@link #set}.
 */
@ApiStatus.NonExtendable
public interface MachinePlayer {

    /**
     * Returns their unique id.
     *
     * @return the uuid of this player.
     */
    @NotNull UUID uuid();

    /**
     * Returns the player, or null if they're offline.
     *
     * @return the player while they are online.
     */
    @Nullable Player player();

    /**
     * Returns the value of a key, either the stored value or its {@link PlayerDataKey#defaultValue() default}.
     *
     * @param key The key to read.
     * @return The value of the key.
     */
    @NotNull <T> T get(@NotNull PlayerDataKey<T> key);

    /**
     * Sets the value of a key.
     *
     * @param key   The key to write.
     * @param value The new value of the key.
     */
    <T> void set(@NotNull PlayerDataKey<T> key, @NotNull T value);

    /**
     * Reads, transforms and writes a value.
     *
     * @param key    The key to update.
     * @param with   The transformation to apply to the current value.
     * @param <T>   The type of the value.
     * @return The value after the transformation.
     */
    @NotNull <T> T update(@NotNull PlayerDataKey<T> key, @NotNull UnaryOperator<T> with);

    /**
     * Removes the value of a key and goes back to its {@link PlayerDataKey#defaultValue() default}.
     *
     * @param key The key to forget.
     */
    void reset(@NotNull PlayerDataKey<?> key);

    /**
     * Returns a player's personal setting value, or its {@link PlayerSetting#defaultValue default}.
     *
     * @param setting the setting
     * @return the value
     */
    @NotNull <T> T get(@NotNull PlayerSetting<T> setting);

    /**
     * Sets a player's personal setting value from its text.
     *
     * @param setting the setting
     * @param value   the unparsed value to set
     * @return An ok {@link Result} when the value was successfully set,
     * or an error otherwise.
     */
    @NotNull <T> Result<T> set(@NotNull PlayerSetting<T> setting, @NotNull String value);

    /**
     * Returns the stored keys that have no matching {@link PlayerDataKey} anymore.
     *
     * @return the unknown, stored data keys
     */
    @NotNull Set<Key> unknownKeys();

}
