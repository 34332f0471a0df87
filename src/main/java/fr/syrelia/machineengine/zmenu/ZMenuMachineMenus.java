package fr.syrelia.machineengine.zmenu;

import fr.maxlego08.menu.api.ButtonManager;
import fr.maxlego08.menu.api.Inventory;
import fr.maxlego08.menu.api.InventoryListener;
import fr.maxlego08.menu.api.InventoryManager;
import fr.maxlego08.menu.api.MenuItemStack;
import fr.maxlego08.menu.api.button.Button;
import fr.maxlego08.menu.api.engine.BaseInventory;
import fr.maxlego08.menu.api.engine.InventoryEngine;
import fr.maxlego08.menu.api.placeholder.LocalPlaceholder;
import fr.maxlego08.menu.api.utils.Placeholders;
import fr.syrelia.machineengine.api.MachineEngine;
import fr.syrelia.machineengine.api.config.EngineConfig;
import fr.syrelia.machineengine.api.machine.MachineDataKey;
import fr.syrelia.machineengine.api.platform.Nms;
import fr.syrelia.machineengine.api.platform.Scheduler;
import fr.syrelia.machineengine.api.platform.Task;
import fr.syrelia.machineengine.api.player.MachinePlayer;
import fr.syrelia.machineengine.api.world.WorldPosition;
import fr.syrelia.machineengine.core.machine.LoadedMachine;
import fr.syrelia.machineengine.core.machine.MachineInstanceImpl;
import fr.syrelia.machineengine.core.player.CorePlayers;
import fr.syrelia.machineengine.paper.MachineLocator;
import fr.syrelia.machineengine.paper.MachineMenuService;
import fr.syrelia.machineengine.paper.MachinePlaceholders;
import fr.syrelia.machineengine.paper.player.PlayerValues;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.logging.Level;

import net.kyori.adventure.key.Key;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * zMenu-backed {@link MachineMenuService}: loads menu YAMLs from the plugin's {@code menus/} folder, resolves %machineengine_…% and
 * %zmenu_machineengine_…% placeholders against the opening player's machine, and manages open-machine state.
 */
public final class ZMenuMachineMenus implements MachineMenuService {

    /** Prefix for engine placeholders inside menus. */
    public static final String PLACEHOLDER_PREFIX = "machineengine_";

    /** Bundled fallback menu, copied to {@code menus/machine.yml} on reload when absent. */
    static final String DEFAULT_MENU_RESOURCE = "menus/machine.yml";

    private final Plugin plugin;
    private final Scheduler scheduler;
    private final InventoryManager inventories;
    private final ButtonManager buttons;
    private final MachineLocator locator;
    private volatile Map<String, Inventory> menus = Map.of();
    private final Map<UUID, WorldPosition> openMachines = new ConcurrentHashMap<>();
    private final InventoryListener listener;
    /** Players whose machine menu is mid-switch (closing old, opening new) — exempt from onInventoryClose cleanup. */
    private final Set<UUID> switching = ConcurrentHashMap.newKeySet();
    /** Per-viewer repeating refresh of LIVE button materials. */
    private final Map<UUID, Task> tickers = new ConcurrentHashMap<>();
    private Map<Key, String> menuByType = Map.of();
    private String defaultMenu = "machine";

    private ZMenuMachineMenus(Plugin plugin, InventoryManager inventories, ButtonManager buttons, MachineLocator locator) {
        this.plugin = plugin;
        this.scheduler = MachineEngine.scheduler(plugin);
        this.inventories = inventories;
        this.buttons = buttons;
        this.locator = locator;
        this.listener = new InventoryListener() {
            @Override
            public void onInventoryClose(Player player, BaseInventory inventory) {
                // The close event fired by open() for the previous menu is ignored while the
                // player is switching.
                if (ZMenuMachineMenus.this.switching.contains(player.getUniqueId())) {
                    return; // switching menus: keep the open machine binding
                }
                ZMenuMachineMenus.this.openMachines.remove(player.getUniqueId());
            }
        };
    }

