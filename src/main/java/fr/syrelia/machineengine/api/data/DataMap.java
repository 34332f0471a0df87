package fr.syrelia.machineengine.api.data;

import fr.syrelia.machineengine.api.error.MachineError;
import fr.syrelia.machineengine.api.error.Result;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * An immutable mapping from string keys to {@link DataValue values} — the
 * object form of this format, like a JSON object or a YAML mapping.
 *
 * <p>Entry order is preserved. Typed accessors report failures as {@link
 * Result} rather than throwing, naming the offending key in any error.
 */
public final class DataMap implements DataValue {
    /**
     * A shared empty instance. of() and without() return it for maps with no entries.
     */
    public static final DataMap EMPTY = new DataMap(Map.of());

    private final Map<String, DataValue> entries;

    /**
     * Does not copy. Every caller passes an unmodifiable map that it does not keep.
     */
    private DataMap(Map<String, DataValue> entries) {
        this.entries = entries;
    }

    /** A map with exactly these entries, in iteration order. */
    public static @NotNull DataMap of(@NotNull Map<String, ? extends DataValue> entries) {
        // Copying detaches the map from the caller's later changes and keeps the caller's
        // iteration order.
        return entries.isEmpty() ? EMPTY : new DataMap(Collections.unmodifiableMap(new LinkedHashMap<>(entries)));
    }

    /** A builder for assembling a map entry by entry. */
    public static @NotNull Builder builder() {
        return new Builder();
    }

    @Override
    public @NotNull String kind() {
        return "map";
    }

    /** The entries of this map, in insertion order. */
    public @NotNull Map<String, DataValue> entries() {
        return entries;
    }

    /** The keys of this map, in insertion order. */
    public @NotNull Set<String> keys() {
        return entries.keySet();
    }

    /** The number of entries in this map. */
    public int size() {
        return entries.size();
    }

    /** Whether this map contains {@code key}. */
    public boolean has(@NotNull String key) {
        return entries.containsKey(key);
    }

    /** The value under {@code key}. */
    public @NotNull Optional<DataValue> get(@NotNull String key) {
        return Optional.ofNullable(entries.get(key));
    }

    /** The value under {@code key}, or a {@link MachineError.SerializationError} naming it as missing. */
    public @NotNull Result<DataValue> require(@NotNull String key) {
        DataValue value = entries.get(key);
        return value == null
                ? Result.err(MachineError.SerializationError.at(key, "missing required field"))
                : Result.ok(value);
    }

    /** The string under {@code key}. */
    public @NotNull Result<String> getString(@NotNull String key) {
        return require(key).flatMap(value -> value instanceof DataValue.DataString string
                ? Result.ok(string.value())
                : wrongKind(key, "string", value));
    }

    /** The integer under {@code key}. */
    public @NotNull Result<Long> getLong(@NotNull String key) {
        return require(key).flatMap(value -> value instanceof DataValue.DataLong number
                ? Result.ok(number.value())
                : wrongKind(key, "integer", value));
    }

    /** The integer under {@code key}, as an {@code int}. */
    public @NotNull Result<Integer> getInt(@NotNull String key) {
        // Range-checked so a value such as 2147483648 fails instead of wrapping to a negative int.
        return getLong(key).flatMap(number -> number >= Integer.MIN_VALUE && number <= Integer.MAX_VALUE
                ? Result.ok(number.intValue())
                : Result.err(MachineError.SerializationError.at(key, "integer " + number + " is out of range")));
    }

    /** The boolean under {@code key}. */
    public @NotNull Result<Boolean> getBool(@NotNull String key) {
        return require(key).flatMap(value -> value instanceof DataValue.DataBool bool
                ? Result.ok(bool.value())
                : wrongKind(key, "boolean", value));
    }

    /** The nested map under {@code key}. */
    public @NotNull Result<DataMap> getMap(@NotNull String key) {
        return require(key).flatMap(value -> value instanceof DataMap map
                ? Result.ok(map)
                : wrongKind(key, "map", value));
    }

    /** The list under {@code key}. */
    public @NotNull Result<DataValue.DataList> getList(@NotNull String key) {
        return require(key).flatMap(value -> value instanceof DataValue.DataList list
                ? Result.ok(list)
                : wrongKind(key, "list", value));
    }

    /** A copy of this map with {@code key} set to {@code value} — this map is never modified. */
    public @NotNull DataMap with(@NotNull String key, @NotNull DataValue value) {
        Map<String, DataValue> copy = new LinkedHashMap<>(entries);
        copy.put(key, value);
        // Replacing an existing key keeps its position, because LinkedHashMap.put does not reorder
        // existing keys.
        return new DataMap(Collections.unmodifiableMap(copy));
    }

    /** A copy of this map without {@code key} — this map is never modified. */
    public @NotNull DataMap without(@NotNull String key) {
        // Returns this same instance when there is nothing to remove, so no copy is made.
        if (!entries.containsKey(key)) {
            return this;
        }
        Map<String, DataValue> copy = new LinkedHashMap<>(entries);
        copy.remove(key);
        // Goes through of() so removing the last entry yields EMPTY.
        return of(copy);
    }

    /**
     * The error path is the key itself, so the message names the offending field.
     */
    private static <T> Result<T> wrongKind(String key, String expected, DataValue actual) {
        return Result.err(MachineError.SerializationError.at(
                key, "expected " + expected + " but found " + actual.kind()));
    }

    @Override
    public boolean equals(Object other) {
        // Map.equals ignores order, so maps with the same entries in different orders are equal
        // but iterate differently.
        return other instanceof DataMap map && entries.equals(map.entries);
    }

    @Override
    public int hashCode() {
        // Uses the entries' hash, consistent with equals.
        return entries.hashCode();
    }

    @Override
    public String toString() {
        return "DataMap" + entries;
    }

    /** Assembles a {@link DataMap} entry by entry, in insertion order. */
    public static final class Builder {
        /**
         * Insertion order is kept. A repeated key keeps its first position with the latest value.
         */
        private final Map<String, DataValue> entries = new LinkedHashMap<>();

        private Builder() {}

        /** Adds one entry. A repeated key replaces the earlier value. */
        public @NotNull Builder put(@NotNull String key, @NotNull DataValue value) {
            entries.put(key, value);
            return this;
        }

        /** Adds one entry, wrapping a string into a {@link DataValue}. */
        public @NotNull Builder put(@NotNull String key, @NotNull String value) {
            return put(key, DataValue.of(value));
        }

        /** Adds one entry, wrapping an integer into a {@link DataValue}. */
        public @NotNull Builder put(@NotNull String key, long value) {
            return put(key, DataValue.of(value));
        }

        /** Adds one entry, wrapping a boolean into a {@link DataValue}. */
        public @NotNull Builder put(@NotNull String key, boolean value) {
            return put(key, DataValue.of(value));
        }

        /** Builds the map. Later calls to other methods of this builder do not affect it. */
        public @NotNull DataMap build() {
            // of() copies the entries, so later put calls do not change a map already built.
            return DataMap.of(entries);
        }
    }
}
