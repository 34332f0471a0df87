package fr.syrelia.machineengine.api;

import fr.syrelia.machineengine.api.addon.AddonRegistration;
import fr.syrelia.machineengine.api.config.ConfigValues;
import fr.syrelia.machineengine.api.config.EngineConfig;
import fr.syrelia.machineengine.api.platform.Scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The shared slot through which the plugin publishes the engine, its configuration and its schedulers. Addon
 * authors reach the engine through {@link MachineEngine}.
 */
@ApiStatus.Internal
public final class MachineEngineAccess {

    /**
     * Read and written only inside synchronized methods. It is emptied on close and on reset, so
     * no registration is handed over twice.
     */
    private static final List<AddonRegistration> PENDING = new ArrayList<>();

    /**
     * Plain field, because every access is synchronized on the class and the lock publishes it.
     */
    private static @Nullable MachineEngine engine;

    // Read without taking the lock, so these two are published through volatile.
    private static volatile @Nullable ConfigValues config;

    private static volatile @Nullable Function<Plugin, Scheduler> schedulers;

    /**
     * True from closeRegistration until reset; install(null) leaves it set.
     */
    private static boolean closed;

    private MachineEngineAccess() {
    }

    /**
     * Takes a registration, or fails if the registration window has already closed.
     *
     * @param registration the addon's declaration
     */
    static synchronized void submit(@NotNull AddonRegistration registration) {
        // Fails before the closed check, so null is rejected even while registration is open.
        Objects.requireNonNull(registration);
        if (closed) {
            throw new IllegalStateException("MachineEngine registration is closed; register " + registration.addon()
                    + " from its plugin's onLoad()");
        }
        // Kept in call order, with no check for duplicate addons.
        PENDING.add(registration);
    }

    /**
     * Returns the running engine for the current load.
     *
     * @return the engine
     * @throws IllegalStateException if no engine is installed
     */
    @NotNull
    static synchronized MachineEngine engine() {
        if (engine == null) {
            throw new IllegalStateException("MachineEngine has not started yet");
        }
        return engine;
    }

    /**
     * Returns the loaded configuration, or the defaults when nothing has been installed.
     *
     * @return the configured values
     */
    @NotNull
    static ConfigValues config() {
        // One volatile read into a local, so the null check and the return see the same value even
        // if installConfig runs concurrently.
        ConfigValues loaded = config;
        return loaded != null ? loaded : EngineConfig.SPEC.defaults();
    }

    /**
     * Returns the scheduler for a plugin on the current load.
     *
     * @param plugin the plugin the work is scheduled against
     * @return the scheduler
     * @throws IllegalStateException if no scheduler factory has been installed yet
     */
    @NotNull
    static Scheduler scheduler(@NotNull Plugin plugin) {
        Objects.requireNonNull(plugin);
        // Single read, so a concurrent installSchedulers(null) cannot make the value null between
        // the check and apply.
        Function<Plugin, Scheduler> installed = schedulers;
        if (installed == null) {
            throw new IllegalStateException("MachineEngine has not loaded yet: no scheduler");
        }
        // Runs the factory outside any lock.
        return installed.apply(plugin);
    }

    /**
     * Installs the scheduler factory for the current load.
     *
     * @param perPlugin the scheduler factory to install, or null to clear it
     */
    @ApiStatus.Internal
    public static void installSchedulers(@Nullable Function<Plugin, Scheduler> perPlugin) {
        schedulers = perPlugin;
    }

    /**
     * Installs the configuration the plugin loaded.
     *
     * @param loaded the loaded configuration, or null to fall back to the defaults
     */
    @ApiStatus.Internal
    public static void installConfig(@Nullable ConfigValues loaded) {
        config = loaded;
    }

    /**
     * Hands over everything submitted so far and closes registration; later submissions fail.
     *
     * @return the submitted registrations, in the order they were made
     */
    @ApiStatus.Internal
    public static synchronized @NotNull List<AddonRegistration> closeRegistration() {
        // Holds the same lock as submit, so each submission either appears in the returned list or
        // throws; none is lost between the copy and the clear.
        closed = true;
        // Copy before clearing; the returned list cannot be modified.
        List<AddonRegistration> submitted = List.copyOf(PENDING);
        PENDING.clear();
        return submitted;
    }

    /**
     * Publishes the engine, or clears it when given null.
     *
     * @param running the engine for the current load, or null
     */
    @ApiStatus.Internal
    public static synchronized void install(@Nullable MachineEngine running) {
        // Clearing the engine makes engine() throw again but does not reopen registration; only
        // reset does that.
        engine = running;
    }

    /**
     * Clears all state and reopens registration.
     */
    @ApiStatus.Internal
    public static synchronized void reset() {
        // Clears every slot under the class lock. Unsynchronized readers of config and schedulers
        // may observe the nulls at any point.
        PENDING.clear();
        engine = null;
        config = null;
        schedulers = null;
        closed = false;
    }
}
