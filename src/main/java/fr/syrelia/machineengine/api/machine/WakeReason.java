package fr.syrelia.machineengine.api.machine;

import fr.syrelia.machineengine.api.MachineEngineKeys;

import java.util.Objects;

import net.kyori.adventure.key.Key;

import org.jetbrains.annotations.NotNull;

/**
 * Reason that caused scheduler membership to change.
 *
 * @param key stable reason key
 */
public record WakeReason(@NotNull Key key) {

    /** A stack was inserted into machine storage. */
    public static final @NotNull WakeReason RESOURCE_INSERTED = builtIn("resource_inserted");

    /** A stack was extracted from machine storage. */
    public static final @NotNull WakeReason RESOURCE_EXTRACTED = builtIn("resource_extracted");

    /** Input-facing storage or port state changed. */
    public static final @NotNull WakeReason INPUT_CHANGED = builtIn("input_changed");

    /** Output space became available. */
    public static final @NotNull WakeReason OUTPUT_AVAILABLE = builtIn("output_available");

    /** A neighbor changed. */
    public static final @NotNull WakeReason NEIGHBOR_CHANGED = builtIn("neighbor_changed");

    /** Network state changed. */
    public static final @NotNull WakeReason NETWORK_CHANGED = builtIn("network_changed");

    /** An upgrade state changed. */
    public static final @NotNull WakeReason UPGRADE_CHANGED = builtIn("upgrade_changed");

    /** Recipes were reloaded. */
    public static final @NotNull WakeReason RECIPES_RELOADED = builtIn("recipes_reloaded");

    /** Runtime configuration changed. */
    public static final @NotNull WakeReason CONFIG_CHANGED = builtIn("config_changed");

    /** A timer expired. */
    public static final @NotNull WakeReason TIMER = builtIn("timer");

    /** The machine's chunk loaded. */
    public static final @NotNull WakeReason CHUNK_LOADED = builtIn("chunk_loaded");

    /** An administrator requested a wake. */
    public static final @NotNull WakeReason ADMIN = builtIn("admin");

    /** Creates a reason. */
    public WakeReason {
        // The namespace is not checked here, only in external(). Equality goes by key, so a reason
        // built directly with a built-in key equals the matching constant and passes set lookups.
        Objects.requireNonNull(key);
    }

    /**
     * Creates an extension wake reason.
     *
     * @param key extension key outside this engine's namespace
     * @return wake reason
     */
    public static @NotNull WakeReason external(@NotNull Key key) {
        // The namespace check is an exact, case-sensitive string match.
        if (key.namespace().equals("machineengine")) {
            throw new IllegalArgumentException("External wake reasons must not use the machineengine namespace");
        }
        return new WakeReason(key);
    }

    /**
     * Returns whether this reason came from another namespace.
     *
     * @return external-reason match
     */
    public boolean isExternal() {
        // Decided by namespace alone, however the reason was created. SchedulerState uses it to
        // wake scheduled, waiting and blocked machines.
        return !key.namespace().equals("machineengine");
    }

    private static WakeReason builtIn(String value) {
        return new WakeReason(MachineEngineKeys.key(value));
    }

    @Override
    public @NotNull String toString() {
        // Gives the key in namespace:value form.
        return key.asString();
    }

}
