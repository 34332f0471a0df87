/*
 * Loads one YAML file against a ConfigSpec and serves its settings from an immutable snapshot held
 * in a volatile field. load builds the object with the spec's defaults as the snapshot, then reads
 * once; reload reads again under the same lock. Each read parses the file and resolves every spec
 * key through readKey, which adds missing ones to the in-memory YAML through add. It then compares
 * each value with the previous snapshot to sort it into changed or restart-required, publishes a
 * new snapshot, and saves the file only when it was created or gained settings.
 */
package fr.syrelia.machineengine.api.config;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A YAML config file driven by one {@link ConfigSpec}.
 *
 * <p>It creates the file on first load, fills missing settings, rewrites the file when it
 * gains one, and reports what it changed and what it repaired. A file whose settings are
 * broken keeps them in place.
 */
public final class ConfigFile implements ConfigValues {

    private final Path file;
    private final ConfigSpec spec;
    private final Logger logger;
    /**
     * Replaced as a whole and never mutated, so get can read it from any thread without taking the
     * lock.
     */
    private volatile ConfigValues values;

    private ConfigFile(Path file, ConfigSpec spec, Logger logger) {
        this.file = file;
        this.spec = spec;
        this.logger = logger;
        // Starting from the defaults gives the first read something to fall back on: if the file
        // cannot be parsed, every setting keeps its default.
        values = spec.defaults();
    }

    /**
     * Loads a config file, creating it with the spec's defaults when it is missing.
     *
     * @param file   the file
     * @param spec   what the file holds
     * @param logger where created files and broken settings are reported
     * @return the loaded file
     */
    public static @NotNull ConfigFile load(@NotNull Path file,
                                           @NotNull ConfigSpec spec,
                                           @NotNull Logger logger) {
        ConfigFile config = new ConfigFile(Objects.requireNonNull(file), Objects.requireNonNull(spec),
                Objects.requireNonNull(logger));
        // With first set, no key is compared with the defaults, so nothing is reported as changed
        // or restart-required on load.
        config.read(true);
        return config;
    }

    /**
     * Loads a config file from the plugin's data folder.
     *
     * @param plugin   the plugin
     * @param fileName the file's name
     * @param spec     what the file holds
     * @return the loaded file
     */
    public static @NotNull ConfigFile load(@NotNull Plugin plugin,
                                           @NotNull String fileName,
                                           @NotNull ConfigSpec spec) {
        return load(plugin.getDataFolder().toPath().resolve(fileName), spec, plugin.getLogger());
    }

    @Override
    public <T> @NotNull T get(@NotNull ConfigKey<T> key) {
        return values.get(key);
    }

    /**
     * Re-reads the file.
     *
     * <p>A setting flagged with {@link ConfigKey#restartOnly()} keeps the running value: it
     * takes effect at the next start, and is reported when the file changes it.
     *
     * @return what the file changed
     */
    public synchronized @NotNull ConfigLoadResult reload() {
        return read(false);
    }

    /**
     * @return where this file lives
     */
    public @NotNull Path file() {
        return file;
    }

    /**
     * @return what this file holds
     */
    public @NotNull ConfigSpec spec() {
        return spec;
    }

    private synchronized ConfigLoadResult read(boolean first) {
        String name = file.getFileName().toString();
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.options().parseComments(true);
        // A missing file is not loaded; it gets the spec's header and is then filled key by key
        // through add.
        boolean created = !Files.exists(file);
        if (created) {
            yaml.options().setHeader(spec.header());
        } else {
            try {
                yaml.load(file.toFile());
            } catch (IOException | InvalidConfigurationException e) {
                String error = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
                logger.severe(name + " could not be read, so it was left as it is and "
                        + (first ? "every setting uses its default" : "the settings were not changed")
                        + ": " + error);
                // Returning before values is assigned keeps the running snapshot, which on the
                // first load is the defaults.
                return new ConfigLoadResult(false, List.of(), List.of(), List.of(), List.of(), error);
            }
        }
        ConfigValues old = values;
        Map<ConfigKey<?>, Object> read = new IdentityHashMap<>();
        List<String> added = new ArrayList<>();
        List<String> changed = new ArrayList<>();
        List<String> restartRequired = new ArrayList<>();
        List<String> invalid = new ArrayList<>();
        for (ConfigKey<?> key : spec.keys()) {
            Object value = readKey(yaml, key, name, added, invalid);
            // Compared with Objects.equals, so a value read again as an equal object counts as
            // unchanged.
            Object previous = old.get(key);
            if (!first && !Objects.equals(previous, value)) {
                if (key.isRestartOnly()) {
                    restartRequired.add(key.path());
                    // The file keeps the new value while the snapshot keeps the old one, so each
                    // later reload reports this path again until the server restarts.
                    value = previous;
                } else {
                    changed.add(key.path());
                }
            }
            read.put(key, value);
        }
        // The snapshot is swapped only after every key has been resolved, so a reader never sees a
        // half-read config.
        values = values(read);
        // Values that were repaired or clamped are not written back, so a broken setting stays in
        // the file as the user wrote it.
        if (created || !added.isEmpty()) {
            try {
                Path parent = file.toAbsolutePath().getParent();
                if (parent != null) {
                    Files.createDirectories(parent);
                }
                yaml.save(file.toFile());
                if (created) {
                    logger.info("Created " + name + " with the default settings.");
                } else {
                    logger.info(name + ": added " + added.size() + " missing setting(s) with their defaults: "
                            + String.join(", ", added));
                }
            } catch (IOException e) {
                logger.warning("Could not save " + name + ": " + e.getMessage());
            }
        }
        // A created file gets every key added, so its added list is left empty rather than naming
        // every setting.
        return new ConfigLoadResult(created, created ? List.of() : added, changed, restartRequired, invalid, null);
    }

