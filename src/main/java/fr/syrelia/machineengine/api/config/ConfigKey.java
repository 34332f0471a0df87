package fr.syrelia.machineengine.api.config;

import fr.syrelia.machineengine.api.resource.ResourceType;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.bukkit.configuration.ConfigurationSection;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One setting of a config file: where it lives, what it defaults to and what it accepts.
 *
 * <p>The default both fills a missing value and stands for a broken one, so a setting always
 * reads as something usable:
 *
 * <pre>{@code
 * public static final ConfigKey<Long> COCONUTS =
 *         whole("storages.coconuts.capacity", 9216, 64, Long.MAX_VALUE);
 *
 * long capacity = options.get(COCONUTS);
 * }</pre>
 *
 * @param <T> the value read
 */
public final class ConfigKey<T> {

    private final String path;
    private final T defaultValue;
    private final Function<Object, T> parser;
    private final Function<T, Object> writer;
    private final String expected;
    private final List<String> comment;
    private final boolean restartOnly;
    private final @Nullable Function<Object, T> clamp;
    private final boolean clamping;

    private ConfigKey(String path,
                      T defaultValue,
                      Function<Object, T> parser,
                      Function<T, Object> writer,
                      String expected,
                      List<String> comment,
                      boolean restartOnly,
                      @Nullable Function<Object, T> clamp,
                      boolean clamping) {
        this.path = path;
        this.defaultValue = defaultValue;
        this.parser = parser;
        this.writer = writer;
        this.expected = expected;
        this.comment = comment;
        this.restartOnly = restartOnly;
        this.clamp = clamp;
        this.clamping = clamping;
    }

    private static <T> ConfigKey<T> of(String path, T defaultValue,
                                       Function<Object, T> parser,
                                       Function<T, Object> writer,
                                       String expected) {
        return of(path, defaultValue, parser, writer, expected, null);
    }

    private static <T> ConfigKey<T> of(String path, T defaultValue,
                                       Function<Object, T> parser,
                                       Function<T, Object> writer,
                                       String expected, @Nullable Function<Object, T> clamp) {
        // Rejects empty parts so that splitting on dots never yields an empty name. Example:
        // "a..b" throws.
        if (path.isEmpty() || path.startsWith(".") || path.endsWith(".") || path.contains("..")) {
            throw new IllegalArgumentException("invalid config path '" + path + "'");
        }
        Objects.requireNonNull(defaultValue, "defaultValue");
        // The default goes through the writer and parser, so a default out of range fails here,
        // not at load. Example: whole("x", 0, 1, 10) throws.
        if (parser.apply(writer.apply(defaultValue)) == null) {
            throw new IllegalArgumentException("the default of " + path + " must be "
                    + expected + " but is " + defaultValue);
        }
        // New keys have no comment, are not restart-only and do not clamp. comment(),
        // restartOnly() and clamped() return changed copies and leave this key as it is.
        return new ConfigKey<>(path, defaultValue, parser, writer, expected, List.of(), false, clamp, false);
    }

    /**
     * Reads a free-form text. It is never rejected for its content.
     *
     * @param path         the dot-separated path
     * @param defaultValue filled in when the setting is missing
     * @return the key
     */
    public static @NotNull ConfigKey<String> string(@NotNull String path, @NotNull String defaultValue) {
        return of(path, defaultValue, ConfigKey::scalar, value -> value, "text");
    }

    /**
     * Reads an RGB color of six hexadecimal digits.
     *
     * @param path         the dot-separated path
     * @param defaultValue the default, as RGB
     * @return the key
     */
    public static @NotNull ConfigKey<Integer> color(@NotNull String path, int defaultValue) {
        // Masked to 24 bits, so an ARGB default like 0xFF336699 becomes 0x336699 and is written as
        // "#336699".
        return of(path, defaultValue & 0x00FFFFFF,
                raw -> ResourceType.parseColor(scalar(raw)),
                value -> String.format("#%06X", value),
                "a color like \"#RRGGBB\"");
    }

