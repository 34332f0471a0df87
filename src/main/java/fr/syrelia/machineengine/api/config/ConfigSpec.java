package fr.syrelia.machineengine.api.config;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The configuration of one file: its key order, comments, and defaults.
 */
public final class ConfigSpec {
    private final List<String> header;
    private final Map<String, List<String>> sections;
    private final List<ConfigKey<?>> keys;

    /**
     * Everything is copied so later builder calls cannot change a built spec. Keys keep
     * declaration order because the builder stores them in a LinkedHashMap.
     */
    private ConfigSpec(Builder builder) {
        this.header = List.copyOf(builder.header);
        this.sections = Collections.unmodifiableMap(new LinkedHashMap<>(builder.sections));
        this.keys = List.copyOf(builder.keys.values());
    }

    /** A configuration spec being assembled. */
    public static @NotNull Builder builder() {
        return new Builder();
    }

    /** The comment printed at the top of the file. */
    public @NotNull List<String> header() {
        return header;
    }

    /** The comment of the section at {@code path}, if any. */
    public @NotNull List<String> sectionComment(@NotNull String path) {
        return sections.getOrDefault(path, List.of());
    }

    /** Every key, in file order. */
    public @NotNull List<ConfigKey<?>> keys() {
        return keys;
    }

    /** The defaults of every key, as a value source. */
    public @NotNull ConfigValues defaults() {
        // Entries are keyed by instance identity rather than equals, so a lookup needs the very
        // ConfigKey object declared in this spec.
        Map<ConfigKey<?>, Object> values = new IdentityHashMap<>();
        for (ConfigKey<?> key : keys) {
            values.put(key, key.defaultValue());
        }
        return ConfigFile.values(values);
    }

    /** Assembles a {@link ConfigSpec}. */
    public static final class Builder {
        private final List<String> header = new ArrayList<>();
        private final Map<String, List<String>> sections = new LinkedHashMap<>();
        private final Map<String, ConfigKey<?>> keys = new LinkedHashMap<>();

        private Builder() {}

        /** Adds lines to the file header, one line per argument. */
        public @NotNull Builder header(@NotNull String... lines) {
            // List.of rejects null lines.
            header.addAll(List.of(lines));
            return this;
        }

        /** Sets the comment of the section at {@code path} (a dotted path through sections). */
        public @NotNull Builder section(@NotNull String path, @NotNull String... comment) {
            // A repeated path replaces the earlier comment.
            sections.put(path, List.of(comment));
            return this;
        }

        /** Declares one setting. Its path must be unique in the spec. */
        public @NotNull Builder key(@NotNull ConfigKey<?> key) {
            // putIfAbsent returns the key already holding this path, so a duplicate fails here and
            // the first declaration stays in place.
            if (keys.putIfAbsent(key.path(), key) != null) {
                throw new IllegalArgumentException("two config keys use the path " + key.path());
            }
            return this;
        }

        /** Declares several settings in order. */
        public @NotNull Builder keys(@NotNull Collection<? extends ConfigKey<?>> keys) {
            keys.forEach(this::key);
            return this;
        }

        /** Builds the spec, rejecting keys nested inside other keys or that are also sections. */
        public @NotNull ConfigSpec build() {
            // Checked at build time rather than in key(), so declaration order does not matter:
            // "a.b" declared before "a" is still rejected.
            for (String path : keys.keySet()) {
                String parent = parentKey(path);
                if (parent != null) {
                    throw new IllegalArgumentException(
                            "config key " + path + " lies inside the key " + parent);
                }
                // Only exact paths clash. A key inside a section, such as "resources.x" under the
                // section "resources", is allowed.
                if (sections.containsKey(path)) {
                    throw new IllegalArgumentException(
                            "config path " + path + " is both a key and a section");
                }
            }
            return new ConfigSpec(this);
        }

        private @Nullable String parentKey(String path) {
            // Tests each dotted prefix. For "a.b.c" it tests "a", then "a.b". The full path is
            // never tested, so a key is not its own parent.
            for (int dot = path.indexOf('.'); dot >= 0; dot = path.indexOf('.', dot + 1)) {
                String prefix = path.substring(0, dot);
                if (keys.containsKey(prefix)) {
                    return prefix;
                }
            }
            return null;
        }
    }
}
