// Stand-in for CraftEngine's ConfigSection (CraftEngine), written from MachineEngine's callers; not the real library.
package net.momirealms.craftengine.core.plugin.config;

import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A section of a configuration file: its values by key and its path in the file.
 */
public final class ConfigSection {

    private final String path;
    private final Map<String, Object> values;

    public ConfigSection(@NotNull String path, @NotNull Map<String, Object> values) {
        this.path = path;
        this.values = values;
    }

    public @NotNull Set<String> keySet() {
        return values.keySet();
    }

    public @NotNull Map<String, Object> values() {
        return values;
    }

    /**
     * @return the child section, or null when the key holds no section
     */
    @SuppressWarnings("unchecked")
    public @Nullable ConfigSection getSection(@NotNull String key) {
        return values.get(key) instanceof Map<?, ?> map ? new ConfigSection(assemblePath(key), (Map<String, Object>) map) : null;
    }

    /**
     * @return the dotted path of the key in its file
     */
    public @NotNull String assemblePath(@NotNull String key) {
        return path.isEmpty() ? key : path + "." + key;
    }

    public @Nullable String getString(@NotNull String key, @Nullable String fallback) {
        Object value = values.get(key);
        return value == null ? fallback : value.toString();
    }

    /**
     * @throws KnownResourceException when the key is missing or empty
     */
    public @NotNull String getNonEmptyString(@NotNull String key) {
        String value = getString(key, null);
        if (value == null || value.isEmpty()) {
            throw new KnownResourceException("resource.argument.missing", assemblePath(key));
        }
        return value;
    }

    /**
     * @throws KnownResourceException with the node when the key is missing
     */
    public @NotNull ConfigValue getNonNullValue(@NotNull String key, @NotNull String node) {
        Object value = values.get(key);
        if (value == null) {
            throw new KnownResourceException(node, assemblePath(key));
        }
        return new ConfigValue(assemblePath(key), value);
    }

    public boolean getBoolean(@NotNull String key, boolean fallback) {
        Object value = values.get(key);
        return value == null ? fallback : Boolean.parseBoolean(value.toString());
    }

    public int getInt(@NotNull String key, int fallback) {
        return (int) getLong(key, fallback);
    }

    public long getLong(@NotNull String key, long fallback) {
        return values.containsKey(key) ? getNonNullValue(key, "resource.argument.type.long").getAsLong() : fallback;
    }
}