    /**
     * Reads a yes-or-no value.
     *
     * @param path         the dot-separated path
     * @param defaultValue filled in when the setting is missing
     * @return the key
     */
    public static @NotNull ConfigKey<Boolean> bool(@NotNull String path, boolean defaultValue) {
        // Only a real Boolean passes; the text "true" in quotes is rejected.
        return of(path, defaultValue,
                raw -> raw instanceof Boolean value ? value : null,
                value -> value,
                "true or false");
    }

    /**
     * Reads a whole number inside a range.
     *
     * @param path         the dot-separated path
     * @param defaultValue filled in when the setting is missing
     * @param min          the smallest accepted value, included
     * @param max          the greatest accepted value, included
     * @return the key
     */
    public static @NotNull ConfigKey<Integer> integer(@NotNull String path,
                                                      int defaultValue,
                                                      int min,
                                                      int max) {
        return of(path, defaultValue,
                raw -> {
                    // Checked in long against int bounds, so intValue() never truncates.
                    Long value = whole(raw, min, max);
                    return value == null ? null : value.intValue();
                },
                value -> value,
                range("a whole number", min, max, Integer.MIN_VALUE, Integer.MAX_VALUE),
                raw -> {
                    // The result is pinned to int bounds, so intValue() never truncates.
                    Long value = clampWhole(raw, min, max);
                    return value == null ? null : value.intValue();
                });
    }

    /**
     * Reads a whole number inside a range.
     *
     * @param path         the dot-separated path
     * @param defaultValue filled in when the setting is missing
     * @param min          the smallest accepted value, included
     * @param max          the greatest accepted value, included
     * @return the key
     */
    public static @NotNull ConfigKey<Long> whole(@NotNull String path,
                                                 long defaultValue,
                                                 long min,
                                                 long max) {
        return of(path, defaultValue,
                raw -> whole(raw, min, max),
                value -> value,
                range("a whole number", min, max, Long.MIN_VALUE, Long.MAX_VALUE),
                raw -> clampWhole(raw, min, max));
    }

    /**
     * Reads a decimal number inside a range.
     *
     * @param path         the dot-separated path
     * @param defaultValue filled in when the setting is missing
     * @param min          the smallest accepted value, included
     * @param max          the greatest accepted value, included
     * @return the key
     */
    public static @NotNull ConfigKey<Double> decimal(@NotNull String path,
                                                     double defaultValue,
                                                     double min,
                                                     double max) {
        return of(path, defaultValue,
                raw -> {
                    if (!(raw instanceof Number number)) {
                        return null;
                    }
                    double value = number.doubleValue();
                    // Rejects NaN and both infinities.
                    return Double.isFinite(value) && value >= min && value <= max ? value : null;
                },
                value -> value,
                range("a number", min, max, -Double.MAX_VALUE, Double.MAX_VALUE),
                raw -> {
                    // Clamping pins an infinity to the nearer bound but still rejects NaN.
                    // Example: .inf with max 10 gives 10.
                    if (!(raw instanceof Number number) || Double.isNaN(number.doubleValue())) {
                        return null;
                    }
                    return Math.max(min, Math.min(max, number.doubleValue()));
                });
    }

    /**
     * Reads one value of an enumeration. Case is ignored, and spaces and underscores count
     * as dashes.
     *
     * @param path         the dot-separated path
     * @param defaultValue filled in when the setting is missing
     * @param <E>          the enumeration
     * @return the key
     */
    public static <E extends Enum<E>> @NotNull ConfigKey<E> choice(@NotNull String path,
                                                                   @NotNull E defaultValue) {
        // getDeclaringClass still finds the enum when the default constant has its own body.
        Class<E> type = defaultValue.getDeclaringClass();
        String names = Arrays.stream(type.getEnumConstants())
                .map(ConfigKey::enumName)
                .collect(Collectors.joining(", "));
        // The writer is enumName, so the file gets lowercase dashed names that the parser reads
        // back.
        return of(path, defaultValue, raw -> {
            String text = scalar(raw);
            if (text == null) {
                return null;
            }
            for (E constant : type.getEnumConstants()) {
                // Normalises the text before comparing. Example: " Fast_Mode" and "fast mode" both
                // match FAST_MODE.
                if (enumName(constant).equalsIgnoreCase(text.trim().replace('_', '-').replace(' ', '-'))) {
                    return constant;
                }
            }
            return null;
        }, ConfigKey::enumName, "one of: " + names);
    }

