package fr.syrelia.machineengine.api.machine;

import fr.syrelia.machineengine.api.data.VersionedCodec;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * Identifies and types a persisted value in a machine's data, with its codec and default value.
 */
public record MachineDataKey<T>(@NotNull String id, @NotNull VersionedCodec<T> codec, @NotNull T defaultValue) {

    /**
     * All three parts must be non-null. The default must be non-null because MachineContext.get is
     * declared to return non-null.
     */
    public MachineDataKey {
        Objects.requireNonNull(id);
        Objects.requireNonNull(codec);
        Objects.requireNonNull(defaultValue);
    }

    public static <T> @NotNull MachineDataKey<T> of(@NotNull String id, @NotNull VersionedCodec<T> codec, @NotNull T defaultValue) {
        return new MachineDataKey<>(id, codec, defaultValue);
    }
}