    /** Hook zMenu up to a running engine; {@code null} if zMenu's services aren't available. */
    public static @Nullable ZMenuMachineMenus enable(@NotNull Plugin plugin, @NotNull MachineLocator locator) {
        var inventories = plugin.getServer().getServicesManager().load(InventoryManager.class);
        var buttons = plugin.getServer().getServicesManager().load(ButtonManager.class);
        // Without zMenu's inventory or button service nothing is registered and the caller gets
        // null.
        if (inventories == null || buttons == null) {
            return null;
        }
        ZMenuMachineMenus menus = new ZMenuMachineMenus(plugin, inventories, buttons, locator);
        buttons.register(new SlotButton.Loader(plugin, menus));
        buttons.register(new CancelProcessButton.Loader(plugin, menus));
        buttons.register(new UpgradeButton.Loader(plugin, menus));
        buttons.register(new DataButton.Loader(plugin, menus));
        buttons.register(new SideButton.Loader(plugin, menus));
        buttons.register(new OpenMenuButton.Loader(plugin, menus));
        buttons.register(new ActionButton.Loader(plugin, menus));
        buttons.register(new PlayerSettingButton.Loader(plugin));
        LocalPlaceholder.getInstance().register(PLACEHOLDER_PREFIX, menus::placeholder);
        inventories.registerInventoryListener(menus.listener);
        // Reload runs after the button loaders are registered, so menus using these button types
        // can be read.
        menus.reload();
        return menus;
    }

    /** Unregister from zMenu (plugin disable). */
    public void disable() {
        inventories.unregisterInventoryListener(listener);
        inventories.deleteInventories(plugin);
        buttons.unregisters(plugin);
        openMachines.clear();
        // Running tickers are cancelled so none keep refreshing after disable.
        tickers.values().forEach(Task::cancel);
        tickers.clear();
    }

    @Override
    public void reload() {
        // zMenu's copies are deleted before the local map is rebuilt and swapped in. Menus that fail
        // to load in this pass are gone from both.
        inventories.deleteInventories(plugin);
        Map<String, Inventory> loaded = new LinkedHashMap<>();
        defaultMenu = MachineEngine.config().get(EngineConfig.DEFAULT_MENU);
        Map<Key, String> byType = new LinkedHashMap<>();
        MachineEngine.config().get(EngineConfig.MENUS_BY_TYPE).forEach((type, menu) -> {
            if (Key.parseable(type)) {
                byType.put(Key.key(type), menu);
            } else {
                plugin.getLogger().warning("config.yml: menus.by-type has an invalid machine type '" + type + "'");
            }
        });
        // An immutable copy is swapped in as a single reference, so lookups never see a half-built
        // map.
        menuByType = Map.copyOf(byType);
        File folder = new File(plugin.getDataFolder(), "menus");
        // saveResource with false never overwrites, and it only runs when the file is absent, so
        // edited copies are kept.
        if (!new File(plugin.getDataFolder(), DEFAULT_MENU_RESOURCE).exists()) {
            plugin.saveResource(DEFAULT_MENU_RESOURCE, false);
        }
        CorePlayers players = PlayerSettingButton.players();
        if (players != null) {
            // The settings menu is written before the folder is listed so it is loaded in this
            // same pass.
            PlayerSettingsMenu.write(folder.toPath(), List.copyOf(players.settings()), plugin.getLogger());
        }
        File[] files = folder.listFiles((dir, name) -> name.toLowerCase(Locale.ROOT).endsWith(".yml"));
        // listFiles returns null when the folder is missing or unreadable, and then no menus are
        // loaded.
        if (files == null) {
            menus = Map.of();
            return; // menus folder could not be listed
        }
        for (File file : files) {
            // This strips the four-character extension, e.g. "example_press.yml" becomes
            // "example_press". The filter is case-insensitive, so ".YML" is stripped the same way.
            String name = file.getName().substring(0, file.getName().length() - 4);
            try {
                var inventory = inventories.loadInventory(plugin, file);
                if (inventory != null) {
                    loaded.put(name, inventory);
                }
            } catch (Exception exception) {
                // One broken menu must not take out the rest.
                plugin.getLogger().log(Level.WARNING, "Could not load machine menu " + file.getName() + ": " + exception.getMessage(), exception);
            }
        }
        menus = Collections.unmodifiableMap(loaded);
        plugin.getLogger().info("Loaded " + loaded.size() + " machine menu(s) " + loaded.keySet());
    }