    /**
     * Reads a list of whole numbers inside a range.
     *
     * @param path         the dot-separated path
     * @param defaultValue filled in when the setting is missing
     * @param size         the expected number of values, or 0 to accept any
     * @param min          the smallest accepted value, included
     * @param max          the greatest accepted value, included
     * @return the key
     */
    public static @NotNull ConfigKey<List<Long>> wholes(@NotNull String path,
                                                        @NotNull List<Long> defaultValue,
                                                        int size,
                                                        long min,
                                                        long max) {
        String count = size > 0 ? size + " whole numbers" : "a list of whole numbers";
        // A size of 0 accepts any length, including an empty list.
        return of(path, List.copyOf(defaultValue),
                raw -> {
                    if (!(raw instanceof List<?> list) || (size > 0 && list.size() != size)) {
                        return null;
                    }
                    List<Long> values = new ArrayList<>(list.size());
                    for (Object element : list) {
                        Long value = whole(element, min, max);
                        // One bad element rejects the whole list. List keys have no clamp, so
                        // clamped() throws for them.
                        if (value == null) {
                            return null;
                        }
                        values.add(value);
                    }
                    return List.copyOf(values);
                },
                value -> value,
                range(count + ", each", min, max, Long.MIN_VALUE, Long.MAX_VALUE));
    }

    /**
     * Reads a list of free-form texts. The order is kept as written.
     *
     * @param path         the dot-separated path
     * @param defaultValue filled in when the setting is missing
     * @return the key
     */
    public static @NotNull ConfigKey<List<String>> strings(@NotNull String path,
                                                           @NotNull List<String> defaultValue) {
        return of(path, List.copyOf(defaultValue),
                raw -> {
                    if (!(raw instanceof List<?> list)) {
                        return null;
                    }
                    List<String> values = new ArrayList<>(list.size());
                    for (Object element : list) {
                        // A nested list or map as an element rejects the whole list.
                        String text = scalar(element);
                        if (text == null) {
                            return null;
                        }
                        values.add(text);
                    }
                    return List.copyOf(values);
                },
                value -> value,
                "a list of texts");
    }

    /**
     * Reads named free-form texts. The order is kept as written.
     *
     * @param path         the dot-separated path
     * @param defaultValue filled in when the setting is missing
     * @return the key
     */
    public static @NotNull ConfigKey<Map<String, String>> map(@NotNull String path,
                                                              @NotNull Map<String, String> defaultValue) {
        return of(path, ordered(defaultValue),
                raw -> {
                    Map<?, ?> entries;
                    // Accepts both a loaded section and a plain Map; only the top level is read.
                    if (raw instanceof ConfigurationSection section) {
                        entries = section.getValues(false);
                    } else if (raw instanceof Map<?, ?> map) {
                        entries = map;
                    } else {
                        return null;
                    }
                    Map<String, String> values = new LinkedHashMap<>();
                    for (Map.Entry<?, ?> entry : entries.entrySet()) {
                        String text = scalar(entry.getValue());
                        if (text == null) {
                            return null;
                        }
                        // Keys become text, so a numeric YAML key like 1 is stored as "1".
                        values.put(String.valueOf(entry.getKey()), text);
                    }
                    return ordered(values);
                },
                value -> value,
                "a section of 'name: text' entries");
    }

    /**
     * Sets the comment written above this setting when it is created.
     *
     * @param lines the comment lines, in order
     * @return a key with that comment
     */
    public @NotNull ConfigKey<T> comment(@NotNull String... lines) {
        return new ConfigKey<>(path, defaultValue, parser, writer, expected, List.of(lines),
                restartOnly, clamp, clamping);
    }

    /**
     * Marks this setting as taking effect only at start: a reload reports a change to it
     * but keeps the running value.
     *
     * @return a key flagged restart-only
     */
    public @NotNull ConfigKey<T> restartOnly() {
        return new ConfigKey<>(path, defaultValue, parser, writer, expected, comment, true, clamp, clamping);
    }

