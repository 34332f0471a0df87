// Stand-in for Bukkit's ConfigurationSection (Paper/Bukkit API), written from MachineEngine's callers; not the real library.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A section of a configuration: named values, where a value can be a nested section. Paths join the names with
 * dots ({@code a.b.c}).
 */
public interface ConfigurationSection {

    /**
     * @param deep whether the keys of nested sections are listed too, as dotted paths
     * @return the keys, in file order
     */
    @NotNull Set<String> getKeys(boolean deep);

    /**
     * @param deep whether the values of nested sections are listed too, under dotted paths
     * @return the values by key, in file order
     */
    @NotNull Map<String, Object> getValues(boolean deep);

    /**
     * @return the value at the path, or null
     */
    @Nullable Object get(@NotNull String path);

    default boolean contains(@NotNull String path) {
        return get(path) != null;
    }

    default boolean isConfigurationSection(@NotNull String path) {
        return get(path) instanceof ConfigurationSection;
    }

    default @Nullable String getString(@NotNull String path) {
        return getString(path, null);
    }

    /**
     * @return the value at the path as text (a section or a list gives the default)
     */
    default @Nullable String getString(@NotNull String path, @Nullable String def) {
        Object value = get(path);
        return value == null || value instanceof ConfigurationSection || value instanceof List ? def : value.toString();
    }

    /**
     * @return the number at the path as an int, or the default
     */
    default int getInt(@NotNull String path, int def) {
        return get(path) instanceof Number number ? number.intValue() : def;
    }

    /**
     * @return the boolean at the path, or the default
     */
    default boolean getBoolean(@NotNull String path, boolean def) {
        return get(path) instanceof Boolean bool ? bool : def;
    }

    /**
     * @return the scalars of the list at the path as texts; empty when there is no list
     */
    default @NotNull List<String> getStringList(@NotNull String path) {
        List<String> texts = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object element : list) {
                if (element != null && !(element instanceof Map) && !(element instanceof List)) {
                    texts.add(element.toString());
                }
            }
        }
        return texts;
    }
}