    @Override
    public boolean open(@NotNull Player player, @NotNull LoadedMachine machine) {
        return open(player, machine, null);
    }

    @Override
    public boolean open(@NotNull Player player, @NotNull LoadedMachine machine, @Nullable String menuName) {
        // An explicit name bypasses the type lookup. An unknown name returns false without binding
        // the player.
        Inventory inventory = menus.get(menuName != null ? menuName : menuName(machine.inspect().type()));
        if (inventory == null) {
            return false;
        }
        // The binding is stored before the inventory opens so the placeholders resolved while the
        // menu builds already see this machine.
        openMachines.put(player.getUniqueId(), machine.position());
        UUID id = player.getUniqueId();
        // The flag is set before openInventory. Otherwise the close of the previous menu would
        // remove the binding just stored above.
        switching.add(id);
        inventories.openInventory(player, inventory); // closes any previous menu — onClose is exempted while switching
        // Both the run and the retire callback clear the flag, so a viewer is never left in
        // switching. The 2-tick delay keeps the flag set until the close event for the previous
        // menu has fired.
        scheduler.runLater(player, () -> switching.remove(id), () -> switching.remove(id), 2L); // after the close event has fired
        startTicker(player, inventory);
        return true;
    }

    /** (Re)start the per-viewer ticker so live materials refresh while the menu is open. */
    private void startTicker(Player player, Inventory inventory) {
        UUID id = player.getUniqueId();
        // Only one ticker per viewer: the previous one is cancelled before its replacement starts.
        Task previous = tickers.remove(id);
        if (previous != null) {
            previous.cancel();
        }
        // The interval is divided by 50, treating it as milliseconds and converting to 50 ms
        // ticks. For example, 1000 gives 20 ticks, and anything under 100 (including 0) gives 1
        // tick.
        long period = Math.max(1, inventory.getUpdateInterval() / 50);
        Task task = scheduler.runTimer(player, () -> {
            if (openMachines.containsKey(id)) {
                rebuild(player, false); // live materials only
            } else {
                // The close listener only drops the binding, so the ticker notices on its next run
                // and removes and cancels itself.
                Task self = tickers.remove(id); // closed since last tick — stop ourselves
                if (self != null) {
                    self.cancel();
                }
            }
        }, () -> tickers.remove(id), period, period);
        // runTimer may return null. In that case no ticker is tracked and the menu gets no
        // periodic refresh.
        if (task != null) {
            tickers.put(id, task);
        }
    }

    /** Whether a button's material is dynamic (contains machine placeholders → tick it). */
    @SuppressWarnings("deprecation")
    static boolean isLive(@NotNull Button button) {
        MenuItemStack item = button.getItemStack();
        String material = item == null ? null : item.getMaterial();
        // A material is live when it contains "%zmenu_machineengine_". Buttons with no item stack
        // or no material are never live.
        return material != null && material.contains("%zmenu_" + ZMenuMachineMenus.PLACEHOLDER_PREFIX);
    }

    @Override
    public boolean openPlayerSettings(@NotNull Player player) {
        Inventory inventory = menus.get("player_settings");
        if (inventory == null) {
            return false;
        }
        // The viewer is not marked as switching, so the close listener drops any open machine
        // binding when this menu replaces a machine menu.
        inventories.openInventory(player, inventory);
        return true;
    }

    @NotNull Scheduler scheduler() {
        return scheduler;
    }

