// Stand-in for DataFixerUpper's DataResult (Minecraft's serialization library), written from MachineEngine's callers; not the real library.
package com.mojang.serialization;

/**
 * The outcome of encoding; the stand-in's encoders always succeed.
 */
public final class DataResult<R> {

    private final R result;

    private DataResult(R result) {
        this.result = result;
    }

    public static <R> DataResult<R> success(R result) {
        return new DataResult<>(result);
    }

    public R getOrThrow() {
        return result;
    }
}
