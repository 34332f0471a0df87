/*
 * Keeps saved player data in a concurrent map keyed by UUID and completes every load and save
 * future at once. It never reads the player argument, so loads work for offline players too.
 */
package fr.syrelia.machineengine.core.player;

import fr.syrelia.machineengine.api.data.DataMap;
import fr.syrelia.machineengine.api.player.PlayerDataStorage;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The built-in default storage, which keeps player data in memory only: it is lost on restart
 * or reload.
 */
public final class MemoryPlayerStorage implements PlayerDataStorage {

  private final Map<UUID, DataMap> saved = new ConcurrentHashMap<>();

  @Override
  public @NotNull CompletableFuture<DataMap> load(@NotNull UUID uuid, @Nullable Player online) {
    // A UUID never saved yields DataMap.EMPTY, which decode reads as format version 1 with no
    // values, so every key falls back to its default.
    return CompletableFuture.completedFuture(this.saved.getOrDefault(uuid, DataMap.EMPTY));
  }

  @Override
  public @NotNull CompletableFuture<Void> save(@NotNull UUID uuid, @Nullable Player online, @NotNull DataMap data) {
    // The previous entry for this UUID is replaced whole, not merged.
    this.saved.put(uuid, data);
    return CompletableFuture.completedFuture(null);
  }
}
