package fr.syrelia.machineengine.api.error;

import fr.syrelia.machineengine.api.MachineEngineKeys;
import fr.syrelia.machineengine.api.resource.ResourceVariant;

import java.util.Map;

import net.kyori.adventure.key.Key;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A structured failure: a code naming the kind of problem and a readable message.
 */
public sealed interface MachineError {

    /** @return the key naming the kind of problem */
    @NotNull Key code();

    /** @return the readable description of the problem */
    @NotNull String message();

    /** @return the code and the message on one line */
    default @NotNull String format() {
        return code().asString() + ": " + message();
    }

    /** An error with the given code and message and no details. */
    static @NotNull MachineError of(@NotNull Key code, @NotNull String message) {
        return new Generic(code, message, Map.of());
    }

    /**
     * Data that could not be read. The path names where in the data the problem sits, such as
     * {@code components.energy} or {@code [2]}; it is empty at the top level.
     */
    record SerializationError(@NotNull String path, @NotNull String problem) implements MachineError {

        /** A problem at {@code path}. */
        public static @NotNull SerializationError at(@NotNull String path, @NotNull String problem) {
            return new SerializationError(path, problem);
        }

        /** This problem seen from one level up: {@code prefix} goes in front of the path. */
        public @NotNull SerializationError under(@NotNull String prefix) {
            // An index follows its parent without a dot: "items" and "[2].name" give "items[2].name".
            String joined = this.path.isEmpty() ? prefix
                    : this.path.startsWith("[") ? prefix + this.path : prefix + "." + this.path;
            return new SerializationError(joined, this.problem);
        }

        @Override
        public @NotNull Key code() {
            return MachineEngineKeys.key("serialization_error");
        }

        @Override
        public @NotNull String message() {
            return this.path.isEmpty() ? this.problem : this.path + ": " + this.problem;
        }
    }

    /** A setting or definition that cannot be used as given; {@code details} name the values involved. */
    record InvalidConfiguration(@NotNull String message, @NotNull Map<String, ?> details) implements MachineError {

        @Override
        public @NotNull Key code() {
            return MachineEngineKeys.key("invalid_configuration");
        }

        @Override
        public @NotNull String format() {
            return MachineError.super.format() + (this.details.isEmpty() ? "" : " " + this.details);
        }
    }

    /** An entry {@code id} that the registry {@code registry} does not hold. */
    record MissingResource(@NotNull Key registry, @NotNull Key id) implements MachineError {

        @Override
        public @NotNull Key code() {
            return MachineEngineKeys.key("missing_resource");
        }

        @Override
        public @NotNull String message() {
            return this.id.asString() + " is not registered in " + this.registry.asString();
        }
    }

    /** Less of {@code resource} than needed: {@code required} asked, {@code available} present. */
    record InsufficientResource(@NotNull Key resource, long required, long available) implements MachineError {

        @Override
        public @NotNull Key code() {
            return MachineEngineKeys.key("insufficient_resource");
        }

        @Override
        public @NotNull String message() {
            return "not enough for " + this.resource.asString() + ": " + this.required + " needed, "
                    + this.available + " available";
        }
    }

    /** A transfer that did not move everything, with the variant concerned when there is one. */
    record TransferRejected(@NotNull String message, @Nullable ResourceVariant variant) implements MachineError {

        @Override
        public @NotNull Key code() {
            return MachineEngineKeys.key("transfer_rejected");
        }
    }

    /** Any other problem, with its own code. */
    record Generic(@NotNull Key code, @NotNull String message, @NotNull Map<String, ?> details) implements MachineError {
    }
}
