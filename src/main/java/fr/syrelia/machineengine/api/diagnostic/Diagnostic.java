package fr.syrelia.machineengine.api.diagnostic;

import fr.syrelia.machineengine.api.addon.AddonId;

import java.util.LinkedHashMap;
import java.util.Map;

import net.kyori.adventure.key.Key;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One problem found while registering, validating or reloading: an error or a warning, with a
 * code from {@link DiagnosticCodes}, a message, and optionally the addon it comes from, the key it
 * is about, named details and a location (such as a file path).
 *
 * @param isError  whether this is an error rather than a warning
 * @param code     the kind of problem
 * @param message  the readable description
 * @param source   the addon the problem comes from, if known
 * @param subject  the key the problem is about, if any
 * @param details  named values, in the order they were added
 * @param location where the problem was found, if any
 */
public record Diagnostic(boolean isError,
                         @NotNull Key code,
                         @NotNull String message,
                         @Nullable AddonId source,
                         @Nullable Key subject,
                         @NotNull Map<String, String> details,
                         @Nullable String location) {

    /** Starts an error. */
    public static @NotNull Builder error(@NotNull Key code, @NotNull String message) {
        return new Builder(true, code, message);
    }

    /** Starts a warning. */
    public static @NotNull Builder warning(@NotNull Key code, @NotNull String message) {
        return new Builder(false, code, message);
    }

    /** A copy of this diagnostic attributed to {@code source}. */
    public @NotNull Diagnostic withSource(@Nullable AddonId source) {
        return new Diagnostic(this.isError, this.code, this.message, source, this.subject, this.details, this.location);
    }

    /**
     * One line such as {@code error machineengine:duplicate_key [MyAddon] my:thing at file.yml: message {registry=...}}.
     */
    public @NotNull String format() {
        StringBuilder line = new StringBuilder(this.isError ? "error " : "warning ").append(this.code.asString());
        if (this.source != null) {
            line.append(" [").append(this.source).append(']');
        }
        if (this.subject != null) {
            line.append(' ').append(this.subject.asString());
        }
        if (this.location != null) {
            line.append(" at ").append(this.location);
        }
        line.append(": ").append(this.message);
        if (!this.details.isEmpty()) {
            line.append(' ').append(this.details);
        }
        return line.toString();
    }

    /**
     * Collects the optional parts of a {@link Diagnostic}.
     */
    public static final class Builder {
        private final boolean isError;
        private final Key code;
        private final String message;
        private final Map<String, String> details = new LinkedHashMap<>();
        private @Nullable AddonId source;
        private @Nullable Key subject;
        private @Nullable String location;

        private Builder(boolean isError, Key code, String message) {
            this.isError = isError;
            this.code = code;
            this.message = message;
        }

        /** The addon the problem comes from; null leaves it to be attributed later. */
        public @NotNull Builder source(@Nullable AddonId source) {
            this.source = source;
            return this;
        }

        /** The key the problem is about. */
        public @NotNull Builder subject(@NotNull Key subject) {
            this.subject = subject;
            return this;
        }

        /** Adds a named detail. */
        public @NotNull Builder with(@NotNull String name, @NotNull String value) {
            this.details.put(name, value);
            return this;
        }

        /** Where the problem was found. */
        public @NotNull Builder location(@NotNull String location) {
            this.location = location;
            return this;
        }

        /** @return the diagnostic */
        public @NotNull Diagnostic build() {
            return new Diagnostic(this.isError, this.code, this.message, this.source, this.subject,
                    this.details, this.location);
        }
    }
}
