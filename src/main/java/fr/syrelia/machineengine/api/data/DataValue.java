/*
 * Defines a closed set of format-neutral values (strings, 64-bit integers, doubles, booleans,
 * lists, raw bytes and the DataMap variant) that codecs produce and storage reads back. Static
 * factories build leaves and lists, and kind() gives each variant a short name for error messages.
 * Every variant shown here is immutable: records hold final fields, lists are copied into
 * unmodifiable lists, and the byte holder copies its array both on the way in and on the way out.
 */
package fr.syrelia.machineengine.api.data;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * Format-neutral data values: the common currency between codecs and storage.
 */
public sealed interface DataValue
        permits DataMap, DataValue.DataList, DataValue.DataString, DataValue.DataLong,
                DataValue.DataDouble, DataValue.DataBool, DataValue.DataBytes {

    // --- static factories --------------------------------------------------

    static @NotNull DataString of(@NotNull String value) { return new DataString(value); }

    static @NotNull DataLong of(long value) { return new DataLong(value); }

    static @NotNull DataDouble of(double value) { return new DataDouble(value); }

    /**
     * Returns one of the two shared instances instead of allocating. A DataBool built directly
     * with new is still equal to them through record equality.
     */
    static @NotNull DataBool of(boolean value) { return value ? DataBool.TRUE : DataBool.FALSE; }

    static @NotNull DataList list(@NotNull List<? extends DataValue> values) {
        // List.copyOf throws on a null element and yields an unmodifiable list, so a list built
        // here cannot be changed through the caller's original list.
        return new DataList(List.copyOf(values));
    }

    // --- type ---------------------------------------------------------------

    /** A short, human-readable kind name ("string", "list", …) used in error messages. */
    @NotNull String kind();

    // --- variants -----------------------------------------------------------

    /** A string leaf value. */
    record DataString(@NotNull String value) implements DataValue {
        /**
         * A null string fails here with NullPointerException, so value() never returns null.
         */
        public DataString { Objects.requireNonNull(value); }

        @Override public @NotNull String kind() { return "string"; }
    }

    /** A 64-bit integer leaf value. */
    record DataLong(long value) implements DataValue {
        @Override public @NotNull String kind() { return "integer"; }
    }

    /** A 64-bit floating point leaf value. */
    record DataDouble(double value) implements DataValue {
        @Override public @NotNull String kind() { return "decimal"; }
    }

    /** A boolean leaf value. */
    record DataBool(boolean value) implements DataValue {
        public static final DataBool TRUE = new DataBool(true);
        public static final DataBool FALSE = new DataBool(false);

        @Override public @NotNull String kind() { return "boolean"; }
    }

    /** An ordered sequence of values. */
    record DataList(@NotNull List<DataValue> values) implements DataValue {
        /**
         * Shared empty list, used as the default when an optional list field is absent from a
         * config map.
         */
        public static final DataList EMPTY = new DataList(List.of());

        /**
         * The compact constructor copies even when a caller uses new directly, which keeps the
         * record unmodifiable and free of nulls.
         */
        public DataList { values = List.copyOf(values); }

        @Override public @NotNull String kind() { return "list"; }
    }

    /**
     * Raw bytes leaf value. Defensively copied both ways.
     */
    final class DataBytes implements DataValue {
        /**
         * Kept private and copied on access. The holder is a class and not a record because record
         * equality would compare array references, not their contents.
         */
        private final byte[] value;

        public DataBytes(byte @NotNull [] value) {
            this.value = value.clone();
        }

        public byte @NotNull [] value() {
            return this.value.clone();
        }

        @Override public @NotNull String kind() { return "bytes"; }

        @Override
        public boolean equals(Object other) {
            // Compares byte content, which matches the Arrays.hashCode below, so two holders of
            // the same bytes are equal and hash alike.
            return other instanceof DataBytes bytes && Arrays.equals(this.value, bytes.value);
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(this.value);
        }

        @Override
        public String toString() {
            // Prints only the length, which keeps large payloads out of logs and error text.
            return "DataBytes[" + this.value.length + " bytes]";
        }
    }
}
