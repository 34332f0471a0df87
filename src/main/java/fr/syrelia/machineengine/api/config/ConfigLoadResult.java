package fr.syrelia.machineengine.api.config;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The outcome of an attempted configuration load. */
public record ConfigLoadResult(boolean created,
                               @NotNull List<String> added,
                               @NotNull List<String> changed,
                               @NotNull List<String> restartRequired,
                               @NotNull List<String> invalid,
                               @Nullable String error) {
    /**
     * Each list is copied so the result cannot change later, even if the caller keeps modifying
     * the lists it passed in. List.copyOf also rejects a null list or null elements with a
     * NullPointerException.
     */
    public ConfigLoadResult {
        added = List.copyOf(added);
        changed = List.copyOf(changed);
        restartRequired = List.copyOf(restartRequired);
        invalid = List.copyOf(invalid);
    }

    /** Settings added with their declared defaults. */
    public @NotNull List<String> added() { return added; }

    /** Settings whose effective values changed. */
    public @NotNull List<String> changed() { return changed; }

    /** Settings that changed but apply only at restart. */
    public @NotNull List<String> restartRequired() { return restartRequired; }

    /** Settings whose values were invalid. */
    public @NotNull List<String> invalid() { return invalid; }

    /** Why loading failed, or {@code null} when it did not. */
    public @Nullable String error() { return error; }
}
