package fr.syrelia.machineengine.core.player;

import fr.syrelia.machineengine.api.MachineEngineKeys;
import fr.syrelia.machineengine.api.config.ConfigValues;
import fr.syrelia.machineengine.api.config.EngineConfig;
import fr.syrelia.machineengine.api.data.Codecs;
import fr.syrelia.machineengine.api.data.DataMap;
import fr.syrelia.machineengine.api.data.DataValue;
import fr.syrelia.machineengine.api.data.VersionedCodec;
import fr.syrelia.machineengine.api.error.MachineError;
import fr.syrelia.machineengine.api.error.Result;
import fr.syrelia.machineengine.api.event.EventBus;
import fr.syrelia.machineengine.api.event.EventPhase;
import fr.syrelia.machineengine.api.player.MachinePlayer;
import fr.syrelia.machineengine.api.player.MachinePlayers;
import fr.syrelia.machineengine.api.player.PlayerDataKey;
import fr.syrelia.machineengine.api.player.PlayerDataStorage;
import fr.syrelia.machineengine.api.player.PlayerEvents;
import fr.syrelia.machineengine.api.player.PlayerSetting;
import fr.syrelia.machineengine.api.registry.Registries;
import fr.syrelia.machineengine.api.registry.RegistryAccess;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.logging.Logger;

import net.kyori.adventure.key.Key;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Owns the machine-player data: the keys and settings collected from the registries, the online
 * data of this server, and the glue with the storage. This class decodes saved data and encodes
 * it back.
 */
public final class CorePlayers implements MachinePlayers {

  /** The format version of the saved player data. */
  public static final int FORMAT_VERSION = 1;

  /** A setting set while locked. */
  public static final Key SETTING_LOCKED = MachineEngineKeys.key("setting_locked");
  /** A setting set to a value it cannot parse. */
  public static final Key INVALID_SETTING_VALUE = MachineEngineKeys.key("invalid_setting_value");

  /**
   * Insertion order follows the registries; these maps and the problem list are written only in
   * the constructor.
   */
  private final Map<Key, PlayerDataKey<?>> keys = new LinkedHashMap<>();
  private final Map<Key, PlayerSetting<?>> settings = new LinkedHashMap<>();
  private final List<String> problems = new ArrayList<>();
  private final Map<UUID, CorePlayerData> online = new ConcurrentHashMap<>();
  private final Set<String> reportedDefaults = ConcurrentHashMap.newKeySet();

  private final EventBus events;
  private final Supplier<ConfigValues> config;
  private final Logger logger;

  private volatile PlayerDataStorage storage = new MemoryPlayerStorage();

  public CorePlayers(
    @NotNull RegistryAccess registries,
    @NotNull EventBus events,
    @NotNull Supplier<ConfigValues> config,
    @NotNull Logger logger
  ) {
    this.events = events;
    this.config = config;
    this.logger = logger;

    registries.registry(Registries.PLAYER_DATA)
      .values()
      .forEach(key -> this.keys.put(key.key(), key));

    registries.registry(Registries.PLAYER_SETTING)
      .values()
      .forEach(setting -> {
        // Data keys are collected first, so on an id clash the data key wins and the setting is
        // dropped.
        if (this.keys.containsKey(setting.key())) {
          this.problems.add(
            "player setting " + setting.key().asString() + " has the id of a player data key; the setting is ignored");
          return;
        }
        this.settings.put(setting.key(), setting);
        // A setting's stored value lives among the data keys under the setting's id, so it is
        // encoded and decoded like any other value.
        this.keys.put(setting.key(), setting.data());
      });
  }

  /** @return the problems found while collecting the keys (duplicate ids). */
  public @NotNull List<String> problems() {
    return List.copyOf(this.problems);
  }

  public @NotNull Collection<PlayerDataKey<?>> keys() {
    return Collections.unmodifiableCollection(this.keys.values());
  }

  public @NotNull Collection<PlayerSetting<?>> settings() {
    return Collections.unmodifiableCollection(this.settings.values());
  }

  public @Nullable PlayerDataKey<?> key(@NotNull Key key) {
    return this.keys.get(key);
  }

  public @Nullable PlayerSetting<?> setting(@NotNull Key key) {
    return this.settings.get(key);
  }

  public void setStorage(@NotNull PlayerDataStorage storage) {
    this.storage = storage;
  }

  @Override
  public @NotNull PlayerDataStorage storage() {
    return this.storage;
  }