    /**
     * Keeps a number that is out of range at the closest bound, with a warning, instead of
     * refusing the file's value.
     *
     * @return a key flagged clamped
     * @throws IllegalStateException when the key is not a number key
     */
    public @NotNull ConfigKey<T> clamped() {
        // Only number keys carry a clamp function.
        if (clamp == null) {
            throw new IllegalStateException(path + " is not a number key, so it cannot be clamped");
        }
        return new ConfigKey<>(path, defaultValue, parser, writer, expected, comment, restartOnly, clamp, true);
    }

    /**
     * @return the dot-separated path
     */
    public @NotNull String path() {
        return path;
    }

    /**
     * @return the default of this setting
     */
    public @NotNull T defaultValue() {
        return defaultValue;
    }

    /**
     * @return the comment written above this setting
     */
    public @NotNull List<String> comment() {
        return comment;
    }

    /**
     * @return whether this setting only takes effect at the next start
     */
    public boolean isRestartOnly() {
        return restartOnly;
    }

    /**
     * @return what the setting accepts, spelled for a warning
     */
    public @NotNull String expected() {
        return expected;
    }

    @Nullable T parse(@Nullable Object raw) {
        // A null never reaches a parser, so the parsers need no null check.
        return raw == null ? null : parser.apply(raw);
    }

    @Nullable T clamp(@Nullable Object raw) {
        // Null unless clamped() was called, so an unflagged key never changes a value.
        return clamping && raw != null && clamp != null ? clamp.apply(raw) : null;
    }

    @NotNull Object write(@NotNull T value) {
        return writer.apply(value);
    }

    @Override
    public String toString() {
        return "ConfigKey[" + path + "]";
    }

    private static @Nullable String scalar(@Nullable Object raw) {
        // Lists, maps and sections give null; Character counts as a scalar.
        return raw instanceof String || raw instanceof Number || raw instanceof Boolean
                || raw instanceof Character ? String.valueOf(raw) : null;
    }

    private static @Nullable Long whole(Object raw, long min, long max) {
        long value;
        // Only exact whole types pass directly; a BigInteger is rejected here and pinned to a
        // bound by clampWhole.
        if (raw instanceof Integer || raw instanceof Long || raw instanceof Short || raw instanceof Byte) {
            value = ((Number) raw).longValue();
        } else if (raw instanceof BigInteger) {
            return null;
        } else if (raw instanceof Double || raw instanceof Float) {
            double decimal = ((Number) raw).doubleValue();
            // Beyond 2^53 a double no longer holds every whole number exactly.
            if (decimal != Math.rint(decimal) || Math.abs(decimal) > 9.007199254740992E15) {
                return null;
            }
            // Exact, since the value is whole and within ±2^53. Example: 3.0 gives 3, while 3.5
            // gave null above.
            value = (long) decimal;
        } else {
            return null;
        }
        return value >= min && value <= max ? value : null;
    }

    private static @Nullable Long clampWhole(Object raw, long min, long max) {
        if (raw instanceof BigInteger big) {
            // Any BigInteger is pinned to a bound by its sign alone: negative gives min, otherwise
            // max.
            return big.signum() < 0 ? min : max;
        }
        // Parses over the full long range, then pins the result. Example: 500 in 1..100 gives 100,
        // while 2.5 still gives null.
        Long value = whole(raw, Long.MIN_VALUE, Long.MAX_VALUE);
        return value == null ? null : Math.max(min, Math.min(max, value));
    }

    private static <N extends Comparable<N>> String range(String kind, N min, N max, N lowest, N highest) {
        // A bound equal to the type's extreme is left out of the text. Example: min 1 and max
        // Long.MAX_VALUE read "a whole number of at least 1".
        boolean bottom = min.compareTo(lowest) > 0;
        boolean top = max.compareTo(highest) < 0;
        if (bottom && top) {
            return kind + " from " + min + " to " + max;
        }
        if (bottom) {
            return kind + " of at least " + min;
        }
        if (top) {
            return kind + " of at most " + max;
        }
        return kind;
    }

    private static String enumName(Enum<?> constant) {
        return constant.name().toLowerCase(Locale.ROOT).replace('_', '-');
    }

    private static Map<String, String> ordered(Map<String, String> map) {
        // Unmodifiable, and keeps insertion order so the file order survives.
        return Collections.unmodifiableMap(new LinkedHashMap<>(map));
    }
}
