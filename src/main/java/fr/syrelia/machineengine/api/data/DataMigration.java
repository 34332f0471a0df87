package fr.syrelia.machineengine.api.data;

import fr.syrelia.machineengine.api.error.Result;

import java.util.function.Function;

import org.jetbrains.annotations.NotNull;

/**
 * Upgrades one version's serialized data to the next, operating on plain data.
 */
public record DataMigration(int fromVersion, @NotNull Function<DataValue, Result<DataValue>> migration) {
    /** Applies this migration to a document of {@link #fromVersion()}'s shape. */
    public @NotNull Result<DataValue> apply(@NotNull DataValue data) {
        // Delegates directly to the function. Its output is the data shaped for the version after
        // fromVersion.
        return migration.apply(data);
    }

    /** This migration's upgrade function. */
    public @NotNull Function<DataValue, Result<DataValue>> migration() {
        return migration;
    }
}