  /** Loads the data of a joining player. */
  public @NotNull CorePlayerData join(@NotNull UUID uuid, @Nullable Player player, @NotNull DataMap saved) {
    // Decoding comes before the put, so a player only appears online with complete data; a second
    // join for the same uuid replaces the earlier data.
    CorePlayerData data = decode(uuid, player, saved);
    this.online.put(uuid, data);
    return data;
  }

  /** Unloads the data of a quitting player. */
  public @Nullable CorePlayerData quit(@NotNull UUID uuid) {
    return this.online.remove(uuid);
  }

  /** Resets the keys declared reset-on-death of a dying player. */
  public void died(@NotNull MachinePlayer player) {
    // Each reset goes through the player, so only keys that held a value, and are persistent, mark
    // the data dirty.
    for (PlayerDataKey<?> key : this.keys.values()) {
      if (key.isResetOnDeath()) {
        player.reset(key);
      }
    }
  }

  @Override
  public @NotNull MachinePlayer get(@NotNull Player player) {
    CorePlayerData data = this.online.get(player.getUniqueId());
    if (data == null) {
      throw new IllegalStateException("no data loaded for " + player.getName() + " (not online?)");
    }
    return data;
  }

  @Override
  public @NotNull Optional<MachinePlayer> find(@NotNull UUID uuid) {
    return Optional.ofNullable(this.online.get(uuid));
  }

  @Override
  public @NotNull Collection<MachinePlayer> online() {
    return List.copyOf(this.online.values());
  }

  @Override
  public @NotNull CompletableFuture<Optional<MachinePlayer>> loadOffline(@NotNull UUID uuid) {
    // The online object is returned when there is one, so callers change the same data the engine
    // saves.
    CorePlayerData data = this.online.get(uuid);
    if (data != null) {
      return CompletableFuture.completedFuture(Optional.of((MachinePlayer) data));
    }

    PlayerDataStorage current = this.storage;
    // A storage that needs the online player cannot load an offline one, so the result is empty
    // rather than a failure.
    if (current.needsOnlinePlayer()) {
      return CompletableFuture.completedFuture(Optional.empty());
    }

    return current.load(uuid, null)
      .thenApply(saved -> Optional.<MachinePlayer>of(decode(uuid, null, saved)));
  }

  @Override
  public @NotNull CompletableFuture<Void> saveOffline(@NotNull MachinePlayer player) {
    CorePlayerData data = (CorePlayerData) player;
    // Identity check: only the exact object held online is refused, since the engine saves that
    // one itself.
    if (this.online.get(data.uuid()) == data) {
      throw new IllegalArgumentException(data.uuid() + " is online: their data is saved by MachineEngine");
    }
    return this.storage.save(data.uuid(), null, encode(data));
  }

  /**
   * Encodes the data to persist: the values of the keys this server knows (with their codec) and
   * the raw data kept for the keys it does not have or could not read.
   */
  public @NotNull DataMap encode(@NotNull CorePlayerData data) {
    DataMap.Builder values = DataMap.builder();

    // Unknown entries are written as they were read. Values of keys without a codec are never
    // saved.
    data.unknown().forEach((key, value) -> values.put(key.asString(), value));
    data.values().forEach((id, value) -> {
      PlayerDataKey<?> key = this.keys.get(id);
      if (key == null || key.codec() == null) {
        return;
      }
      values.put(id.asString(), encode(key.codec(), value));
    });

    // The saved shape is {"version": 1, "values": {"namespace:id": value, ...}}.
    return DataMap.builder()
      .put("version", (long) FORMAT_VERSION)
      .put("values", values.build())
      .build();
  }

  private static <T> DataValue encode(VersionedCodec<T> codec, Object value) {
    return codec.encode((T) value);
  }

