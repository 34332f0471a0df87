package fr.syrelia.machineengine.api.error;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Either a value or a {@link MachineError}: the outcome of an operation that can fail without
 * throwing.
 *
 * @param <T> the value type
 */
public final class Result<T> {

    private final @Nullable T value;
    private final @Nullable MachineError error;

    private Result(@Nullable T value, @Nullable MachineError error) {
        this.value = value;
        this.error = error;
    }

    /** A successful result holding {@code value}. */
    public static <T> @NotNull Result<T> ok(T value) {
        return new Result<>(value, null);
    }

    /** A failed result holding {@code error}. */
    public static <T> @NotNull Result<T> err(@NotNull MachineError error) {
        return new Result<>(null, error);
    }

    /** @return whether this result holds a value */
    public boolean isOk() {
        return this.error == null;
    }

    /** @return whether this result holds an error */
    public boolean isErr() {
        return this.error != null;
    }

    /**
     * @return the value
     * @throws IllegalStateException if this result is an error
     */
    public T value() {
        if (this.error != null) {
            throw new IllegalStateException("No value in an error result: " + this.error.format());
        }
        return this.value;
    }

    /**
     * @return the error
     * @throws IllegalStateException if this result is a value
     */
    public @NotNull MachineError error() {
        if (this.error == null) {
            throw new IllegalStateException("No error in a successful result");
        }
        return this.error;
    }

    /** The value passed through {@code mapper}; an error is passed on unchanged. */
    public <U> @NotNull Result<U> map(@NotNull Function<? super T, ? extends U> mapper) {
        return this.error == null ? ok(mapper.apply(this.value)) : err(this.error);
    }

    /** The result {@code mapper} gives for the value; an error is passed on unchanged. */
    public <U> @NotNull Result<U> flatMap(@NotNull Function<? super T, ? extends Result<U>> mapper) {
        return this.error == null ? mapper.apply(this.value) : err(this.error);
    }

    /** The error passed through {@code mapper}; a value is passed on unchanged. */
    public @NotNull Result<T> mapError(@NotNull Function<? super MachineError, ? extends MachineError> mapper) {
        return this.error == null ? this : err(mapper.apply(this.error));
    }

    /** The value, or {@code fallback} for an error. */
    public T orElse(T fallback) {
        return this.error == null ? this.value : fallback;
    }

    /** The value as an Optional, empty for an error (or a null value). */
    public @NotNull Optional<T> toOptional() {
        return this.error == null ? Optional.ofNullable(this.value) : Optional.empty();
    }

    /** Hands the value to {@code action} if there is one. @return this result, for chaining */
    public @NotNull Result<T> ifOk(@NotNull Consumer<? super T> action) {
        if (this.error == null) {
            action.accept(this.value);
        }
        return this;
    }

    /** Hands the error to {@code action} if there is one. @return this result, for chaining */
    public @NotNull Result<T> ifErr(@NotNull Consumer<? super MachineError> action) {
        if (this.error != null) {
            action.accept(this.error);
        }
        return this;
    }
}
