// Stand-in for Bukkit's MemorySection (Paper/Bukkit API), written from MachineEngine's callers; not the real library.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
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

    @Override
    public void set(@NotNull String path, @Nullable Object value) {
        MemorySection section = holder(path, value != null);
        if (value != null) {
            section.map.put(last(path), value);
        } else if (section != null) {
            section.map.remove(last(path));
            section.comments.remove(last(path));
        }
    }

    @Override
    public @NotNull ConfigurationSection createSection(@NotNull String path) {
        MemorySection section = new MemorySection();
        set(path, section);
        return section;
    }

    @Override
    public @NotNull ConfigurationSection createSection(@NotNull String path, @NotNull Map<?, ?> map) {
        ConfigurationSection section = createSection(path);
        map.forEach((key, value) -> {
            if (value instanceof Map<?, ?> nested) {
                section.createSection(String.valueOf(key), nested);
            } else {
                section.set(String.valueOf(key), value);
            }
        });
        return section;
    }

    @Override
    public void setComments(@NotNull String path, @Nullable List<String> lines) {
        MemorySection section = holder(path, false);
        if (section != null) {
            if (lines == null) {
                section.comments.remove(last(path));
            } else {
                section.comments.put(last(path), new ArrayList<>(lines));
            }
        }
    }

    @Override
    public @NotNull List<String> getComments(@NotNull String path) {
        MemorySection section = holder(path, false);
        return section == null ? List.of() : section.comments.getOrDefault(last(path), List.of());
    }
}
