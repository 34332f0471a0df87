package fr.syrelia.machineengine.api.player;

import fr.syrelia.machineengine.api.data.VersionedCodec;

import java.util.Objects;
import java.util.function.Function;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.key.Keyed;

import org.bukkit.persistence.PersistentDataType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Identifies one thing carried by a player.
 * <p>
 * A key either goes to the storage through its codec, or is a session key without one.
 * Instances are made by {@link #persistent} and {@link #session}.
 *
 * @param <T> the type
 */
public final class PlayerDataKey<T> implements Keyed {

    /**
     * Immutable: every builder method returns a new key. A null codec is what makes this a session
     * key.
     */
    private final Key key;
    private final @Nullable VersionedCodec<T> codec;
    private final T defaultValue;
    private final boolean resetOnDeath;
    private final @Nullable PdcMigration<T> pdcMigration;
    private final Function<? super T, String> display;

    private PlayerDataKey(Key key,
                          @Nullable VersionedCodec<T> codec,
                          T defaultValue,
                          boolean resetOnDeath,
                          @Nullable PdcMigration<T> pdcMigration,
                          Function<? super T, String> display) {
        // Key, default and display must be non-null. The codec and the PDC migration may be null.
        this.key = Objects.requireNonNull(key, "key");
        this.codec = codec;
        this.defaultValue = Objects.requireNonNull(defaultValue, "defaultValue");
        this.resetOnDeath = resetOnDeath;
        this.pdcMigration = pdcMigration;
        this.display = Objects.requireNonNull(display, "display");
    }

    /**
     * Creates a key whose value is stored through the given codec.
     *
     * @param key          the identifier
     * @param codec        the way to store the value
     * @param defaultValue the value of a player without any stored value
     * @param <T>         the type
     * @return this newly made key
     */
    @NotNull
    public static <T> PlayerDataKey<T> persistent(@NotNull Key key, @NotNull VersionedCodec<T> codec, @NotNull T defaultValue) {
        // A persistent key always has a non-null codec, is not reset on death, has no migration
        // and shows values with String.valueOf.
        return new PlayerDataKey<>(key, Objects.requireNonNull(codec, "codec"), defaultValue, false, null, String::valueOf);
    }

    /**
     * Creates a session key, whose value has no codec and is not persisted.
     *
     * @param key          the identifier
     * @param defaultValue the value of a player without any stored value
     * @param <T>         the type
     * @return this newly made key
     */
    @NotNull
    public static <T> PlayerDataKey<T> session(@NotNull Key key, @NotNull T defaultValue) {
        // With no codec, isPersistent() is false and migratePdc() throws for this key.
        return new PlayerDataKey<>(key, null, defaultValue, false, null, String::valueOf);
    }

    /**
     * Returns a copy of this key whose value is reset when the player dies.
     *
     * @return the new key
     */
    public @NotNull PlayerDataKey<T> resetOnDeath() {
        // The receiver is left unchanged, so callers must keep the returned key. All other fields
        // are carried over.
        return new PlayerDataKey<>(this.key, this.codec, this.defaultValue, true, this.pdcMigration, this.display);
    }

    /**
     * Returns a copy of this key declaring the legacy PDC key its value is migrated from.
     *
     * @param oldKey The legacy PDC key to look for.
     * @param type   the type of the old values.
     * @return the new key
     * @throws IllegalStateException if this is a session key
     */
    public @NotNull PlayerDataKey<T> migratePdc(@NotNull String oldKey,
                                                @NotNull PersistentDataType<?, T> type) {
        // A migration needs a codec to write the migrated value with, so only persistent keys may
        // declare one.
        if (this.codec == null) {
            throw new IllegalStateException(this.key.asString() + " is a session key: nothing to migrate into");
        }
        // The PdcMigration constructor rejects a null old key or type.
        return new PlayerDataKey<>(this.key, this.codec, this.defaultValue, this.resetOnDeath,
                new PdcMigration<>(oldKey, type), this.display);
    }

    /**
     * Returns a copy of this key showing its values with the given function.
     *
     * @param display the function turning a value into text
     * @return the new key
     */
    public @NotNull PlayerDataKey<T> display(@NotNull Function<? super T, String> display) {
        // A null function is rejected by the constructor, not stored.
        return new PlayerDataKey<>(this.key, this.codec, this.defaultValue, this.resetOnDeath, this.pdcMigration, display);
    }

    @Override
    public @NotNull Key key() {
        return this.key;
    }

    /**
     * @return the codec the value is stored with, or null for a session key
     */
    public @Nullable VersionedCodec<T> codec() {
        return this.codec;
    }

    /**
     * @return whether the value is meant to be saved between sessions
     */
    public boolean isPersistent() {
        // Persistence is derived only from whether a codec is present. There is no separate flag.
        return this.codec != null;
    }

    /**
     * The value of a player without any stored value.
     *
     * @return the default value
     */
    public @NotNull T defaultValue() {
        return this.defaultValue;
    }

    /**
     * @return whether the value gets reset when the player dies
     */
    public boolean isResetOnDeath() {
        return this.resetOnDeath;
    }

    /**
     * How a value is shown as text.
     * <p>
     * It is set via {@link #display}.
     *
     * @param value The value to show
     * @return the display value string
     */
    public @NotNull String format(@NotNull T value) {
        // The value is passed straight to the display function, so a null value reaches it
        // unchecked.
        return this.display.apply(value);
    }

    /**
     * Declared migration from a legacy PDC key, or null if none.
     *
     * @apiNote set with {@link #migratePdc}.
     * @return the migration, if any
     */
    public @Nullable PdcMigration<T> pdcMigration() {
        return this.pdcMigration;
    }

    @Override
    public String toString() {
        // For example, a session key "example:cooldown" prints as PlayerDataKey[example:cooldown,
        // session].
        return "PlayerDataKey[" + this.key.asString() + (isPersistent() ? "" : ", session") + "]";
    }

    /**
     * The legacy PDC key and type a value is migrated from.
     *
     * @param key The old key.
     * @param type the type of the old values
     * @param <T> The type.
     */
    public record PdcMigration<T>(@NotNull String key, @NotNull PersistentDataType<?, T> type) {

        /**
         * Both parts are required, so a declared migration always has a key and a type to read
         * with.
         */
        public PdcMigration {
            Objects.requireNonNull(key);
            Objects.requireNonNull(type);
        }

        @Override
        public @NotNull String key() {
            return this.key;
        }

        @Override
        public @NotNull PersistentDataType<?, T> type() {
            return this.type;
        }

    }

}
