/*
 * Checks how VersionRange.parse reads range strings and how contains judges a parsed Version
 * against them: inclusive and exclusive bounds, open ends, the "*" and bare-version short forms,
 * single-version ranges, pre-release versions at the bounds, and rejection of malformed ranges
 * with IllegalArgumentException.
 */
package fr.syrelia.machineengine.api.version;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class VersionRangeTest {

    private static boolean contains(String range, String version) {
        return VersionRange.parse(range).contains(Version.parse(version));
    }

    @Test
    void bracketsIncludeAndParenthesesExcludeTheirBound() {
        assertTrue(contains("[1.0.0,2.0.0)", "1.0.0"));
        assertTrue(contains("[1.0.0,2.0.0)", "1.9.9"));
        assertFalse(contains("[1.0.0,2.0.0)", "2.0.0"));
        assertFalse(contains("(1.0.0,2.0.0]", "1.0.0"));
        assertTrue(contains("(1.0.0,2.0.0]", "2.0.0"));
        assertFalse(contains("(1.0.0,2.0.0]", "2.0.1"));
        assertFalse(contains("[1.0.0,2.0.0]", "0.9.9"));
    }

    @Test
    void openEndsAndShortForms() {
        // An empty side leaves that end unbounded, so "[1.0,)" has no upper limit and "(,2.0]" no
        // lower one; a two-part version such as 1.0 is accepted as a bound.
        assertTrue(contains("[1.0,)", "99.0.0"));
        assertTrue(contains("(,2.0]", "0.0.0"));
        assertTrue(contains("*", "0.0.1"));
        // A bare version means that version or later.
        assertTrue(contains("1.4", "1.4.0"));
        assertFalse(contains("1.4", "1.3.9"));
        // [x] is that version only.
        assertTrue(contains("[1.2.0]", "1.2.0"));
        assertFalse(contains("[1.2.0]", "1.2.1"));
    }

    @Test
    void preReleaseMarkerIsIgnoredAtTheEdges() {
        // 1.0.0-beta sorts before 1.0.0 and 2.0.0-rc before 2.0.0, yet both count as their release.
        assertTrue(contains("[1.0.0,2.0.0)", "1.0.0-beta"));
        assertFalse(contains("[1.0.0,2.0.0)", "2.0.0-rc.1"));
    }

    /**
     * Each string breaks one rule: an unclosed bracket, parentheses around a single version, a
     * non-numeric bound, a non-numeric version part, and a version with four parts.
     */
    @ParameterizedTest
    @ValueSource(strings = {"[1.0.0,2.0.0", "(1.0.0)", "[a,2.0]", "[1.0,2.x)", "1.0.0.0"})
    void malformedRangesAreRejected(String range) {
        assertThrows(IllegalArgumentException.class, () -> VersionRange.parse(range));
    }
}