    /** Resolve a machine-type id to a loaded menu name: explicit config entry, else {@code namespace_value} convention, else the default. */
    @NotNull String menuName(@NotNull Key type) {
        String configured = menuByType.get(type);
        if (configured != null) {
            return configured;
        }
        String conventional = type.namespace() + "_" + type.value();
        // For example, type example:press maps to "example_press" if a menu with that name is
        // loaded, else to the configured default.
        return menus.containsKey(conventional) ? conventional : defaultMenu;
    }

    /** The machine a player's open menu is bound to, or {@code null}. */
    @Nullable LoadedMachine machineOf(@NotNull org.bukkit.OfflinePlayer player) {
        WorldPosition position = openMachines.get(player.getUniqueId());
        return position == null ? null : locator.machine(position);
    }

    /**
     * The loaded, valid machine instance for a player's open menu, if its position is owned by the current thread;
     * otherwise {@code null}.
     */
    @Nullable MachineInstanceImpl ownedMachineOf(@NotNull org.bukkit.OfflinePlayer player) {
        LoadedMachine machine = machineOf(player);
        if (machine == null || machine.instance() == null || !machine.instance().isValid()) {
            return null;
        }
        // Null is returned when the position is owned by another thread, even if the machine is
        // loaded and valid.
        return locator.isOwnedByCurrentThread(machine.position()) ? machine.instance() : null;
    }

    /**
     * Rebuild the player's open machine menu, then schedule the same refresh for every other viewer of the machine
     * on that viewer's own scheduler.
     */
    void changed(@NotNull Player player, @NotNull WorldPosition position) {
        refresh(player);
        forViewers(position, viewer -> {
            // The acting player is refreshed directly on the current thread. Every other viewer is
            // refreshed through the scheduler for that viewer.
            if (!viewer.equals(player)) {
                scheduler.run(viewer, () -> refresh(viewer), null);
            }
        });
    }

    // At most one pending refresh per viewer; a failure to read the open inventory is logged only once.
    private final Set<UUID> pendingRefresh = ConcurrentHashMap.newKeySet();
    private volatile boolean topHolderFailed;

    @Override
    public void machineChanged(@NotNull WorldPosition position) {
        if (openMachines.isEmpty()) {
            return;
        }
        forViewers(position, viewer -> {
            // add returns false when a refresh is already pending, so several changes within the
            // 5-tick window collapse into one refresh.
            if (!pendingRefresh.add(viewer.getUniqueId())) {
                return;
            }
            // Refresh on the viewer's own scheduler 5 ticks later; release the pending slot if the task is retired.
            scheduler.runLater(viewer, () -> {
                pendingRefresh.remove(viewer.getUniqueId());
                // The viewer may have closed the menu or switched machines during the delay, so
                // the binding is re-checked before refreshing.
                if (position.equals(openMachines.get(viewer.getUniqueId()))) {
                    refresh(viewer);
                }
            }, () -> pendingRefresh.remove(viewer.getUniqueId()), 5L);
        });
    }

    @Override
    public void machineGone(@NotNull WorldPosition position) {
        forViewers(position, viewer -> scheduler.run(viewer, () -> {
            // Re-check on the viewer's own tick: they may have reopened a menu for a different machine.
            if (position.equals(openMachines.get(viewer.getUniqueId()))) {
                viewer.closeInventory();
            }
        }, null));
    }

    /** Run the action for every online player whose open menu is bound to the given position. */
    private void forViewers(WorldPosition position, Consumer<Player> action) {
        openMachines.forEach((id, at) -> {
            if (!at.equals(position)) {
                return;
            }
            Player viewer = Bukkit.getPlayer(id);
            if (viewer != null) {
                action.accept(viewer);
            }
        });
    }

    /**
     * Rebuild the viewer's open machine menu in place, including slot buttons. The periodic ticker calls
     * {@code rebuild(player, false)} to push only live materials.
     */
    void refresh(@NotNull Player player) {
        if (!openMachines.containsKey(player.getUniqueId())) {
            return;
        }
        rebuild(player, true);
    }

