package fr.syrelia.machineengine.core.player;

import fr.syrelia.machineengine.api.data.DataValue;
import fr.syrelia.machineengine.api.error.Result;
import fr.syrelia.machineengine.api.player.MachinePlayer;
import fr.syrelia.machineengine.api.player.PlayerDataKey;
import fr.syrelia.machineengine.api.player.PlayerSetting;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.UnaryOperator;

import net.kyori.adventure.key.Key;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The data one player carries.
 *
 * <p>Values are stored by key id: the typed value the registered key decoded, or the raw
 * {@linkplain #unknown data} of a key this server does not have or could not read - kept so that
 * nothing of it is lost when this data is saved again.</p>
 */
public final class CorePlayerData implements MachinePlayer {

  private final CorePlayers players;
  private final UUID uuid;

  private final @Nullable Player player;

  private final Map<Key, Object> values = new ConcurrentHashMap<>();
  private final Map<Key, DataValue> unknown = new ConcurrentHashMap<>();

  private final AtomicBoolean dirty = new AtomicBoolean();

  /**
   * The given maps are copied into ConcurrentHashMaps, which reject null keys and values, so the
   * maps passed in must hold no nulls.
   */
  CorePlayerData(
    CorePlayers players,
    UUID uuid,
    @Nullable Player player,
    Map<Key, Object> values,
    Map<Key, DataValue> unknown
  ) {
    this.players = players;
    this.uuid = uuid;
    this.player = player;
    this.values.putAll(values);
    this.unknown.putAll(unknown);
  }

  @Override
  public @NotNull UUID uuid() {
    return this.uuid;
  }

  @Override
  public @Nullable Player player() {
    return this.player;
  }

  @Override
  public <T> @NotNull T get(@NotNull PlayerDataKey<T> key) {
    this.players.check(key);
    Object value = this.values.get(key.key());
    // The cast holds because a value is stored under a key id only by set, update or decode
    // through that same registered key; a missing value returns the key default without storing
    // it.
    return value != null ? (T) value : key.defaultValue();
  }

  @Override
  public <T> void set(@NotNull PlayerDataKey<T> key, @NotNull T value) {
    this.players.check(key);
    Objects.requireNonNull(value, "value");
    this.values.put(key.key(), value);
    // A typed value replaces any raw data kept for this id, so no id is ever in both maps when
    // encoded.
    this.unknown.remove(key.key());

    // Only persistent keys mark the data dirty; changes to other keys never cause a save.
    if (key.isPersistent()) {
      this.dirty.set(true);
    }
  }

  @Override
  public <T> @NotNull T update(
    @NotNull PlayerDataKey<T> key,
    @NotNull UnaryOperator<T> change
  ) {
    this.players.check(key);

    // compute applies the change atomically per key. A null result would remove the mapping, so
    // requireNonNull throws instead and the map keeps its old value.
    T updated = (T) this.values.compute(
      key.key(),
      (id, old) -> Objects.requireNonNull(
        change.apply(old != null ? (T) old : key.defaultValue()),
        "updated value"
      )
    );
    this.unknown.remove(key.key());

    if (key.isPersistent()) {
      this.dirty.set(true);
    }
    return updated;
  }

  @Override
  public void reset(@NotNull PlayerDataKey<?> key) {
    this.players.check(key);

    // `|' (not `||'): the key is removed from both maps
    boolean removed = (this.values.remove(key.key()) != null) | (this.unknown.remove(key.key()) != null);
    // Dirty is set only when something was actually removed, so resetting an unset key causes no
    // save.
    if (removed && key.isPersistent()) {
      this.dirty.set(true);
    }
  }

  @Override
  public <T> @NotNull T get(@NotNull PlayerSetting<T> setting) {
    return this.players.settingValue(this, setting);
  }

  @Override
  public <T> @NotNull Result<T> set(@NotNull PlayerSetting<T> setting, @NotNull String text) {
    return this.players.setSetting(this, setting, text);
  }

  @Override
  public @NotNull Set<Key> unknownKeys() {
    return Set.copyOf(this.unknown.keySet());
  }

  /** @return true when this data changed since it was last {@linkplain #markSaved() saved}. */
  public boolean isDirty() {
    return this.dirty.get();
  }

  /** Marks this data as saved. */
  public void markSaved() {
    this.dirty.set(false);
  }

  /** Marks this data changed. */
  public void markDirty() {
    this.dirty.set(true);
  }

  /**
   * A live read-only view: it reflects later changes to this data.
   */
  Map<Key, Object> values() {
    return Collections.unmodifiableMap(this.values);
  }

  Map<Key, DataValue> unknown() {
    return Collections.unmodifiableMap(this.unknown);
  }

  @Override
  public String toString() {
    return "MachinePlayer[" + (this.player != null ? this.player.getName() : this.uuid) + "]";
  }
}
