/*
 * Runs the engine on top of CraftEngine across the three plugin phases. onLoad creates and loads
 * messages and config, installs schedulers, built-in resources and the NMS bridge chosen by
 * NmsLoader, preloads classes, registers CraftEngine behaviors and writes the CraftEngine pack
 * files. onEnable stops unless CraftEngine is enabled, then builds the engine from the closed
 * addon registrations and wires items, upgrades, players, the machine host, optional world fluids,
 * zMenu menus and commands, in an order where each step finds what it needs already set. onDisable
 * stops and clears these fields again, and the event handlers guard placeholder breaking, cap
 * machines per chunk and react to zMenu enabling or CraftEngine reloading.
 */
package fr.syrelia.machineengine.plugin;

import fr.syrelia.machineengine.api.MachineEngine;
import fr.syrelia.machineengine.api.MachineEngineAccess;
import fr.syrelia.machineengine.api.MachineEngineApi;
import fr.syrelia.machineengine.api.addon.AddonRegistration;
import fr.syrelia.machineengine.api.config.ConfigFile;
import fr.syrelia.machineengine.api.config.ConfigLoadResult;
import fr.syrelia.machineengine.api.config.EngineConfig;
import fr.syrelia.machineengine.api.diagnostic.Diagnostic;
import fr.syrelia.machineengine.api.item.ItemResources;
import fr.syrelia.machineengine.api.paper.ClassPreloader;
import fr.syrelia.machineengine.api.paper.PaperItemResources;
import fr.syrelia.machineengine.api.platform.Nms;
import fr.syrelia.machineengine.api.resource.BuiltInResources;
import fr.syrelia.machineengine.api.resource.fluid.WorldFluidConfig;
import fr.syrelia.machineengine.api.upgrade.UpgradeItems;
import fr.syrelia.machineengine.api.world.WorldPosition;
import fr.syrelia.machineengine.core.lifecycle.CoreMachineEngine;
import fr.syrelia.machineengine.core.lifecycle.MachineEngineBuilder;
import fr.syrelia.machineengine.core.machine.LoadedMachine;
import fr.syrelia.machineengine.core.machine.PlaceholderMachine;
import fr.syrelia.machineengine.craftengine.CraftEngineIntegration;
import fr.syrelia.machineengine.craftengine.CraftEngineItemBridge;
import fr.syrelia.machineengine.craftengine.CraftEngineMachineHost;
import fr.syrelia.machineengine.craftengine.item.CraftEngineUpgradeItems;
import fr.syrelia.machineengine.libs.messageflow.formatter.Placeholder;
import fr.syrelia.machineengine.libs.paperdispatch.command.CommandResultType;
import fr.syrelia.machineengine.libs.paperdispatch.manager.CommandManager;
import fr.syrelia.machineengine.paper.FoliaLibScheduler;
import fr.syrelia.machineengine.paper.MachineEngineCommands;
import fr.syrelia.machineengine.paper.MachineMenuService;
import fr.syrelia.machineengine.paper.Messages;
import fr.syrelia.machineengine.paper.YamlDefinitions;
import fr.syrelia.machineengine.paper.event.BukkitEventBridge;
import fr.syrelia.machineengine.paper.fluid.FluidAdminCommand;
import fr.syrelia.machineengine.paper.fluid.FluidSettingsFile;
import fr.syrelia.machineengine.paper.fluid.WorldFluidRuntime;
import fr.syrelia.machineengine.paper.message.EngineMessage;
import fr.syrelia.machineengine.paper.message.EngineMessages;
import fr.syrelia.machineengine.paper.player.FilePlayerStorage;
import fr.syrelia.machineengine.paper.player.PaperPlayers;
import fr.syrelia.machineengine.paper.player.PdcPlayerStorage;
import fr.syrelia.machineengine.paper.player.PlayerSettingsCommand;
import fr.syrelia.machineengine.zmenu.ZMenuMachineMenus;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.momirealms.craftengine.bukkit.api.event.CraftEngineReloadEvent;
import net.momirealms.craftengine.bukkit.api.event.CustomBlockAttemptPlaceEvent;
import net.momirealms.craftengine.bukkit.api.event.CustomBlockBreakEvent;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.Nullable;

