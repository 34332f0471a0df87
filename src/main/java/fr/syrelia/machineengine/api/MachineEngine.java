package fr.syrelia.machineengine.api;

import fr.syrelia.machineengine.api.addon.AddonId;
import fr.syrelia.machineengine.api.addon.AddonRegistration;
import fr.syrelia.machineengine.api.config.ConfigValues;
import fr.syrelia.machineengine.api.diagnostic.ValidationReport;
import fr.syrelia.machineengine.api.event.EventBus;
import fr.syrelia.machineengine.api.lifecycle.LifecyclePhase;
import fr.syrelia.machineengine.api.machine.MachineInstance;
import fr.syrelia.machineengine.api.platform.Scheduler;
import fr.syrelia.machineengine.api.player.MachinePlayers;
import fr.syrelia.machineengine.api.registry.RegistryAccess;
import fr.syrelia.machineengine.api.registry.RegistryType;
import fr.syrelia.machineengine.api.resource.convert.ResourceConverterLookup;
import fr.syrelia.machineengine.api.resource.tag.ResourceTags;
import fr.syrelia.machineengine.api.transfer.TransactionManager;
import fr.syrelia.machineengine.api.world.WorldPosition;

import java.util.Optional;
import java.util.Set;

import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;

/**
 * The running platform engine, handed out through {@link #get()}.
 */
@ApiStatus.NonExtendable
public interface MachineEngine {

    /**
     * Registers an addon for the current load. Call it from the plugin's {@code onLoad()}; once registration has
     * closed, submitting is an error.
     *
     * @param registration the addon's registration, built through {@link AddonRegistration#builder(String, String)}
     * @throws IllegalStateException if registration has already closed
     */
    static void register(@NotNull AddonRegistration registration) {
        // Only queues the registration. It throws once closeRegistration has run, until reset
        // reopens the window, and it throws NullPointerException on null.
        MachineEngineAccess.submit(registration);
    }

    /**
     * Returns the running engine for the current load.
     *
     * @return the engine
     * @throws IllegalStateException if no engine is installed
     */
    @NotNull
    static MachineEngine get() {
        // Throws both before install and after install(null) or reset. The instance can also be
        // replaced after a reset, so a reference held across one keeps the old engine.
        return MachineEngineAccess.engine();
    }

    /**
     * Returns the loaded configuration values, or the defaults when none have been installed.
     *
     * @return the configured values, or the defaults
     */
    @NotNull
    static ConfigValues config() {
        // Never throws. Before installConfig, or after it was given null, this returns
        // EngineConfig.SPEC.defaults(), so values read early can differ from those read once
        // loading finishes.
        return MachineEngineAccess.config();
    }

    /**
     * Returns the scheduler for the given plugin on the current load.
     *
     * @param plugin the plugin the work is scheduled against
     * @return a scheduler for that plugin
     * @throws IllegalStateException if no scheduler factory has been installed yet
     */
    @NotNull
    static Scheduler scheduler(@NotNull Plugin plugin) {
        // Depends only on installSchedulers, not on install, so this can succeed while get() still
        // throws. Every call runs the installed factory again.
        return MachineEngineAccess.scheduler(plugin);
    }

    /**
     * Returns the lifecycle phase the engine is currently in.
     *
     * @return the current phase
     */
    @NotNull
    LifecyclePhase phase();

    /**
     * Returns access to every registry the engine exposes.
     *
     * @return the registry access view
     */
    @NotNull
    RegistryAccess registries();

    /**
     * Returns the event bus.
     *
     * @return the event bus
     */
    @NotNull
    EventBus events();

    /**
     * Returns the transaction manager.
     *
     * @return the transaction manager
     */
    @NotNull
    TransactionManager transactions();

    /**
     * Returns the resource converter lookup.
     *
     * @return the converter lookup
     */
    @NotNull
    ResourceConverterLookup converters();

    /**
     * Returns the resource tag index.
     *
     * @return the resource tag index
     */
    @NotNull
    ResourceTags tags();

    /**
     * Returns the identifiers of the enabled addons.
     *
     * @return the enabled addons
     */
    @NotNull
    Set<AddonId> enabledAddons();

    /**
     * Returns the identifiers of the disabled addons.
     *
     * @return the disabled addons
     */
    @NotNull
    Set<AddonId> disabledAddons();

    /**
     * Returns the validation report produced at startup.
     *
     * @return the startup validation report
     */
    @NotNull
    ValidationReport startupReport();

    /**
     * Reloads a single registry.
     *
     * @param type the registry to reload
     * @return the validation report for the reloaded content
     */
    @NotNull
    ValidationReport reload(@NotNull RegistryType<?> type);

    /**
     * Returns the machine at the given position, if any.
     *
     * @param position the block to inspect
     * @return the machine, or empty when there is none
     */
    @NotNull
    Optional<MachineInstance> machineAt(@NotNull WorldPosition position);

    /**
     * Returns the player-data surface.
     *
     * @return the player-data surface
     */
    @NotNull
    MachinePlayers players();
}
