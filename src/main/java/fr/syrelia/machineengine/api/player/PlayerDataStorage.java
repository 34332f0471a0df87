package fr.syrelia.machineengine.api.player;

import fr.syrelia.machineengine.api.config.ConfigValues;
import fr.syrelia.machineengine.api.data.DataMap;

import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.key.Keyed;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Where a {@link MachinePlayer player's state} is persisted and loaded from.
 */
public interface PlayerDataStorage {

    /**
     * Loads the data of a player.
     *
     * @param id     the player's uuid
     * @param player the player, or null if they aren't online
     * @return a future that completes with the data.
     */
    @NotNull CompletableFuture<DataMap> load(@NotNull UUID id, @Nullable Player player);

    /**
     * Writes a player's data.
     *
     * @param id      The identifier of the player.
     * @param player the player, or null if they aren't online
     * @param data    The data to write.
     * @return A future which completes once their data has been persisted.
     */
    @NotNull CompletableFuture<Void> save(@NotNull UUID id, @Nullable Player player, @NotNull DataMap data);

    /**
     * Whether this storage can only be used while the player is online.
     *
     * @return whether this storage needs the player online
     */
    default boolean needsOnlinePlayer() {
        // Defaults to false. A storage that needs the Player object passed to load or save must
        // override this.
        return false;
    }

    /**
     * Closes this storage.
     */
    default void close() {
    }

    /**
     * A function that produces new instances of a storage.
     */
    @FunctionalInterface
    interface Factory {

        /**
         * Produces its storage for one engine.
         *
         * @param host   the engine's own plugin
         * @param config the configuration of it
         * @return this newly made storage
         */
        @NotNull PlayerDataStorage create(@NotNull Plugin host, @NotNull ConfigValues config);

    }

    /**
     * What a storage is known as.
     *
     * @param key     the key naming the storage
     * @param factory its producer
     */
    record Type(@NotNull Key key, @NotNull Factory factory) implements Keyed {

        /**
         * Rejects nulls at construction, so a registered type always has a key and a factory.
         */
        public Type {
            Objects.requireNonNull(key);
            Objects.requireNonNull(factory);
        }

        @Override
        public @NotNull Key key() {
            return this.key;
        }

    }

}