    /** Rebuild selected buttons against zMenu's live open-inventory holder. */
    private void rebuild(@NotNull Player player, boolean slots) {
        Object holder = topHolder(player);
        if (holder instanceof InventoryEngine engine) {
            Placeholders placeholders = new Placeholders();
            for (Button button : engine.getButtons()) {
                // A button is rebuilt if it is live, or if it is a SlotButton and slots were
                // requested. The ticker passes false, so slot contents are only rebuilt by
                // refresh.
                if (!(slots && button instanceof SlotButton) && !isLive(button)) {
                    continue;
                }
                for (int slot : button.getSlots()) {
                    // Pending work on the button's slots is cancelled first so it cannot overwrite
                    // the rebuilt items.
                    engine.cancel(slot);
                }
                // A viewer who fails the permission check gets the button's slots emptied rather
                // than left stale.
                if (!button.checkPermission(player, engine, placeholders)) {
                    for (int slot : button.getSlots()) {
                        engine.removeItem(slot);
                    }
                    continue;
                }
                engine.buildButton(button, placeholders);
            }
        }
    }

    /** The open inventory's holder, or {@code null} (logging the first failure; it fires every tick otherwise). */
    private @Nullable Object topHolder(Player player) {
        try {
            // Only IllegalStateException is caught. After the first one is logged, later failures
            // are silent and simply skip the rebuild.
            return Nms.get().topInventory(player).getHolder();
        } catch (IllegalStateException exception) {
            if (!topHolderFailed) {
                topHolderFailed = true;
                plugin.getLogger().log(Level.WARNING, "Could not read open menus; machine menus will not refresh", exception);
            }
            return null;
        }
    }

    /** zMenu placeholder resolver for {@code %machineengine_<key>%} off the player's data and open machine. */
    private @Nullable String placeholder(OfflinePlayer player, String key) {
        // Player keys that resolve to null fall through to the machine lookups below.
        if (key.startsWith("player_")) {
            CorePlayers players = PlayerSettingButton.players();
            MachinePlayer data = players == null
                    ? null
                    : players.find(player.getUniqueId()).orElse(null);
            String value = data == null
                    ? null
                    : PlayerValues.placeholder(players, data, key.substring("player_".length()));
            if (value != null) {
                return value;
            }
        }
        LoadedMachine machine = machineOf(player);
        if (machine == null) {
            // With no bound machine, every non-player key resolves to an empty string rather than
            // null.
            return "";
        }
        if (key.startsWith("side_") && machine.instance() != null) {
            String side = SideButton.placeholder(machine.instance(), key);
            if (side != null) {
                return side;
            }
        }
        // data_<id>_cell → a percent bar cell for the data value.
        if (key.startsWith("data_") && key.endsWith("_cell") && machine.instance() != null) {
            fr.syrelia.machineengine.api.machine.MachineDataKey<?> dataKey =
                    DataButton.key(machine.instance(), key.substring("data_".length(), key.length() - "_cell".length()));
            if (dataKey != null) {
                String cell =
                        MachinePlaceholders.percentCell(String.valueOf(machine.instance().context().get(dataKey)));
                if (cell != null) {
                    return cell;
                }
            }
        }
        // data_<id> → the value of a registered machine data key.
        if (key.startsWith("data_") && machine.instance() != null) {
            fr.syrelia.machineengine.api.machine.MachineDataKey<?> dataKey =
                    DataButton.key(machine.instance(), key.substring("data_".length()));
            if (dataKey != null) {
                return String.valueOf(machine.instance().context().get(dataKey));
            }
        }
        // %machineengine_list_<id>_<n>% — n-th value of a declared list.
        if (key.startsWith("list_") && machine.instance() != null) {
            var instance = machine.instance();
            String row = MachinePlaceholders.list(
                    instance.type().lists().keySet(), instance::list, key);
            if (row != null) {
                return row;
            }
        }
        return MachinePlaceholders.resolve(machine.inspect(), key);
    }

    /** Loaded menu names. */
    public @NotNull Set<String> menuNames() {
        return Collections.unmodifiableSet(menus.keySet());
    }
}
