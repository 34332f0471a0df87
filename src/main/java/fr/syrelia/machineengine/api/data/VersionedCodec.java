/*
 * Wraps a StorageCodec so that encoded values are stored as a map holding the version number under
 * "v" and the payload under "data", and older payloads are upgraded on decode. A builder gathers
 * the key, the current version (1 by default) and the migrations, and the constructor sorts the
 * migrations by fromVersion. To decode, the version and payload are read, each migration from the
 * stored version up to the current one is applied in turn, and the inner codec then decodes the
 * upgraded payload. oldestSupportedVersion and definitionProblems inspect the migration chain
 * without running it.
 */
package fr.syrelia.machineengine.api.data;

import fr.syrelia.machineengine.api.error.MachineError;
import fr.syrelia.machineengine.api.error.Result;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.key.Keyed;

import org.jetbrains.annotations.NotNull;

public final class VersionedCodec<T> implements Keyed {

    /** The map field holding the version number. */
    public static final String VERSION_FIELD = "v";
    /** The map field holding the encoded payload. */
    public static final String DATA_FIELD = "data";

    private final Key key;
    private final int version;
    private final StorageCodec<T> codec;
    /**
     * Built by stream toList in the constructor, so it is unmodifiable and later changes to the
     * builder's list do not reach it.
     */
    private final List<DataMigration> migrations; // sorted by fromVersion, ascending

    private VersionedCodec(Key key, int version, StorageCodec<T> codec, List<DataMigration> migrations) {
        this.key = key;
        this.version = version;
        this.codec = codec;
        this.migrations = migrations.stream()
                .sorted(Comparator.comparingInt(DataMigration::fromVersion))
                .toList();
    }

    public static <T> @NotNull Builder<T> builder(@NotNull Key key, @NotNull StorageCodec<T> codec) {
        return new Builder<>(key, codec);
    }

    @Override
    public @NotNull Key key() {
        return this.key;
    }

    /** The current (latest) version; freshly encoded data is at this version. */
    public int version() {
        return this.version;
    }

    public @NotNull StorageCodec<T> codec() {
        return this.codec;
    }

    public @NotNull List<DataMigration> migrations() {
        return this.migrations;
    }

    /**
     * The oldest data version this codec can upgrade: the lowest version
     * reachable through the contiguous migration chain from the current one.
     */
    public int oldestSupportedVersion() {
        // Follow the contiguous chain 4 -> 3 -> 2 ... until a gap; everything
        // below the gap can no longer be upgraded to the current version.
        int oldest = this.version;
        // Walks backward from the highest fromVersion while each step is exactly one below the
        // last. Example: with version 4 and migrations from 1 and 3, the walk accepts 3 (oldest
        // becomes 3), then sees 1, which is not 2, and stops, so the result is 3. With no
        // migrations, the result is the current version.
        for (int i = this.migrations.size() - 1; i >= 0 && this.migrations.get(i).fromVersion() == oldest - 1; i--) {
            oldest--;
        }
        return oldest;
    }

    /** Encode a value as a versioned-map. */
    public @NotNull DataMap encode(@NotNull T value) {
        // Every encode stamps the current version, so freshly written data never goes through a
        // migration.
        return DataMap.builder()
                .put(VERSION_FIELD, this.version)
                .put(DATA_FIELD, this.codec.encode(value))
                .build();
    }

    /**
     * Decode versioned data, migrating older payloads up to the current version.
     */
    public @NotNull Result<T> decode(@NotNull DataValue data) {
        // Anything other than a map fails at the root path "" and names the kind that was found.
        if (!(data instanceof DataMap map)) {
            return Result.err(MachineError.SerializationError.at("",
                    "expected versioned data (map) but found " + data.kind()));
        }

        // The version must read as an int. Its error is passed on unchanged, and the payload is
        // not examined.
        Result<Integer> storedVersion = map.getInt(VERSION_FIELD);
        if (storedVersion.isErr()) return Result.err(storedVersion.error());

        Result<DataValue> payload = map.require(DATA_FIELD);
        if (payload.isErr()) return Result.err(payload.error());

        Result<DataValue> migrated = migrate(storedVersion.value(), payload.value());
        if (migrated.isErr()) return Result.err(migrated.error());

        return this.codec.decode(migrated.value());
    }