/**
 * The plugin shell that starts the engine on top of CraftEngine.
 */
public final class MachineEnginePlugin extends JavaPlugin implements Listener {

    /** Lets a player break the placeholder of a missing content type. */
    public static final String BREAK_PLACEHOLDERS = "machineengine.admin.breakplaceholders";

    /**
     * Null before onEnable builds the engine and again after onDisable; the suppliers handed to
     * the item bridge and the commands read this field at call time, so they see that null too.
     */
    @Nullable
    private CoreMachineEngine engine;

    /**
     * Null until onEnable starts it and after onDisable; every handler that reaches the host
     * checks it first.
     */
    @Nullable
    private CraftEngineMachineHost host;

    @Nullable
    private MachineEngineCommands commands;

    /**
     * Collects commands through trackCommand; they are registered together by flushRegistrations
     * and removed by unregisterAll on disable.
     */
    private final CommandManager<MachineEnginePlugin> commandManager = new CommandManager<>(this);

    /** Set once zMenu is found enabled. */
    @Nullable
    private ZMenuMachineMenus menus;

    /** Set once the engine is up. */
    @Nullable
    private PaperPlayers players;

    /**
     * Loaded in onLoad, before onEnable, reloadSettings and the event handlers read it.
     */
    private ConfigFile config;

    /** Set while world fluids run. */
    @Nullable
    private WorldFluidRuntime fluids;

    /** Set while {@code world-fluids.enabled}, even on a server where the runtime could not start. */
    @Nullable
    private FluidSettingsFile fluidSettings;

    @Nullable
    private FluidAdminCommand fluidCommand;

    @Override
    public void onLoad() {
        getLogger().info("Loading MachineEngine " + getPluginMeta().getVersion()
                + " (API " + MachineEngineApi.version() + ')');
        // Messages are created before the config exists and loaded only once the config has been
        // read, since loading takes the config.
        EngineMessages.create(this);
        config = ConfigFile.load(this, "config.yml", EngineConfig.SPEC);
        EngineMessages.load(this, config);
        MachineEngineAccess.installConfig(config);
        MachineEngineAccess.installSchedulers(FoliaLibScheduler.perPlugin());
        BuiltInResources.install(config);
        // The NMS bridge is chosen from the running Minecraft version, with a reflective fallback
        // when no version module matches or loads.
        Nms.install(NmsLoader.load(getLogger()));
        ClassPreloader.preload(MachineEnginePlugin.class,
                "fr/syrelia/machineengine/", "fr/syrelia/machineengine/nms/v");
        CraftEngineIntegration.registerBehaviors();
        installCraftEnginePack();
    }

