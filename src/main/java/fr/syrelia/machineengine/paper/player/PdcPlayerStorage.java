package fr.syrelia.machineengine.paper.player;

import fr.syrelia.machineengine.api.MachineEngineKeys;
import fr.syrelia.machineengine.api.data.DataBinary;
import fr.syrelia.machineengine.api.data.DataMap;
import fr.syrelia.machineengine.api.player.PlayerDataStorage;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Keeps a player's data in the player's own persistent data, which the server saves with the
 * player's file ({@code world/playerdata}). Only an online player can be read or written.
 */
public final class PdcPlayerStorage implements PlayerDataStorage {

    /** {@code machineengine:pdc}, the default of {@code players.storage}. */
    public static final PlayerDataStorage.Type TYPE = new PlayerDataStorage.Type(
            MachineEngineKeys.key("pdc"), (host, config) -> new PdcPlayerStorage());

    /** Where the data sits in the player's persistent data, encoded with {@link DataBinary}. */
    private static final NamespacedKey KEY = new NamespacedKey(MachineEngineKeys.NAMESPACE, "player_data");

    @Override
    public @NotNull CompletableFuture<DataMap> load(@NotNull UUID id, @Nullable Player player) {
        if (player == null) {
            return CompletableFuture.failedFuture(new IllegalStateException(id + " is not online"));
        }
        byte[] bytes = player.getPersistentDataContainer().get(KEY, PersistentDataType.BYTE_ARRAY);
        try {
            // A player without saved data loads as an empty map, which decodes to all defaults.
            return CompletableFuture.completedFuture(bytes == null ? DataMap.EMPTY : DataBinary.read(bytes));
        } catch (IOException e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    @Override
    public @NotNull CompletableFuture<Void> save(@NotNull UUID id, @Nullable Player player, @NotNull DataMap data) {
        if (player == null) {
            return CompletableFuture.failedFuture(new IllegalStateException(id + " is not online"));
        }
        player.getPersistentDataContainer().set(KEY, PersistentDataType.BYTE_ARRAY, DataBinary.write(data));
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public boolean needsOnlinePlayer() {
        return true;
    }
}
