// Stand-in for DataFixerUpper's DataResult (Minecraft's serialization library), written from MachineEngine's callers; not the real library.
package com.mojang.serialization;

/**
 * The outcome of encoding: a value, or the message of what failed.
 */
public final class DataResult<R> {

    private final R result;
    private final String error;

    private DataResult(R result, String error) {
        this.result = result;
        this.error = error;
    }

    public static <R> DataResult<R> success(R result) {
        return new DataResult<>(result, null);
    }

    public static <R> DataResult<R> error(String message) {
        return new DataResult<>(null, message);
    }

    /**
     * @throws IllegalStateException when this is an error
     */
    public R getOrThrow() {
        if (error != null) {
            throw new IllegalStateException(error);
        }
        return result;
    }
}
