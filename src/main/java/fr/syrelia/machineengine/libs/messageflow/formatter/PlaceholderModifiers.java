package fr.syrelia.machineengine.libs.messageflow.formatter;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.DoubleFunction;
import java.util.function.Function;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Registry of named placeholder modifiers, applied after a placeholder is
 * resolved, e.g. {@code <player.name.upper>}, {@code <money.2f>},
 * {@code <amount.int.comma>} (chain with {@code .}).
 *
 * <p>Built-in modifiers cover the common case — {@code upper}, {@code lower}, {@code 2f},
 * {@code comma}, {@code default:x}, {@code add:5}, {@code plural:kill:kills}.
 * Third-party code can {@linkplain #register(String, Modifier) register} more.
 * A segment that does not itself start a registered modifier is glued back onto the
 * previous segment, so dotted arguments such as {@code add:1.5} stay whole; an unknown
 * modifier leaves the placeholder unresolved.
 */
public final class PlaceholderModifiers {

    /**
     * Shared empty argument array. As a toArray target it only fixes the element type, so a
     * non-empty argument list still gets a new array of its own size.
     */
    private static final String[] NO_ARGS = new String[0];
    /**
     * Caps the width `pad` may request. A larger width throws, and apply turns that into an
     * unresolved placeholder.
     */
    private static final int MAX_PAD = 256;

    /**
     * A named modifier. Arguments after {@code :} are split again on {@code :}, so
     * {@code <x.plural:kill:kills:0:kills>} passes {@code {kill, kills, 0, kills}}.
     */
    @FunctionalInterface
    public interface Modifier {

        /**
         * Applies this modifier to the resolved value.
         *
         * @param value the value (already transformed by the modifiers before it)
         * @param args the arguments declared after {@code :} on this modifier
         * @return the transformed value, or null to leave the whole placeholder unresolved
         */
        @Nullable
        String apply(@NotNull String value, @NotNull String[] args);
    }

    /**
     * Concurrent so modifiers can be registered while other threads run chains. Keys are always
     * stored lowercased.
     */
    private static final Map<String, Modifier> MODIFIERS = new ConcurrentHashMap<>();

    static {
        // text
        register("upper", (value, args) -> value.toUpperCase(Locale.ROOT));
        register("lower", (value, args) -> value.toLowerCase(Locale.ROOT));
        // Upper-cases the first character and lower-cases the rest: "hELLO" becomes "Hello". An
        // empty value is returned as is, because substring(0, 1) would throw on it.
        register("capitalize", (value, args) -> value.isEmpty() ? value
                : value.substring(0, 1).toUpperCase(Locale.ROOT) + value.substring(1).toLowerCase(Locale.ROOT));
        register("trim", (value, args) -> value.trim());
        register("length", (value, args) -> String.valueOf(value.length()));
        register("empty", (value, args) -> String.valueOf(value.isBlank()));
        // Uses the same parsing as the numeric modifiers, so "1,5" reports true.
        register("isnumber", (value, args) -> String.valueOf(parseNumber(value) != null));
        register("safe", (value, args) -> {
            StringBuilder out = new StringBuilder(value.length());
            for (int i = 0; i < value.length(); i++) {
                char c = value.charAt(i);
                // Drops ';', '&', '§', CR and LF. Every other character is kept in its original
                // order.
                if (c != ';' && c != '&' && c != '§' && c != '\r' && c != '\n') out.append(c);
            }
            return out.toString();
        });
        // Only a blank value is replaced. With no argument, the value passes through unchanged.
        register("default", (value, args) -> value.isBlank() && args.length > 0 ? args[0] : value);
        register("max", (value, args) -> {
            // "max:3" turns "abcdef" into "abc". A missing, non-numeric or negative argument
            // throws, and apply reports that as unresolved.
            int n = Integer.parseInt(args[0]);
            return value.length() <= n ? value : value.substring(0, n);
        });
        register("pad", (value, args) -> {
            int width = Integer.parseInt(args[0]);
            if (width > MAX_PAD) throw new IllegalArgumentException("pad width over " + MAX_PAD + ": " + width);
            // Left-pads with zeros: "pad:5" turns "42" into "00042". A width at or below the
            // value's length, including a negative one, leaves the value unchanged.
            return "0".repeat(Math.max(0, width - value.length())) + value;
        });

        // numbers
        register("int", numeric(number -> String.valueOf((long) number)));
        register("round", numeric(number -> String.valueOf(Math.round(number))));
        register("floor", numeric(number -> String.valueOf((long) Math.floor(number))));
        register("ceil", numeric(number -> String.valueOf((long) Math.ceil(number))));
        register("abs", numeric(number -> formatNumber(Math.abs(number))));
        register("negative", numeric(number -> String.valueOf(number < 0D)));
        // Truncates before testing, so 3.9 is checked as 3 and gives false.
        register("even", numeric(number -> String.valueOf((long) number % 2L == 0L)));
        // Locale.US keeps '.' as the decimal separator whatever the JVM default locale is.
        register("0f", numeric(number -> String.format(Locale.US, "%.0f", number)));
        register("1f", numeric(number -> String.format(Locale.US, "%.1f", number)));
        register("2f", numeric(number -> String.format(Locale.US, "%.2f", number)));
        register("3f", numeric(number -> String.format(Locale.US, "%.3f", number)));
        // Whole numbers are grouped without decimals: 1234567 gives "1,234,567". Other values keep
        // two decimals: 1234.5 gives "1,234.50".
        register("comma", numeric(number -> number == Math.rint(number)
                ? String.format(Locale.US, "%,d", (long) number)
                : String.format(Locale.US, "%,.2f", number)));
        register("add_one", numeric(number -> formatNumber(number + 1)));
        register("remove_one", numeric(number -> formatNumber(number - 1)));
        register("add", (value, args) -> {
            // A missing argument throws and is reported as unresolved. "add:1.5" arrives here
            // whole only because "5" is not a modifier name.
            Double number = parseNumber(value), operand = parseNumber(args[0]);
            return number == null || operand == null ? null : formatNumber(number + operand);
        });
        register("sub", (value, args) -> {
            Double number = parseNumber(value), operand = parseNumber(args[0]);
            return number == null || operand == null ? null : formatNumber(number - operand);
        });
        register("plural", (value, args) -> {
            Double number = parseNumber(value);
            // With two arguments the forms are singular and plural: "plural:kill:kills" gives
            // "kill" for 1 and -1, and "kills" for 0. With three or more, the forms are zero, one
            // and other, and any arguments past the third are ignored.
            if (number == null || args.length < 2) return null;
            if (args.length >= 3) return number == 0D ? args[0] : Math.abs(number) == 1D ? args[1] : args[2];
            return Math.abs(number) == 1D ? args[0] : args[1];
        });
    }

    private PlaceholderModifiers() {}

    /**
     * Registers (or overrides) a modifier, case-insensitive. The name cannot contain
     * {@code .} or {@code :} — those delimit modifier chains and their arguments
     * (they would be unreachable).
     *
     * @param name the modifier name used in placeholders
     * @param modifier the modifier to register
     */
    public static void register(@NotNull String name, @NotNull Modifier modifier) {
        Preconditions.checkNotNull(name, "name cannot be null");
        // '.' and ':' are rejected because apply splits on them, so such a name could never be
        // looked up.
        Preconditions.checkArgument(!name.isBlank() && name.indexOf('.') < 0 && name.indexOf(':') < 0,
                "name cannot be blank or contain '.' or ':'");
        Preconditions.checkNotNull(modifier, "modifier cannot be null");
        // Lowercasing here and in get makes names case-insensitive. A later registration under the
        // same name replaces the earlier one.
        MODIFIERS.put(name.toLowerCase(Locale.ROOT), modifier);
    }

    /**
     * Returns a registered modifier.
     *
     * @param name the modifier name, case-insensitive
     * @return the modifier, or null
     */
    @Nullable
    public static Modifier get(@NotNull String name) {
        return MODIFIERS.get(name.toLowerCase(Locale.ROOT));
    }

    /**
     * Resolves a possibly modified key against a lookup function: the key as a whole
     * key first; when it does not match (as defined by the lookup), the longest
     * resolvable prefix is applied, then its modifier chain in order. A nested key such
     * as {@code money.format} therefore wins over treating {@code format} as a modifier,
     * while {@code money.2f} or {@code player.name.upper} resolve the base and apply
     * {@linkplain #apply(String, String) the chain}.
     *
     * @param key the raw key from a tag or tag-shaped placeholder, arguments excluded
     * @param lookup resolves a key to its value, or null when unknown
     * @return the resolved value, or null when neither the key nor a prefixed form resolves
     */
    @Nullable
    public static String resolve(@NotNull String key, @NotNull Function<String, String> lookup) {
        // The whole key is tried first, so a real key such as "money.format" is never read as a
        // base plus a modifier.
        String direct = lookup.apply(key);
        if (direct != null) return direct;
        // Prefixes are tried from the longest down: "player.name.upper" tries "player.name" with
        // chain "upper", then "player" with chain "name.upper". dot > 0 keeps the base non-empty.
        // The first prefix that resolves decides the result, so if its chain fails, null is
        // returned without trying shorter prefixes.
        for (int dot = key.lastIndexOf('.'); dot > 0; dot = key.lastIndexOf('.', dot - 1)) {
            String value = lookup.apply(key.substring(0, dot));
            if (value != null) return apply(value, key.substring(dot + 1));
        }
        return null;
    }

    /**
     * The longest prefix of the key accepted by the predicate — the whole key first,
     * then each shorter dotted prefix. The suffix is the modifier chain
     * (see {@link #apply(String, String)}).
     *
     * @param key the raw key
     * @param exists whether a dotted (or whole) key exists
     * @return the base key, or null when no prefix exists
     */
    @Nullable
    public static String baseKey(@NotNull String key, @NotNull Predicate<String> exists) {
        // Same prefix order as resolve, but only the base key is reported.
        if (exists.test(key)) return key;
        for (int dot = key.lastIndexOf('.'); dot > 0; dot = key.lastIndexOf('.', dot - 1)) {
            String base = key.substring(0, dot);
            if (exists.test(base)) return base;
        }
        return null;
    }

    /**
     * Applies a {@code .}-separated chain of modifiers (with {@code :} arguments) to a
     * value, in order. A segment that does not start with a registered modifier is
     * glued back onto the previous segment as part of its arguments.
     *
     * @param value the resolved value
     * @param chain the modifier chain, e.g. {@code upper} or {@code 2f.default:0}
     * @return the transformed value, or null when any modifier is unknown, returns null or throws
     */
    @Nullable
    public static String apply(@NotNull String value, @NotNull String chain) {
        List<String> segments = split(chain, '.');
        String current = value;
        // i is advanced inside the body. An argument segment that is itself a modifier name is not
        // glued: "add:1.2f" runs as "add:1" followed by "2f".
        for (int i = 0; i < segments.size(); ) {
            String segment = segments.get(i++);
            // glue argument-looking segments back onto the running modifier
            while (i < segments.size() && !isModifier(segments.get(i))) segment += "." + segments.get(i++);
            int colon = segment.indexOf(':');
            // The first segment is looked up case-insensitively.
            Modifier modifier = get(colon < 0 ? segment : segment.substring(0, colon));
            if (modifier == null) return null;
            // Empty parts are kept: "plural:a::c" passes {a, "", c}, and "default:" passes {""}.
            String[] args = colon < 0 ? NO_ARGS : split(segment.substring(colon + 1), ':').toArray(NO_ARGS);
            try {
                // Any runtime failure in a modifier, such as a bad number or a missing argument,
                // leaves the placeholder unresolved instead of propagating.
                current = modifier.apply(current, args);
            } catch (RuntimeException ex) {
                return null;
            }
            if (current == null) return null;
        }
        return current;
    }

    private static boolean isModifier(@NotNull String segment) {
        int colon = segment.indexOf(':');
        String name = colon < 0 ? segment : segment.substring(0, colon);
        // Only lowercase names count here. In "upper.LOWER", "LOWER" is glued onto "upper", and
        // the lookup of "upper.lower" then fails.
        return name.equals(name.toLowerCase(Locale.ROOT)) && get(name) != null;
    }

    @NotNull
    private static List<String> split(@NotNull String text, char separator) {
        List<String> parts = new ArrayList<>(4);
        int start = 0, index;
        // Empty parts are kept, including leading and trailing ones: "a..b" gives [a, "", b], and
        // "" gives [""].
        while ((index = text.indexOf(separator, start)) >= 0) {
            parts.add(text.substring(start, index));
            start = index + 1;
        }
        parts.add(text.substring(start));
        return parts;
    }

    @NotNull
    private static Modifier numeric(@NotNull DoubleFunction<String> function) {
        return (value, args) -> {
            // A value that does not parse as a number leaves the placeholder unresolved.
            Double number = parseNumber(value);
            return number == null ? null : function.apply(number);
        };
    }

    @Nullable
    private static Double parseNumber(@NotNull String value) {
        try {
            // Trims and reads ',' as the decimal point, so "1,5" is 1.5, but "1,000" is 1.0.
            // Double.parseDouble also accepts forms such as "NaN", "Infinity" and "1e3".
            return Double.parseDouble(value.trim().replace(',', '.'));
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    @NotNull
    private static String formatNumber(double number) {
        // Whole values below 1e15 print without ".0": 3.0 gives "3". Fractional or larger values
        // use Double.toString: 2.5 gives "2.5", 1e15 gives "1.0E15", and NaN gives "NaN".
        return number == Math.rint(number) && Math.abs(number) < 1e15
                ? String.valueOf((long) number) : String.valueOf(number);
    }
}
