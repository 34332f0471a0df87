package fr.syrelia.machineengine.api.data;

import fr.syrelia.machineengine.api.error.Result;

import java.util.function.Function;

import org.jetbrains.annotations.NotNull;

/**
 * A bidirectional converter between a Java value and a {@link DataValue}.
 *
 * @param <T> the value type
 */
public interface StorageCodec<T> {

    /** Encode {@code value} into format-neutral data. */
    @NotNull DataValue encode(@NotNull T value);

    /** Decode {@code data} back into a value, or a structured error. */
    @NotNull Result<T> decode(@NotNull DataValue data);

    /**
     * Build a codec from two functions.
     */
    static <T> @NotNull StorageCodec<T> of(@NotNull Function<? super T, ? extends DataValue> encoder,
                                           @NotNull Function<? super DataValue, Result<T>> decoder) {
        // Each method passes its argument straight to the matching function. Results are returned
        // unchecked.
        return new StorageCodec<>() {
            @Override public @NotNull DataValue encode(@NotNull T value) { return encoder.apply(value); }

            @Override public @NotNull Result<T> decode(@NotNull DataValue data) { return decoder.apply(data); }
        };
    }

    /** Map decoded values through {@code to} and encoded values through {@code from} — a symmetric map. */
    default <R> @NotNull StorageCodec<R> xmap(@NotNull Function<? super T, ? extends R> to,
                                              @NotNull Function<? super R, ? extends T> from) {
        StorageCodec<T> self = this;
        // On encode, from runs before the wrapped encode. On decode, to runs on the wrapped
        // decode's Result.
        return of(value -> self.encode(from.apply(value)), data -> self.decode(data).map(to));
    }

    /** Like {@link #xmap} but the decoding side can fail (e.g. value validation). */
    default <R> @NotNull StorageCodec<R> flatXmap(@NotNull Function<? super T, Result<R>> to,
                                                  @NotNull Function<? super R, ? extends T> from) {
        StorageCodec<T> self = this;
        // The same as xmap, except that to returns a Result. A validation failure therefore
        // becomes a decode error. The encoding side cannot fail.
        return of(value -> self.encode(from.apply(value)), data -> self.decode(data).flatMap(to));
    }
}
