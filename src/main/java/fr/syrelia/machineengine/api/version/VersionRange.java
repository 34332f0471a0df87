package fr.syrelia.machineengine.api.version;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A set of {@link Version}s. Compatibility against the API as well as validation of the
 * dependencies between addons is achieved by comparing a {@code Version} to a {@code VersionRange}.
 *
 * <p>Accepted grammars:</p>
 * <ul>
 *   <li>{@code *} or empty: any version.</li>
 *   <li>{@code 1.4.0}: {@code 1.4.0} or anything later (pre-release suffix ignored).</li>
 *   <li>{@code [1.4.0,2.0.0)}: a standard range; brackets are inclusive, parentheses exclusive,
 *       either bound may be empty to leave that side open.</li>
 * </ul>
 */
public record VersionRange(@Nullable Version lower, boolean lowerInclusive, @Nullable Version upper, boolean upperInclusive) {

    /**
     * The range matching every version.
     */
    public static final VersionRange ANY = new VersionRange(null, false, null, false);

    /**
     * Parses a range expression in the grammar described by the class documentation.
     *
     * @param text range expression
     * @return parsed range
     * @throws IllegalArgumentException if the expression is malformed
     */
    public static @NotNull VersionRange parse(final @NotNull String text) {
        // Trimming lets padded input parse like unpadded input, but the error messages quote the
        // caller's untrimmed text.
        final String expression = text.trim();
        if (expression.isEmpty() || expression.equals("*")) {
            return ANY;
        }
        final char first = expression.charAt(0);
        // Anything not opening with a bracket or parenthesis is read as a bare version. Bounds go
        // through base() like the version tested in contains, so both sides compare the same way.
        if (first != '[' && first != '(') {
            // Bare version: inclusive lower bound, no upper bound.
            return new VersionRange(Version.parse(expression).base(), true, null, false);
        }
        final char last = expression.charAt(expression.length() - 1);
        if (last != ']' && last != ')') {
            throw new IllegalArgumentException("Unterminated version range: '" + text + "'");
        }
        // Strips the enclosing bracket characters. For example, "[,]" leaves the body "," so both
        // bounds are open.
        final String body = expression.substring(1, expression.length() - 1);
        final int comma = body.indexOf(',');
        // Without a comma only "[x]" is accepted, because an exact version needs both bounds
        // inclusive.
        if (comma < 0) {
            if (first == '[' && last == ']') {
                final Version exact = Version.parse(body).base();
                return new VersionRange(exact, true, exact, true);
            }
            throw new IllegalArgumentException("A single-version range must be written [x]: '" + text + "'");
        }
        // Only the first comma splits the body. An empty side becomes a null bound, and its
        // inclusive flag is then ignored by contains.
        final String lowerText = body.substring(0, comma).trim();
        final String upperText = body.substring(comma + 1).trim();
        return new VersionRange(
                lowerText.isEmpty() ? null : Version.parse(lowerText).base(),
                first == '[',
                upperText.isEmpty() ? null : Version.parse(upperText).base(),
                last == ']'
        );
    }

    /**
     * Indicates whether this range contains the given version; the pre-release marker of the
     * tested version is ignored.
     *
     * @param version version to test
     * @return {@code true} when contained
     */
    public boolean contains(final @NotNull Version version) {
        final Version candidate = version.base();
        if (this.lower != null) {
            final int comparison = candidate.compareTo(this.lower);
            // A version equal to an exclusive bound is rejected. For example, "(1.0.0,2.0.0)"
            // excludes both 1.0.0 and 2.0.0.
            if (comparison < 0 || (comparison == 0 && !this.lowerInclusive)) {
                return false;
            }
        }
        if (this.upper != null) {
            final int comparison = candidate.compareTo(this.upper);
            if (comparison > 0 || (comparison == 0 && !this.upperInclusive)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public @NotNull String toString() {
        // ANY, and a parsed "[,]", both print as "*".
        if (this.lower == null && this.upper == null) {
            return "*";
        }
        // The upper bound is null here, so the lower bound is non-null. A bare-version range such
        // as 1.4.0 prints as "1.4.0+".
        if (this.upper == null && this.lowerInclusive) {
            return this.lower + "+";
        }
        return (this.lowerInclusive ? "[" : "(") + (this.lower == null ? "" : this.lower) + ','
                + (this.upper == null ? "" : this.upper) + (this.upperInclusive ? "]" : ")");
    }
}
