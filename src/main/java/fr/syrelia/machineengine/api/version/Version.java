package fr.syrelia.machineengine.api.version;

import java.util.Comparator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A {@code major.minor.patch} version with an optional pre-release marker, such as {@code 1.4.0}
 * or {@code 1.4.0-beta.2}. Missing minor or patch parts read as 0, so {@code 1.4} is {@code 1.4.0}.
 *
 * <p>Versions order by their numbers; a pre-release sorts before the same numbers without one.</p>
 *
 * @param major      major number
 * @param minor      minor number
 * @param patch      patch number
 * @param preRelease pre-release marker without its dash, or null for a release
 */
public record Version(int major, int minor, int patch, @Nullable String preRelease) implements Comparable<Version> {

    private static final Comparator<Version> ORDER = Comparator.comparingInt(Version::major)
            .thenComparingInt(Version::minor)
            .thenComparingInt(Version::patch)
            .thenComparing(Version::preRelease, Comparator.nullsLast(Comparator.<String>naturalOrder()));

    /**
     * Parses a version such as {@code 1.4.0}, {@code 1.4} or {@code 1.4.0-SNAPSHOT}.
     *
     * @param text version text
     * @return parsed version
     * @throws IllegalArgumentException if the text is not a version
     */
    public static @NotNull Version parse(final @NotNull String text) {
        final int dash = text.indexOf('-');
        final String[] parts = (dash < 0 ? text : text.substring(0, dash)).split("\\.", -1);
        if (parts.length > 3) {
            throw new IllegalArgumentException("Invalid version: '" + text + "'");
        }
        final int[] values = new int[3];
        for (int i = 0; i < parts.length; i++) {
            // A part that is not a number throws NumberFormatException, an IllegalArgumentException.
            values[i] = Integer.parseInt(parts[i]);
        }
        return new Version(values[0], values[1], values[2], dash < 0 ? null : text.substring(dash + 1));
    }

    /**
     * Returns this version without its pre-release marker.
     *
     * @return the release version of the same numbers
     */
    public @NotNull Version base() {
        return this.preRelease == null ? this : new Version(this.major, this.minor, this.patch, null);
    }

    @Override
    public int compareTo(final @NotNull Version other) {
        return ORDER.compare(this, other);
    }

    @Override
    public @NotNull String toString() {
        // For example "1.4.0" or "1.4.0-beta.2".
        return this.major + "." + this.minor + "." + this.patch + (this.preRelease == null ? "" : "-" + this.preRelease);
    }
}