  /** Decodes the saved data. Unreadable values are kept apart and the defaults are used. */
  public @NotNull CorePlayerData decode(@NotNull UUID uuid, @Nullable Player player, @NotNull DataMap saved) {
    Map<Key, Object> values = new LinkedHashMap<>();
    Map<Key, DataValue> unknown = new LinkedHashMap<>();

    // Data with no version is read as format 1; a newer format is only warned about and read as
    // far as possible.
    int version = saved.getInt("version").orElse(1);
    if (version > FORMAT_VERSION) {
      this.logger.warning("Player data of " + uuid + " is format " + version + ", newer than this MachineEngine ("
        + FORMAT_VERSION + "); reading what it can");
    }

    DataMap entries = saved.getMap("values").orElse(DataMap.EMPTY);
    for (Map.Entry<String, DataValue> entry : entries.entries().entrySet()) {
      // An id that does not parse is dropped and will be missing from the next save.
      Result<Key> id = Codecs.parseKey(entry.getKey());
      if (id.isErr()) {
        this.logger.warning(
          "Player data of " + uuid + " has an invalid key '" + entry.getKey() + "'; dropped");
        continue;
      }

      PlayerDataKey<?> key = this.keys.get(id.value());
      if (key == null) {
        // a key this server does not have: kept untouched
        unknown.put(id.value(), entry.getValue());
        continue;
      }
      // A key without a codec is not persisted: its saved entry is skipped and not kept as
      // unknown.
      if (key.codec() == null) {
        continue;
      }

      Result<?> value = key.codec().decode(entry.getValue());
      if (value.isOk()) {
        values.put(id.value(), value.value());
      } else {
        // the unreadable value is kept as it is and saved as it is
        this.logger.warning("Player data " + id.value().asString() + " of " + uuid + " could not be read ("
          + value.error().message() + "); kept as it is, the default is used");
        // The raw value is kept so a later save writes it back unchanged; until then get returns
        // the key default.
        unknown.put(id.value(), entry.getValue());
      }
    }

    return new CorePlayerData(this, uuid, player, values, unknown);
  }

  void check(PlayerDataKey<?> key) {
    // Identity check: another key object with the same id is rejected, which also keeps the casts
    // in CorePlayerData sound.
    if (this.keys.get(key.key()) != key) {
      throw new IllegalArgumentException(key + " is not registered (RegistrationContext#playerData)");
    }
  }

  private void check(PlayerSetting<?> setting) {
    if (this.settings.get(setting.key()) != setting) {
      throw new IllegalArgumentException(setting + " is not registered (RegistrationContext#playerSettings)");
    }
  }

  /** @return true when the server config locks this setting: its owner default is used, and setting it fails. */
  public boolean isLocked(@NotNull PlayerSetting<?> setting) {
    // The config is read on every call, so a reload applies without rebuilding this class.
    return this.config.get().get(EngineConfig.PLAYER_LOCKED_SETTINGS).contains(setting.key().asString());
  }

  /** The default configured by the server owner, else the setting's own default. */
  public <T> @NotNull T ownerDefault(@NotNull PlayerSetting<T> setting) {
    String text = this.config.get().get(EngineConfig.PLAYER_SETTING_DEFAULTS).get(setting.key().asString());
    if (text == null) {
      return setting.defaultValue();
    }

    T value = setting.parse(text);
    if (value == null) {
      // reported once, not on every read of the setting
      if (this.reportedDefaults.add(setting.key().asString() + "=" + text)) {
        this.logger.warning("players.setting-defaults: '" + text + "' is not a valid value of "
          + setting.key().asString() + " (" + setting.expected() + "); using " + setting.format(setting.defaultValue()));
      }
      return setting.defaultValue();
    }
    return value;
  }

  /** The value of a setting for a player: the lock, else the stored value, else the owner default. */
  <T> T settingValue(CorePlayerData data, PlayerSetting<T> setting) {
    check(setting);

    // A lock wins over the stored value, but the stored value is kept and applies again once
    // unlocked.
    if (isLocked(setting)) {
      return ownerDefault(setting);
    }
    Object chosen = data.values().get(setting.key());
    return chosen != null ? (T) chosen : ownerDefault(setting);
  }

  /** Sets the value of a setting, from the parsed text. */
  <T> Result<T> setSetting(CorePlayerData data, PlayerSetting<T> setting, String text) {
    check(setting);

    // A locked setting fails before its text is parsed, so the lock error wins over a parse error.
    if (isLocked(setting)) {
      return Result.err(MachineError.of(SETTING_LOCKED, setting.key().asString() + " is set by the server"));
    }

    T value = setting.parse(text);
    if (value == null) {
      return Result.err(MachineError.of(INVALID_SETTING_VALUE, "'" + text + "' is not " + setting.expected()));
    }

    // The old value is read before the set, and the event fires only when the new value differs by
    // equals.
    T old = settingValue(data, setting);
    data.set(setting.data(), value);

    if (!old.equals(value)) {
      this.events.post(
        PlayerEvents.SETTING_CHANGED,
        EventPhase.POST,
        new PlayerEvents.SettingChanged(data, setting, old, value)
      );
    }
    return Result.ok(value);
  }
}
