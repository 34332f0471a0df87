// Stand-in for Bukkit's MemorySection (Paper/Bukkit API), written from MachineEngine's callers; not the real library.
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A section held in memory: its values in file order, nested sections as values, and the comments of its keys.
 */
public class MemorySection implements ConfigurationSection {

    private final Map<String, Object> map = new LinkedHashMap<>();
    private final Map<String, List<String>> comments = new LinkedHashMap<>();

    /**
     * The section holding the last key of the path. Missing sections on the way are created when
     * {@code create} is set (a value in the way is replaced), else the answer is null.
     */
    private @Nullable MemorySection holder(String path, boolean create) {
        MemorySection section = this;
        int start = 0;
        for (int dot = path.indexOf('.'); dot >= 0; start = dot + 1, dot = path.indexOf('.', start)) {
            String key = path.substring(start, dot);
            if (section.map.get(key) instanceof MemorySection next) {
                section = next;
            } else if (create) {
                MemorySection next = new MemorySection();
                section.map.put(key, next);
                section = next;
            } else {
                return null;
            }
        }
        return section;
    }

    private static String last(String path) {
        return path.substring(path.lastIndexOf('.') + 1);
    }

    @Override
    public @NotNull Set<String> getKeys(boolean deep) {
        return getValues(deep).keySet();
    }

    @Override
    public @NotNull Map<String, Object> getValues(boolean deep) {
        Map<String, Object> values = new LinkedHashMap<>();
        map.forEach((key, value) -> {
            values.put(key, value);
            if (deep && value instanceof MemorySection section) {
                section.getValues(true).forEach((path, nested) -> values.put(key + "." + path, nested));
            }
        });
        return values;
    }

    @Override
    public @Nullable Object get(@NotNull String path) {
        MemorySection section = holder(path, false);
        return section == null ? null : section.map.get(last(path));
    }

    /**
     * Sets the value at the path, creating the sections on the way; null removes it.
     */
    public void set(@NotNull String path, @Nullable Object value) {
        MemorySection section = holder(path, value != null);
        if (value != null) {
            section.map.put(last(path), value);
        } else if (section != null) {
            section.map.remove(last(path));
            section.comments.remove(last(path));
        }
    }

    /**
     * @return an empty section set at the path
     */
    public @NotNull MemorySection createSection(@NotNull String path) {
        MemorySection section = new MemorySection();
        set(path, section);
        return section;
    }

    /**
     * @return a section set at the path, holding the map's entries (nested maps become sections)
     */
    public @NotNull MemorySection createSection(@NotNull String path, @NotNull Map<?, ?> map) {
        MemorySection section = createSection(path);
        section.setAll(map);
        return section;
    }

    /**
     * Sets each entry of the map, nested maps as sections.
     */
    protected void setAll(@NotNull Map<?, ?> map) {
        map.forEach((key, value) -> {
            if (value instanceof Map<?, ?> nested) {
                createSection(String.valueOf(key), nested);
            } else {
                set(String.valueOf(key), value);
            }
        });
    }

    /**
     * Sets the comment lines written above the path's key; a null line is a blank line.
     */
    public void setComments(@NotNull String path, @NotNull List<String> lines) {
        MemorySection section = holder(path, false);
        if (section != null) section.comments.put(last(path), lines);
    }

    /**
     * @return the comment lines above the path's key; empty when it has none
     */
    public @NotNull List<String> getComments(@NotNull String path) {
        MemorySection section = holder(path, false);
        return section == null ? List.of() : section.comments.getOrDefault(last(path), List.of());
    }
}