    /**
     * Lays down the CraftEngine pack that backs the built-in resources.
     * {@code pack.yml} and {@code lang.yml} are installed when missing;
     * {@code templates.yml} is always overwritten with the jar's copy. A
     * failure is logged, never fatal.
     */
    private void installCraftEnginePack() {
        // The data folder's parent is the plugins folder, so the files land in CraftEngine's
        // resources folder under machineengine.
        Path target = getDataFolder().toPath().getParent()
                .resolve("CraftEngine/resources/machineengine");
        for (String file : List.of("pack.yml", "configuration/lang.yml", "configuration/templates.yml")) {
            Path destination = target.resolve(file);
            // Existing pack.yml and lang.yml are left alone so local edits survive; templates.yml
            // is rewritten on each load.
            if (Files.exists(destination) && !file.endsWith("templates.yml")) {
                continue;
            }
            try (InputStream in = getResource("craftengine-pack/" + file)) {
                // A resource missing from the jar becomes an IOException so it is logged like a
                // failed copy and the loop moves to the next file.
                if (in == null) throw new IOException("missing resource " + file);
                Files.createDirectories(destination.getParent());
                // REPLACE_EXISTING lets templates.yml be overwritten when it already exists.
                Files.copy(in, destination, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                getLogger().warning("Could not install the CraftEngine pack file "
                        + file + ": " + e.getMessage());
            }
        }
    }

    @Override
    public void onEnable() {
        Plugin craftEngine = getServer().getPluginManager().getPlugin("CraftEngine");
        // Without an enabled CraftEngine the plugin disables itself and returns with every field
        // still null, which is why onDisable checks each one.
        if (craftEngine == null || !craftEngine.isEnabled()) {
            getLogger().severe("CraftEngine is required but is not enabled. Disabling MachineEngine.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        getLogger().info("Using CraftEngine " + craftEngine.getPluginMeta().getVersion());
        getLogger().info("Scheduling with FoliaLib on "
                + (MachineEngine.scheduler(this).isFolia() ? "Folia" : "Paper"));

        // Closes addon registration and hands every registered addon to the builder.
        List<AddonRegistration> registrations = MachineEngineAccess.closeRegistration();
        MachineEngineBuilder builder = new MachineEngineBuilder().logger(getLogger());
        // Each closed registration is handed to the builder, in list order, before the engine
        // starts.
        registrations.forEach(builder::addon);

        YamlDefinitions definitions = new YamlDefinitions(this);
        CraftEngineItemBridge items = new CraftEngineItemBridge(this);
        builder.definitions(definitions::load, items);
        builder.itemTags(items);
        // Two player storage types are registered with the builder.
        builder.playerStorage(PdcPlayerStorage.TYPE);
        builder.playerStorage(FilePlayerStorage.TYPE);
        CoreMachineEngine started = builder.start();
        this.engine = started;
        // The item bridge gets a supplier rather than the engine, so it reads the engine field
        // each time and sees null after disable.
        items.attach(() -> engine);
        ItemResources.setAccess(PaperItemResources.ACCESS);
        getServer().getPluginManager().registerEvents(items, this);
        CraftEngineUpgradeItems upgradeItems = new CraftEngineUpgradeItems(getLogger());
        UpgradeItems.setAccess(upgradeItems);
        getServer().getPluginManager().registerEvents(upgradeItems, this);
        // The engine is published to MachineEngineAccess only after the item and upgrade access
        // points are set.
        MachineEngineAccess.install(started);
        if (config.get(EngineConfig.BUKKIT_EVENT_BRIDGE)) BukkitEventBridge.install(started.events());
        // Kept in a field so onDisable can shut the player layer down.
        this.players = PaperPlayers.install(this, started.players(), config);
        this.host = CraftEngineMachineHost.start(this, started);
        // World fluids start only when enabled in the config; otherwise fluids and fluidSettings
        // stay null and the fluid reload reports them off.
        if (config.get(WorldFluidConfig.ENABLED)) startFluids(started);
        // The machine lookup delegates to the host started just above.
        started.setMachineLookup(host::machineAt);
        getLogger().info("Started with " + started.enabledAddons().size()
                + " addon(s) " + started.enabledAddons()
                + (started.disabledAddons().isEmpty()
                ? "" : "; disabled: " + started.disabledAddons()));
        // Run once the engine exists; onCraftEngineReload repeats it.
        checkContentBindings();
        // Needs the host, which is set above; zMenu enabling later is handled by onPluginEnable.
        enableMenus();
        // This listener is registered only after the first menu attempt, so onPluginEnable covers
        // a zMenu that enables afterwards.
        getServer().getPluginManager().registerEvents(this, this);
        getServer().getPluginManager().registerEvents(host.leftClicks(), this);
        // The fluid command reads the fluids field through a supplier, so it follows the runtime
        // being started or cleared.
        this.fluidCommand = new FluidAdminCommand(this, () -> fluids);
        this.commands = new MachineEngineCommands(this, () -> engine, () -> host, this::reloadSettings,
                fluidCommand, this::reloadFluids);
        commandManager.trackCommand(commands);
        commandManager.trackCommand(new PlayerSettingsCommand(this, () -> engine));
        // Registers both tracked commands in one pass.
        commandManager.flushRegistrations();
    }

    /**
     * Re-reads {@code config.yml} and hands the result back to the reload
     * command to report. zMenu's inventories are only re-read when the settings
     * were, so a reload that reports a broken configuration changes no menu.
     */
    private ConfigLoadResult reloadSettings() {
        ConfigLoadResult result = config.reload();
        // Menus reload only when the config reload reports no error, so a broken configuration
        // leaves the current menus in place.
        if (menus != null && result.error() == null) menus.reload();
        return result;
    }

    /**
     * Starts world fluids: the fluids.yml overrides first, so the fluid keys are built from them,
     * then the runtime, whose world access the overrides then wrap. Problems are logged.
     */
    private void startFluids(CoreMachineEngine started) {
        List<Diagnostic> problems = new ArrayList<>();
        // Diagnostics from both installs go into one list and are logged together once the runtime
        // has been attempted.
        fluidSettings = FluidSettingsFile.install(getDataFolder().toPath(), started, problems);
        fluids = WorldFluidRuntime.install(this, started, config, problems);
        // The settings wrap the runtime's world access only when the runtime started;
        // fluidSettings stays set either way.
        if (fluids != null) fluidSettings.attach(fluids);
        problems.forEach(problem -> getLogger().warning(problem.format()));
    }

    /**
     * {@code /machineengine reload fluids}: re-reads fluids.yml, recomputes the fluid areas and
     * rebuilds the fluid pack in the background.
     */
    private CommandResultType reloadFluids(CommandSender sender) {
        // fluidSettings is null when world fluids are disabled in the config, so the reload
        // reports fluids off and fails.
        if (fluidSettings == null) {
            EngineMessages.send(sender, EngineMessage.ADMIN_FLUIDS_OFF);
            return CommandResultType.FAILURE;
        }
        // Each diagnostic from re-reading fluids.yml is shown to the sender in yellow before the
        // summary.
        for (Diagnostic problem : fluidSettings.reload().diagnostics()) {
            sender.sendMessage(Component.text(problem.format(), NamedTextColor.YELLOW));
        }
        EngineMessages.send(sender, EngineMessage.ADMIN_FLUIDS_RELOADED,
                Placeholder.of("count", String.valueOf(fluidSettings.current().overridden().size())));
        // When the runtime never started, only the file is re-read; no areas are recomputed and no
        // pack is rebuilt.
        if (fluids != null) {
            fluids.settingsChanged();
            fluids.pack().rebuild(message -> EngineMessages.send(sender, EngineMessage.ADMIN_FLUIDS_PACK,
                    Placeholder.of("message", message)));
        }
        return CommandResultType.SUCCESS;
    }

    /**
     * Enables the zMenu machine menus when zMenu is present and enabled.
     * If it enables later, {@link #onPluginEnable} enables menus then.
     */
    private void enableMenus() {
        Plugin zMenu = getServer().getPluginManager().getPlugin("zMenu");
        // Returns with the same log line whether zMenu is missing or the host was never started.
        if (zMenu == null || host == null) {
            getLogger().info("zMenu is not installed: machines have no menus");
            return;
        }
        // Installed but not yet enabled: onPluginEnable retries once zMenu enables.
        if (!zMenu.isEnabled()) return;
        try {
            this.menus = ZMenuMachineMenus.enable(this, host);
            host.setMenus(this.menus);
            MachineMenuService.setCurrent(this.menus);
        } catch (LinkageError | RuntimeException e) {
            getLogger().log(Level.WARNING, "Could not enable zMenu machine menus", e);
        }
    }

    @Override
    public void onDisable() {
        // Running debug views and fluid command tasks are stopped before the commands are
        // unregistered.
        if (commands != null) commands.debugView().stopAll();
        if (fluidCommand != null) fluidCommand.stopAll();
        commandManager.unregisterAll(this);
        if (menus != null) menus.disable();
        menus = null;
        // Clears the global menu service so the settings command falls back to the chat listing
        // instead of a disabled menu.
        MachineMenuService.setCurrent(null);
        if (fluids != null) fluids.uninstall();
        if (fluidSettings != null) FluidSettingsFile.uninstall();
        fluids = null;
        fluidSettings = null;
        if (host != null) host.shutdown();
        host = null;
        if (players != null) players.shutdown();
        players = null;
        // With the engine cleared, the suppliers given to commands and items return null from here
        // on.
        engine = null;
        MachineEngineAccess.reset();
        EngineMessages.close();
    }

    /** Picks up zMenu when it enables after this plugin. */
    @EventHandler
    public void onPluginEnable(PluginEnableEvent event) {
        // The menus check keeps a zMenu enable event from enabling menus a second time.
        if (event.getPlugin().getName().equals("zMenu") && menus == null) enableMenus();
    }

    /** Re-checks the content bindings whenever CraftEngine reloads. */
    @EventHandler
    public void onCraftEngineReload(CraftEngineReloadEvent event) {
        checkContentBindings();
    }

    /**
     * Logs every problem the CraftEngine integration finds in the content
     * bindings. Run at startup and on every CraftEngine reload.
     */
    private void checkContentBindings() {
        // Nothing to check before the engine starts or after disable.
        if (engine == null) return;
        for (String problem : CraftEngineIntegration.unboundContent(engine.registries())) {
            getLogger().warning(problem);
        }
    }

    /**
     * Keeps a missing content type's placeholder unbreakable unless the config
     * allows it or the player has {@link #BREAK_PLACEHOLDERS}.
     */
    @EventHandler(ignoreCancelled = true)
    public void onCustomBlockBreak(CustomBlockBreakEvent event) {
        if (host == null) return;
        Location location = event.location();
        LoadedMachine machine = host.machine(WorldPosition.of(
                location.getWorld().getKey(),
                location.getBlockX(), location.getBlockY(), location.getBlockZ()));
        // The break is cancelled only when all three hold: the block is a placeholder, the config
        // forbids breaking placeholders and the player lacks the permission.
        if (machine instanceof PlaceholderMachine placeholder
                && !config.get(EngineConfig.ALLOW_BREAKING_PLACEHOLDERS)
                && !event.getPlayer().hasPermission(BREAK_PLACEHOLDERS)) {
            event.setCancelled(true);
            event.getPlayer().sendMessage(Messages.placeholderBreakDenied(
                    placeholder.missingType().asString()));
        }
    }

    /**
     * Caps the machines a player may place in one chunk.
     */
    @EventHandler(ignoreCancelled = true)
    public void onCustomBlockPlace(CustomBlockAttemptPlaceEvent event) {
        int limit = config.get(EngineConfig.MAX_MACHINES_PER_CHUNK);
        // A limit of zero or less turns the cap off, and holders of machineengine.admin bypass it.
        if (host == null || limit <= 0 || event.getPlayer().hasPermission("machineengine.admin")) return;
        if (!CraftEngineIntegration.isMachineBlock(event.blockState())) return;
        Location location = event.location();
        // Shifting right by 4 turns a block coordinate into its chunk coordinate and floors
        // negatives: block x 35 gives chunk 2 and x -1 gives chunk -1.
        int count = host.machinesInChunk(location.getWorld().getKey(),
                location.getBlockX() >> 4, location.getBlockZ() >> 4);
        // The count is taken before placing, so with a limit of 4 a chunk already holding 4
        // machines refuses the fifth.
        if (count >= limit) {
            event.setCancelled(true);
            event.getPlayer().sendMessage(Messages.chunkLimit(count, limit));
        }
    }
}