    private Result<DataValue> migrate(int from, DataValue payload) {
        // Data written by a newer codec is refused, because no migration can move a payload
        // downward.
        if (from > this.version) {
            return Result.err(MachineError.SerializationError.at(VERSION_FIELD,
                    "data version " + from + " is newer than " + this.key.asString() + " version " + this.version));
        }

        DataValue current = payload;
        // Each migration receives the output of the one before it. Example: stored version 2 with
        // current version 4 applies the migration from 2, then the one from 3. A stored version
        // equal to the current one skips the loop, and the first missing step or failed migration
        // ends the decode with that error.
        for (int version = from; version < this.version; version++) {
            DataMigration migration = migrationFrom(version);
            if (migration == null) {
                return Result.err(MachineError.SerializationError.at(VERSION_FIELD,
                        "no migration from data version " + version + " of " + this.key.asString()));
            }
            Result<DataValue> next = migration.apply(current);
            if (next.isErr()) return next;
            current = next.value();
        }
        return Result.ok(current);
    }

    private DataMigration migrationFrom(int version) {
        // Linear search over the sorted list. If two migrations share a fromVersion, the one
        // registered first wins, because a sorted sequential stream keeps the order of equal
        // elements.
        for (DataMigration migration : this.migrations) {
            if (migration.fromVersion() == version) return migration;
        }
        return null;
    }

    /**
     * Structural problems of the migration chain, or empty for a clean chain.
     */
    public @NotNull List<String> definitionProblems() {
        List<String> problems = new java.util.ArrayList<>();
        if (this.version < 1) {
            problems.add("version must be at least 1 but is " + this.version);
        }
        // Sentinel meaning that no migration has been seen yet, so the gap check below is skipped
        // for the first one.
        int previous = Integer.MIN_VALUE;
        for (DataMigration migration : this.migrations) {
            int from = migration.fromVersion();
            // Sorting puts equal fromVersions next to each other, so comparing with the previous
            // one finds every duplicate.
            if (from == previous) {
                problems.add("two migrations from version " + from);
            }
            if (from < 1 || from >= this.version) {
                problems.add("migration from version " + from + " is outside 1.." + (this.version - 1));
            }
            // Example: migrations from 1 and then 3 report a missing migration from 2.
            if (previous != Integer.MIN_VALUE && from > previous + 1) {
                problems.add("no migration from version " + (previous + 1) + " (gap between " + previous + " and " + from + ")");
            }
            previous = from;
        }
        // The last migration must start at version minus one. Example: version 5 with a chain
        // ending at 3 reports "stop at version 4". An empty chain skips this check.
        if (!this.migrations.isEmpty() && previous != this.version - 1) {
            problems.add("migrations stop at version " + (previous + 1) + " but the codec is at version " + this.version);
        }
        return problems;
    }

    @Override
    public String toString() {
        return "VersionedCodec[" + this.key.asString() + " v" + this.version + "]";
    }

    public static final class Builder<T> {

        private final Key key;
        private final StorageCodec<T> codec;
        private int version = 1;
        private final List<DataMigration> migrations = new java.util.ArrayList<>();

        private Builder(Key key, StorageCodec<T> codec) {
            this.key = Objects.requireNonNull(key);
            this.codec = Objects.requireNonNull(codec);
        }

        /** The current version; should equal {@code 1 + highest migration fromVersion}. */
        public @NotNull Builder<T> version(int version) {
            this.version = version;
            return this;
        }

        /** Register an upgrade from {@code fromVersion} to the next version. */
        public @NotNull Builder<T> migrate(int fromVersion,
                                           @NotNull Function<DataValue, Result<DataValue>> migration) {
            // Order of registration does not matter because the constructor sorts. Duplicates,
            // gaps and out-of-range versions are not rejected at this point; they are reported
            // only by definitionProblems.
            this.migrations.add(new DataMigration(fromVersion, migration));
            return this;
        }

        /**
         * Build the codec.
         */
        public @NotNull VersionedCodec<T> build() {
            return new VersionedCodec<>(this.key, this.version, this.codec, this.migrations);
        }
    }
}
