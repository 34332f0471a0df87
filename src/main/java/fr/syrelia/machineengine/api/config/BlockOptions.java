package fr.syrelia.machineengine.api.config;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The `options` block of one machine.
 *
 * <p>It overrides the defaults an addon gave to that machine. A value that cannot be read
 * falls back to the default instead of stopping the server, and is reported once.
 */
public final class BlockOptions {

    /** The options of a machine that has none. */
    public static final BlockOptions EMPTY = new BlockOptions("", Map.of(), Map.of(), Map.of(), message -> {
    });

    private final String where;
    private final Map<String, Object> options;
    private final Map<String, Long> capacities;
    private final Map<String, Long> rates;
    private final Consumer<String> warnings;
    /**
     * Caches each parsed option by path, so a later get() neither parses again nor warns again.
     * The concurrent maps let several threads read one instance.
     */
    private final Map<String, Object> cached = new ConcurrentHashMap<>();
    /**
     * Paths already reported; add() returns false on a repeat, which suppresses the second
     * warning.
     */
    private final Set<String> warned = ConcurrentHashMap.newKeySet();

    private BlockOptions(String where, Map<String, Object> options, Map<String, Long> capacities,
                         Map<String, Long> rates, Consumer<String> warnings) {
        this.where = where;
        this.options = options;
        this.capacities = capacities;
        this.rates = rates;
        this.warnings = warnings;
    }

    /**
     * Reads the options of one machine.
     *
     * @param where    names the block in a warning
     * @param options  its `options` map, or null when absent
     * @param storages its `storages` map, or null when absent
     * @param warnings receives a message per option that cannot be used
     * @return the read view, or {@link #EMPTY} when nothing is set
     */
    public static @NotNull BlockOptions of(@NotNull String where,
                                           @Nullable Map<String, ?> options,
                                           @Nullable Map<String, ?> storages,
                                           @NotNull Consumer<String> warnings) {
        return of(where, options, storages, null, warnings);
    }

    /**
     * Reads the options of one machine, its storages and its ports.
     *
     * @param where    names the block in a warning
     * @param options  its `options` map, or null when absent
     * @param storages its `storages` map, or null when absent
     * @param ports    its `ports` map, or null when absent
     * @param warnings receives a message per option that cannot be used
     * @return the read view, or {@link #EMPTY} when nothing is set
     */
    public static @NotNull BlockOptions of(@NotNull String where,
                                           @Nullable Map<String, ?> options,
                                           @Nullable Map<String, ?> storages,
                                           @Nullable Map<String, ?> ports,
                                           @NotNull Consumer<String> warnings) {
        Objects.requireNonNull(where);
        Objects.requireNonNull(warnings);
        Map<String, Long> capacities = numbers(where, "storages", "capacity", storages, warnings);
        Map<String, Long> rates = numbers(where, "ports", "rate", ports, warnings);
        // Copied, so later changes to the caller's map do not reach this view.
        Map<String, Object> copy = options == null ? Map.of() : Map.copyOf(options);
        // Nothing set means nothing can warn, so the shared EMPTY stands in and this block's name
        // and warning sink are dropped.
        if (copy.isEmpty() && capacities.isEmpty() && rates.isEmpty()) {
            return EMPTY;
        }
        return new BlockOptions(where, copy, capacities, rates, warnings);
    }

    private static Map<String, Long> numbers(String where, String section, String field,
                                             @Nullable Map<String, ?> entries,
                                             Consumer<String> warnings) {
        if (entries == null) {
            return Map.of();
        }
        // Capacity and rate must be at least 1. The default 1 only has to pass ConfigKey's own
        // check and is never returned, because a missing or bad value is skipped instead.
        ConfigKey<Long> number = ConfigKey.whole(field, 1L, 1L, Long.MAX_VALUE);
        Map<String, Long> parsed = new LinkedHashMap<>();
        entries.forEach((id, raw) -> {
            // An entry that is not a map, or has no such field, gives null and is warned about
            // like a bad value.
            Object value = raw instanceof Map<?, ?> map ? map.get(field) : null;
            // This key is not clamped, so an out-of-range number is rejected, not pinned to a
            // bound.
            Long read = number.parse(value);
            if (read == null) {
                warnings.accept(where + ": " + section + "." + id + "." + field + " must be "
                        + number.expected() + " but is " + value + "; using the machine's own");
            } else {
                parsed.put(id, read);
            }
        });
        return Map.copyOf(parsed);
    }

    /**
     * Reads one setting once and keeps the result; a value that cannot be used falls back
     * to the clamped value or the default, with one warning per path.
     *
     * @param key the setting
     * @param <T> its value's type
     * @return the value, or the default
     */
    public <T> @NotNull T get(@NotNull ConfigKey<T> key) {
        // Skips the cache when there are no options, so EMPTY never fills its map and never warns.
        if (options.isEmpty()) {
            return key.defaultValue();
        }
        // The cache is keyed by path, so keys that share a path share the first one's result.
        // read() never returns null, so every path is cached after its first read.
        return (T) cached.computeIfAbsent(key.path(), path -> read(key));
    }

    /**
     * @param storage  the storage's id
     * @param fallback the value used when the block does not set one
     * @return the capacity this block gives to {@code storage}
     */
    public long capacity(@NotNull String storage, long fallback) {
        Long capacity = capacities.get(storage);
        return capacity != null ? capacity : fallback;
    }

    /**
     * @param port     the port's id
     * @param fallback the rate used when the block does not set one
     * @return the rate this block gives to {@code port}
     */
    public long portRate(@NotNull String port, long fallback) {
        Long rate = rates.get(port);
        return rate != null ? rate : fallback;
    }

    /**
     * @return whether this block changes nothing
     */
    public boolean isEmpty() {
        return options.isEmpty() && capacities.isEmpty() && rates.isEmpty();
    }

    private <T> T read(ConfigKey<T> key) {
        // A missing setting takes the default without a warning.
        Object raw = lookup(key.path());
        if (raw == null) {
            return key.defaultValue();
        }
        T value = key.parse(raw);
        if (value != null) {
            return value;
        }
        // Null unless the key was made with clamped() and is a number key.
        T clamped = key.clamp(raw);
        String path = "options." + key.path();
        if (clamped != null) {
            warn(path, path + " must be " + key.expected() + " but is " + raw + "; using " + clamped);
            return clamped;
        }
        warn(path, path + " must be " + key.expected() + " but is " + raw
                + "; using the default " + key.defaultValue());
        return key.defaultValue();
    }

    private @Nullable Object lookup(String path) {
        Object node = options;
        // Each dot-separated part goes one map level down. A non-map met on the way gives null, so
        // the default applies. Example: "a.b" on {a: 5} gives null.
        for (String part : path.split("\\.")) {
            if (!(node instanceof Map<?, ?> map)) {
                return null;
            }
            node = map.get(part);
        }
        return node;
    }

    private void warn(String path, String message) {
        // Warns at most once per path, however often the value is read.
        if (warned.add(path)) {
            warnings.accept(where + ": " + message);
        }
    }

    @Override
    public String toString() {
        return "BlockOptions[" + where + "]";
    }
}
