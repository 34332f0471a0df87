package fr.syrelia.machineengine.api.config;

import org.jetbrains.annotations.NotNull;

/** Typed access to configuration values and defaults. */
public interface ConfigValues {
    /** The value of {@code key}. */
    @NotNull
    <T> T get(@NotNull ConfigKey<T> key);
}
