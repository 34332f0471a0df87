package fr.syrelia.machineengine.paper.player;

import fr.syrelia.machineengine.api.MachineEngine;
import fr.syrelia.machineengine.api.config.ConfigValues;
import fr.syrelia.machineengine.api.config.EngineConfig;
import fr.syrelia.machineengine.api.data.Codecs;
import fr.syrelia.machineengine.api.data.DataMap;
import fr.syrelia.machineengine.api.platform.Task;
import fr.syrelia.machineengine.api.player.MachinePlayer;
import fr.syrelia.machineengine.api.player.PlayerDataKey;
import fr.syrelia.machineengine.api.player.PlayerDataStorage;
import fr.syrelia.machineengine.api.registry.Registries;
import fr.syrelia.machineengine.core.player.CorePlayerData;
import fr.syrelia.machineengine.core.player.CorePlayers;
import fr.syrelia.machineengine.paper.Messages;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Ties the player data to the server: uses the storage named by {@code players.storage}, loads a
 * player's data as they log in, saves it every {@code players.save-interval}, as they leave and
 * when the plugin stops, and resets the reset-on-death keys when they die.
 */
public final class PaperPlayers implements Listener {

    private final Plugin plugin;
    private final CorePlayers players;
    private final PlayerDataStorage storage;
    private final ConfigValues config;

    /** Data loaded before login, waiting for its player to join. */
    private final Map<UUID, DataMap> preloaded = new ConcurrentHashMap<>();

    private @Nullable Task saver;

    private PaperPlayers(Plugin plugin, CorePlayers players, PlayerDataStorage storage, ConfigValues config) {
        this.plugin = plugin;
        this.players = players;
        this.storage = storage;
        this.config = config;
    }

    /**
     * Makes the storage named by {@code players.storage} (an unknown name uses
     * {@code machineengine:pdc}), hands it to {@code players}, and starts listening and saving.
     * Needs the running engine, for the registered storages.
     */
    public static @NotNull PaperPlayers install(@NotNull Plugin plugin, @NotNull CorePlayers players,
                                                @NotNull ConfigValues config) {
        String name = config.get(EngineConfig.PLAYER_STORAGE);
        PlayerDataStorage.Type type = Codecs.parseKey(name).toOptional()
                .flatMap(key -> MachineEngine.get().registries().registry(Registries.PLAYER_STORAGE).get(key))
                .orElse(null);
        if (type == null) {
            plugin.getLogger().warning("players.storage: there is no storage " + name + "; using "
                    + PdcPlayerStorage.TYPE.key().asString());
            type = PdcPlayerStorage.TYPE;
        }
        PlayerDataStorage storage = type.factory().create(plugin, config);
        players.setStorage(storage);
        PaperPlayers paper = new PaperPlayers(plugin, players, storage, config);
        plugin.getServer().getPluginManager().registerEvents(paper, plugin);
        // Players already online when the plugin enables are loaded like joining ones.
        plugin.getServer().getOnlinePlayers().forEach(paper::load);
        paper.scheduleSave();
        return paper;
    }

    /**
     * Stops the saves, saves the data of every online player and closes the storage.
     */
    public void shutdown() {
        if (saver != null) saver.cancel();
        HandlerList.unregisterAll(this);
        for (MachinePlayer online : players.online()) {
            save((CorePlayerData) online, online.player());
        }
        storage.close();
    }

    /**
     * Loads the data before the player exists, for storages that do not need the online player.
     * A storage that does not answer within {@code players.load-timeout} refuses the login, so no
     * player plays without their data.
     */
    @EventHandler
    public void onPreLogin(AsyncPlayerPreLoginEvent event) {
        if (storage.needsOnlinePlayer()) return;
        int timeout = config.get(EngineConfig.PLAYER_LOAD_TIMEOUT);
        try {
            preloaded.put(event.getUniqueId(),
                    storage.load(event.getUniqueId(), null).get(timeout, TimeUnit.SECONDS));
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            plugin.getLogger().warning("Could not load the data of " + event.getName() + " within "
                    + timeout + " s: " + e);
            event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER, Messages.playerDataNotLoaded());
        }
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        load(event.getPlayer());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID id = event.getPlayer().getUniqueId();
        preloaded.remove(id);
        CorePlayerData data = players.quit(id);
        if (data != null) save(data, event.getPlayer());
    }

    @EventHandler
    public void onDeath(PlayerDeathEvent event) {
        players.find(event.getEntity().getUniqueId()).ifPresent(players::died);
    }

    /** Makes the player's data online: what was loaded before login, else loaded now. */
    private void load(Player player) {
        DataMap saved = preloaded.remove(player.getUniqueId());
        CompletableFuture<DataMap> loading = saved != null
                ? CompletableFuture.completedFuture(saved)
                : storage.load(player.getUniqueId(), player);
        loading.whenComplete((loaded, error) -> {
            Runnable joined = () -> {
                if (error != null) {
                    plugin.getLogger().warning("Could not load the data of " + player.getName() + ": " + error);
                    player.kick(Messages.playerDataNotLoaded());
                    return;
                }
                CorePlayerData data = players.join(player.getUniqueId(), player, loaded);
                migrate(data, player, loaded);
            };
            // Handled on the player's own thread, as the storage may complete on another one.
            if (MachineEngine.scheduler(plugin).isOwnedByCurrentThread(player)) {
                joined.run();
            } else {
                MachineEngine.scheduler(plugin).run(player, joined, null);
            }
        });
    }

    /**
     * Takes over the legacy persistent-data value of each key that declares one and that the
     * saved data does not hold yet. The legacy value is left in place; once the data is saved,
     * the key is held and the legacy value is no longer read.
     */
    private void migrate(CorePlayerData data, Player player, DataMap saved) {
        DataMap values = saved.getMap("values").orElse(DataMap.EMPTY);
        for (PlayerDataKey<?> key : players.keys()) {
            if (key.pdcMigration() != null && !values.has(key.key().asString())) {
                migrate(data, key, player.getPersistentDataContainer());
            }
        }
    }

    private static <T> void migrate(CorePlayerData data, PlayerDataKey<T> key, PersistentDataContainer container) {
        PlayerDataKey.PdcMigration<T> migration = key.pdcMigration();
        NamespacedKey legacy = NamespacedKey.fromString(migration.key());
        T value = legacy == null ? null : container.get(legacy, migration.type());
        // Setting a persistent key marks the data changed, so the next save writes it.
        if (value != null) data.set(key, value);
    }

    /** Saves the data if it changed since it was last saved. */
    private void save(CorePlayerData data, @Nullable Player player) {
        if (!data.isDirty()) return;
        // Marked before encoding, so a change made while the save runs marks the data again.
        data.markSaved();
        storage.save(data.uuid(), player, players.encode(data)).whenComplete((done, error) -> {
            if (error != null) {
                data.markDirty();
                plugin.getLogger().warning("Could not save the data of " + data + ": " + error);
            }
        });
    }

    /** Saves after {@code players.save-interval}, read again for each save so a reload applies. */
    private void scheduleSave() {
        saver = MachineEngine.scheduler(plugin).runLater(() -> {
            for (MachinePlayer online : players.online()) {
                Player player = online.player();
                // Saved on the player's own thread, where a storage may touch the player.
                if (player != null) {
                    MachineEngine.scheduler(plugin).run(player, () -> save((CorePlayerData) online, player), null);
                }
            }
            scheduleSave();
        }, config.get(EngineConfig.PLAYER_SAVE_INTERVAL) * 20L);
    }
}
