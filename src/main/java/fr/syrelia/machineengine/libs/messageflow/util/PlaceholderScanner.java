package fr.syrelia.machineengine.libs.messageflow.util;

import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Single-pass {@code %KEY%} scanner.
 * <p>
 * Walks the template once and asks for each key it finds; when none of them
 * resolve, the string is returned as is, without allocation.
 */
public final class PlaceholderScanner {

    private PlaceholderScanner() {
    }

    /**
     * Callback invoked for each {@code %KEY%} the template contains.
     */
    @FunctionalInterface
    public interface Resolver {

        /**
         * Resolves the placeholder <b>name</b> (the text between the two
         * {@code %}).
         *
         * @param start index in the template of the opening {@code %}
         * @return the replacement, or {@code null} to keep {@code %KEY%}
         */
        @Nullable String resolve(@NotNull String key, int start);

    }

    /**
     * Replaces every resolvable {@code %KEY%} and leaves the rest untouched.
     *
     * @return the template itself when nothing resolved
     */
    public static @NotNull String replace(@NotNull String input, @NotNull Resolver resolver) {
        // With no '%' at all, the same instance is returned.
        int start = input.indexOf('%');
        if (start < 0) {
            return input;
        }
        StringBuilder builder = null;
        int copied = 0;
        int end;
        // Loop invariant: start is a candidate opening '%', and copied is the first index not yet
        // appended to builder.
        while ((end = input.indexOf('%', start + 1)) >= 0) {
            // An empty key ("%%") never reaches the resolver and is treated as unresolved.
            String value = end > start + 1
                    ? resolver.resolve(input.substring(start + 1, end), start) : null;
            if (value == null) {
                // Unresolved: move on to the next candidate opening '%'.
                start = next(input, start, end);
                if (start < 0) {
                    break;
                }
                continue;
            }
            if (builder == null) {
                // The builder is created on the first resolved key only. The extra 16 chars are
                // slack for replacements longer than their keys.
                builder = new StringBuilder(input.length() + 16);
            }
            builder.append(input, copied, start).append(value);
            copied = end + 1;
            // Scanning resumes after the closing '%', so a closing '%' never reopens a key and
            // replacement text is never rescanned.
            if ((start = input.indexOf('%', copied)) < 0) {
                break;
            }
        }
        if (builder == null) {
            return input;
        }
        // Appends the tail after the last replacement.
        return builder.append(input, copied, input.length()).toString();
    }

    /**
     * Tells whether any {@code %KEY%} of the template passes the test, with
     * no building at all.
     */
    public static boolean anyKey(@NotNull String input, @NotNull Predicate<String> test) {
        int start = input.indexOf('%');
        while (start >= 0) {
            int end = input.indexOf('%', start + 1);
            if (end < 0) {
                return false;
            }
            if (end > start + 1 && test.test(input.substring(start + 1, end))) {
                return true;
            }
            start = next(input, start, end);
        }
        return false;
    }

    /**
     * Next scan position after the {@code %} at {@code start}, closing at
     * {@code end}.
     * <p>
     * When no space lies between the two ends, the pair is skipped and the
     * scan resumes at the next {@code %} after {@code end}. When a space
     * separates them, the opening {@code %} is taken as a plain character and
     * {@code end} becomes the next opening candidate.
     */
    private static int next(@NotNull String input, int start, int end) {
        // Example "50% off %NAME%": start=2, end=8, and the space at 7 lies between them, so 8
        // becomes the next opener and NAME is found. For "%%", end == start+1, so the second '%'
        // becomes the next opener.
        if (end > start + 1 && input.lastIndexOf(' ', end) < start) {
            return input.indexOf('%', end + 1);
        }
        return end;
    }

}
