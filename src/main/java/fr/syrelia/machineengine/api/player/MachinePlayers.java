package fr.syrelia.machineengine.api.player;

import java.util.Collection;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;

/**
 * The registry of the players' states.
 */
@ApiStatus.NonExtendable
public interface MachinePlayers {

    /**
     * Returns the state of an online player.
     *
     * @param player The player to get the state of.
     * @return The state of the player.
     */
    @NotNull MachinePlayer get(@NotNull Player player);

    /**
     * Returns the state of a player, if known.
     *
     * @param uuid The uuid of the player.
     * @return The state of the player if known.
     */
    @NotNull Optional<MachinePlayer> find(@NotNull UUID uuid);

    /**
     * Returns the states of the players currently online.
     *
     * @return them.
     */
    @NotNull Collection<MachinePlayer> online();

    /**
     * Loads the state of a player from the {@link PlayerDataStorage storage}, without them being online.
     *
     * @param uuid The identifier of the player to load.
     * @return A future completing with the state of the player, if any.
     */
    @NotNull CompletableFuture<Optional<MachinePlayer>> loadOffline(@NotNull UUID uuid);

    /**
     * Writes the state of a player to the {@link PlayerDataStorage storage}, without them being online.
     *
     * @param player The player to save.
     * @return A future completing once saved.
     */
    @NotNull CompletableFuture<Void> saveOffline(@NotNull MachinePlayer player);

    /**
     * @return the storage this engine has been configured with.
     */
    @NotNull PlayerDataStorage storage();

}
