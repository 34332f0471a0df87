/*
 * Provides ready codecs between DataValue kinds and Java types, plus a list combinator. Each basic
 * codec encodes through a DataValue factory and decodes by matching one variant. Any other kind
 * returns a SerializationError with an empty path. INT and KEY are built on LONG and STRING with
 * flatXmap: the first function refines a decoded value and may fail, and the second converts back
 * before encoding. The empty paths let callers such as list prepend where the failure occurred.
 */
package fr.syrelia.machineengine.api.data;

import fr.syrelia.machineengine.api.error.MachineError;
import fr.syrelia.machineengine.api.error.Result;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.key.InvalidKeyException;
import net.kyori.adventure.key.Key;

import org.jetbrains.annotations.NotNull;

/**
 * Standard codecs and combinators for the value kinds {@link DataValue}
 * represents.
 */
public final class Codecs {
    public static final StorageCodec<String> STRING = StorageCodec.of(
            DataValue::of,
            data -> data instanceof DataValue.DataString string
                    ? Result.ok(string.value())
                    : wrongKind("string", data));

    /**
     * Only DataLong decodes; a DataDouble is rejected here even though DOUBLE accepts longs.
     */
    public static final StorageCodec<Long> LONG = StorageCodec.of(
            DataValue::of,
            data -> data instanceof DataValue.DataLong number
                    ? Result.ok(number.value())
                    : wrongKind("integer", data));

    /**
     * A stored long outside int range fails rather than wrapping: 3000000000 decodes to the error
     * "integer 3000000000 is out of range", while encoding just widens the int.
     */
    public static final StorageCodec<Integer> INT = LONG.flatXmap(
            number -> number >= Integer.MIN_VALUE && number <= Integer.MAX_VALUE
                    ? Result.ok(number.intValue())
                    : Result.err(MachineError.SerializationError.at(
                    "", "integer " + number + " is out of range")),
            Integer::longValue);

    /** An integer is accepted where a decimal is expected. */
    public static final StorageCodec<Double> DOUBLE = StorageCodec.of(
            DataValue::of,
            data -> data instanceof DataValue.DataDouble number
                    ? Result.ok(number.value())
                    : data instanceof DataValue.DataLong number
                    ? Result.ok((double) number.value())
                    : wrongKind("decimal", data));

    public static final StorageCodec<Boolean> BOOL = StorageCodec.of(
            DataValue::of,
            data -> data instanceof DataValue.DataBool bool
                    ? Result.ok(bool.value())
                    : wrongKind("boolean", data));

    /**
     * Encodes by wrapping the array directly in DataBytes.
     */
    public static final StorageCodec<byte[]> BYTES = StorageCodec.of(
            DataValue.DataBytes::new,
            data -> data instanceof DataValue.DataBytes bytes
                    ? Result.ok(bytes.value())
                    : wrongKind("bytes", data));

    /** A namespaced key, as the standard {@code <namespace>:<value>} string. */
    public static final StorageCodec<Key> KEY = STRING.flatXmap(Codecs::parseKey, Key::asString);

    private Codecs() {}

    /** Elements failing to decode are reported under their index. */
    public static @NotNull <T> StorageCodec<List<T>> list(@NotNull StorageCodec<T> element) {
        // Encoding converts each element in order and collects the results into a DataList.
        return StorageCodec.of(
                values -> DataValue.list(values.stream().map(element::encode).toList()),
                data -> {
                    if (!(data instanceof DataValue.DataList list)) {
                        return wrongKind("list", data);
                    }
                    List<T> decoded = new ArrayList<>(list.values().size());
                    for (int i = 0; i < list.values().size(); i++) {
                        Result<T> result = element.decode(list.values().get(i));
                        // Decoding stops at the first bad element. For example, INT over [1, "x"]
                        // fails at index 1, and the error gains the path segment [1].
                        if (result.isErr()) {
                            return Result.err(underIndex(result, i));
                        }
                        decoded.add(result.value());
                    }
                    // The decoded list is returned as an unmodifiable copy.
                    return Result.ok(List.copyOf(decoded));
                });
    }

    /** Parses a key, as a {@link Result} instead of an exception. */
    public static @NotNull Result<Key> parseKey(@NotNull String text) {
        // Adventure's Key.key reads text without a colon under its default namespace. Malformed
        // text throws InvalidKeyException, and its message is kept in the error.
        try {
            return Result.ok(Key.key(text));
        } catch (InvalidKeyException e) {
            return Result.err(MachineError.SerializationError.at("", "invalid key '" + text + "': " + e.getMessage()));
        }
    }

    private static <T> MachineError underIndex(Result<T> result, int index) {
        // Only serialization errors gain the index segment; any other error passes through
        // unchanged.
        return result.error() instanceof MachineError.SerializationError error
                ? error.under("[" + index + "]")
                : result.error();
    }

    private static <T> Result<T> wrongKind(String expected, DataValue actual) {
        return Result.err(MachineError.SerializationError.at(
                "", "expected " + expected + " but found " + actual.kind()));
    }
}
