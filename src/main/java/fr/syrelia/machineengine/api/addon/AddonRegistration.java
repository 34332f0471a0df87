package fr.syrelia.machineengine.api.addon;

import fr.syrelia.machineengine.api.version.Version;
import fr.syrelia.machineengine.api.version.VersionRange;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

/**
 * Everything the engine needs to accept an addon: its identity, version, targeted API range, dependencies and
 * registration callback.
 *
 * <p>A registration cannot be built without a callback set through {@link Builder#register(java.util.function.Consumer)}.
 */
public final class AddonRegistration {

    private final AddonId addon;

    private final Version version;

    private final VersionRange apiRange;

    private final List<AddonDependency> dependencies;

    private final Consumer<RegistrationContext> callback;

    private AddonRegistration(Builder builder) {
        this.addon = builder.addon;
        this.version = builder.version;
        this.apiRange = builder.apiRange;
        // Copied so that calls on the builder after build() do not change this registration.
        this.dependencies = List.copyOf(builder.dependencies);
        // The only check made at build time; addon and version were already checked in the Builder
        // constructor.
        this.callback = Objects.requireNonNull(builder.callback, "register(...) callback is required");
    }

    /**
     * Creates a builder for the given addon.
     *
     * @param addon the addon's identity
     * @param version the addon's own version
     * @return a fresh builder
     */
    public static @NotNull Builder builder(@NotNull AddonId addon, @NotNull Version version) {
        return new Builder(addon, version);
    }

    /**
     * Creates a builder for the given addon.
     *
     * @param addon the addon's name
     * @param version the addon's own version
     * @return a fresh builder
     */
    public static @NotNull Builder builder(@NotNull String addon, @NotNull String version) {
        // A blank name throws IllegalArgumentException from AddonId before the version is parsed.
        return new Builder(new AddonId(addon), Version.parse(version));
    }

    /**
     * Returns the addon's identity.
     *
     * @return the addon's identity
     */
    public @NotNull AddonId addon() {
        return this.addon;
    }

    public @NotNull Version version() {
        return this.version;
    }

    public @NotNull VersionRange apiRange() {
        return this.apiRange;
    }

    public @NotNull List<AddonDependency> dependencies() {
        // Returns the copy taken at build time, which cannot be modified.
        return this.dependencies;
    }

    public @NotNull Consumer<RegistrationContext> callback() {
        return this.callback;
    }

    /**
     * {@link AddonRegistration} builder.
     */
    public static final class Builder {

        private final AddonId addon;

        private final Version version;

        /**
         * Stays VersionRange.ANY unless requiresApi is called; a second call replaces the first
         * range.
         */
        private VersionRange apiRange = VersionRange.ANY;

        private final List<AddonDependency> dependencies = new ArrayList<>();

        private Consumer<RegistrationContext> callback;

        private Builder(AddonId addon, Version version) {
            // Null addon or version fails here, when builder(...) is called, not at build().
            this.addon = Objects.requireNonNull(addon);
            this.version = Objects.requireNonNull(version);
        }

        /**
         * The range of the engine API this addon targets.
         *
         * @param range a {@link VersionRange} in source form
         * @return this builder
         */
        public @NotNull Builder requiresApi(@NotNull String range) {
            this.apiRange = VersionRange.parse(range);
            return this;
        }

        /**
         * Another addon this one requires, at a range of its versions.
         *
         * @param addon the addon's name
         * @param range a {@link VersionRange} in source form
         * @return this builder
         */
        public @NotNull Builder requires(@NotNull String addon, @NotNull String range) {
            // Appended in call order. Repeated or conflicting entries for the same addon are all
            // kept.
            this.dependencies.add(new AddonDependency(new AddonId(addon), VersionRange.parse(range), false));
            return this;
        }

        /**
         * Another addon this one should register after, if it is present.
         *
         * @param addon the addon's name
         * @return this builder
         */
        public @NotNull Builder after(@NotNull String addon) {
            // Marked optional with VersionRange.ANY, so no version constraint is recorded for this
            // addon.
            this.dependencies.add(new AddonDependency(new AddonId(addon), VersionRange.ANY, true));
            return this;
        }

        /**
         * The content declarations.
         *
         * @param callback the callback receiving the registration context
         * @return this builder
         */
        public @NotNull Builder register(@NotNull Consumer<RegistrationContext> callback) {
            // Not null-checked; a missing or null callback only fails at build(). A later call
            // replaces an earlier callback.
            this.callback = callback;
            return this;
        }

        /**
         * Builds the registration.
         *
         * @return the built registration
         * @throws NullPointerException if no callback was set
         */
        public @NotNull AddonRegistration build() {
            // Each call builds a new registration, copying the dependencies added so far, so one
            // builder can be built more than once.
            return new AddonRegistration(this);
        }
    }
}