    private <T> T readKey(YamlConfiguration yaml, ConfigKey<T> key, String name,
                          List<String> added, List<String> invalid) {
        String path = key.path();
        if (!yaml.contains(path)) {
            // With path "a.b.c" and "a: 5" in the file, add would overwrite the user's value, so
            // the default is used and the path is reported as invalid instead.
            String blocker = scalarAncestor(yaml, path);
            if (blocker != null) {
                logger.warning(name + ": " + blocker + " must be a section (it holds " + path
                        + "); using the default " + path + ": " + key.defaultValue());
                invalid.add(path);
            } else {
                add(yaml, key);
                added.add(path);
            }
            return key.defaultValue();
        }
        Object raw = yaml.get(path);
        T value = key.parse(raw);
        // Clamping is tried only when parsing fails; it yields null unless the key is flagged
        // clamped, which leads to the default branch below.
        T clamped = value == null ? key.clamp(raw) : null;
        if (clamped != null) {
            logger.warning(name + ": " + path + " must be " + key.expected() + " but is " + describe(raw)
                    + "; using " + clamped);
            invalid.add(path);
            return clamped;
        }
        if (value == null) {
            logger.warning(name + ": " + path + " must be " + key.expected() + " but is " + describe(raw)
                    + "; using the default " + key.defaultValue());
            invalid.add(path);
            return key.defaultValue();
        }
        return value;
    }

    private <T> void add(YamlConfiguration yaml, ConfigKey<T> key) {
        String path = key.path();
        // For "a.b.c" this visits "a", then "a.b", so each missing parent section is created with
        // its own comment before the leaf.
        for (int dot = path.indexOf('.'); dot >= 0; dot = path.indexOf('.', dot + 1)) {
            String section = path.substring(0, dot);
            if (!yaml.contains(section)) {
                List<String> comment = spaced(yaml, section, spec.sectionComment(section));
                yaml.createSection(section);
                yaml.setComments(section, comment);
            }
        }
        List<String> comment = spaced(yaml, path, key.comment());
        // write turns the default into its YAML form, such as "#RRGGBB" for a color; a map default
        // becomes a section so its entries are nested.
        Object value = key.write(key.defaultValue());
        if (value instanceof Map<?, ?> map) {
            yaml.createSection(path, map);
        } else {
            yaml.set(path, value);
        }
        yaml.setComments(path, comment);
    }

    // A top-level entry after others gets a blank line above its comment.
    private static List<String> spaced(YamlConfiguration yaml, String path, List<String> comment) {
        // Only top-level paths get the extra line, and only once the file already holds keys, so
        // the first entry of a new file has none.
        if (path.indexOf('.') < 0 && !yaml.getKeys(false).isEmpty()) {
            List<String> lines = new ArrayList<>(comment.size() + 1);
            lines.add(null);
            lines.addAll(comment);
            return lines;
        }
        return comment;
    }

    private static @Nullable String scalarAncestor(YamlConfiguration yaml, String path) {
        // Walks the parents from the shortest, so the outermost one holding a plain value is the
        // one named in the warning.
        for (int dot = path.indexOf('.'); dot >= 0; dot = path.indexOf('.', dot + 1)) {
            String parent = path.substring(0, dot);
            if (yaml.contains(parent) && !yaml.isConfigurationSection(parent)) {
                return parent;
            }
        }
        return null;
    }

    /**
     * Sections and lists are named by kind instead of being printed in full inside a warning.
     */
    private static String describe(Object raw) {
        if (raw instanceof ConfigurationSection) {
            return "a section";
        }
        if (raw instanceof List) {
            return "a list";
        }
        return "'" + raw + "'";
    }

    static ConfigValues values(Map<ConfigKey<?>, Object> values) {
        // The copy keeps the read map's later changes out of the snapshot; lookups match the exact
        // key instances the spec listed.
        Map<ConfigKey<?>, Object> copy = Collections.unmodifiableMap(new IdentityHashMap<>(values));
        return new ConfigValues() {
            @Override
            public <T> @NotNull T get(@NotNull ConfigKey<T> key) {
                Object value = copy.get(key);
                // A key missing from the snapshot throws instead of handing back null as a value.
                if (value == null) {
                    throw new IllegalArgumentException(key.path() + " is not a key of this config");
                }
                return (T) value;
            }
        };
    }
}
