package fr.syrelia.machineengine.paper.fluid.client;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/** Picks key colors spread around the hue of a neutral color. */
public final class KeyPalette {

    public static final int MAX_UNIFORM = 48;

    /** The six key colors of vanilla water. */
    public static final int[] VANILLA_WATER_KEYS = {0xAA00FF, 0x80FF00, 0xFFAA00, 0x0000FF, 0x00FF2A, 0xFF0000};

    private KeyPalette() {
    }

    /**
     * Picks {@code configured} key colors: first the candidate farthest from the neutral's chroma,
     * then each time the candidate whose hue angle around the neutral lies farthest from the keys
     * already chosen.
     */
    public static @NotNull List<Integer> choose(int configured, int neutral) {
        // A zero or negative count gives an empty list, before any candidate is built.
        if (configured <= 0) return List.of();

        var center = chroma(neutral);
        var candidates = new ArrayList<Integer>();

        // Every third degree at three saturations gives 360 candidates, all at full brightness,
        // before filtering.
        for (var hue = 0; hue < 360; hue += 3) {
            for (var saturation : new double[] {1.0, 0.85, 0.7}) {
                var color = hsv(hue / 360.0, saturation);
                var dc = chroma(color);

                // Drops candidates whose chroma lies within 0.12 of the neutral's, because their
                // angle around the neutral would be unstable.
                if (Math.hypot(dc[0] - center[0], dc[1] - center[1]) > 0.12) {
                    candidates.add(color);
                }
            }
        }

        var keys = new ArrayList<Integer>();
        var seed = candidates.getFirst();
        // Starts below any real distance, so the first candidate always replaces the placeholder
        // seed.
        var seedDistance = -1.0;

        for (var candidate : candidates) {
            var dc = chroma(candidate);
            var distance = Math.hypot(dc[0] - center[0], dc[1] - center[1]);

            if (distance > seedDistance) {
                seedDistance = distance;
                seed = candidate;
            }
        }

        keys.add(seed);

        while (keys.size() < configured && keys.size() < candidates.size()) {
            var widest = candidates.getFirst();
            var widestGap = -1.0;

            for (var candidate : candidates) {
                var candidateAngle = angle(candidate, center);
                var gap = Double.POSITIVE_INFINITY;

                for (var key : keys) {
                    // Wraps the difference into [-π, π), so 350° against 10° counts as 20°, not
                    // 340°.
                    var separation = floorMod(candidateAngle - angle(key, center) + Math.PI, Math.PI * 2.0) - Math.PI;
                    gap = Math.min(gap, Math.abs(separation));
                }

                if (gap > widestGap) {
                    widestGap = gap;
                    widest = candidate;
                }
            }

            keys.add(widest);
        }

        return keys;
    }

    /** The share cut for a number of keys: larger as more keys are in use. */
    public static double shareCut(int keys) {
        // With six vanilla keys this means up to 12 keys cut at 0.05, 13 to 22 at 0.2, and more at
        // 0.4.
        if (keys <= VANILLA_WATER_KEYS.length + 6) return 0.05;
        if (keys <= 22) return 0.2;

        return 0.4;
    }

    /** Mixes two palette colors, channel-wise; {@code keep} is the weight of {@code a}. */
    public static int mix(int a, int b, double keep) {
        var mixed = 0;

        // Shifts 0, 8 and 16 cover blue, green and red only, so the result never carries an alpha
        // byte. At keep 0.5, channels 255 and 0 give 127.5, which rounds to 128.
        for (var shift = 0; shift <= 16; shift += 8) {
            var channel = ((a >> shift) & 0xFF) * keep + ((b >> shift) & 0xFF) * (1.0 - keep);
            mixed |= (int) Math.round(channel) << shift;
        }

        return mixed;
    }

    private static double[] chroma(int rgb) {
        var red = ((rgb >> 16) & 0xFF) / 255.0;
        var green = ((rgb >> 8) & 0xFF) / 255.0;
        var blue = (rgb & 0xFF) / 255.0;
        var sum = red + green + blue;

        // Black has no chromaticity and is placed at the gray point instead of dividing by zero.
        if (sum == 0.0) return new double[] {1.0 / 3.0, 1.0 / 3.0};

        return new double[] {red / sum, green / sum};
    }

    /** The angle of a color's chroma around the neutral's chroma. */
    private static double angle(int rgb, double[] center) {
        var chroma = chroma(rgb);

        return Math.atan2(chroma[1] - center[1], chroma[0] - center[0]);
    }

    private static double floorMod(double value, double divisor) {
        var result = value % divisor;

        return result < 0 ? result + divisor : result;
    }

    private static int hsv(double hue, double saturation) {
        // The modulo maps hue 1.0, sextant 6, back to red. Hue 0 at saturation 1 gives 0xFF0000.
        var sextant = (int) (hue * 6.0);
        var fraction = hue * 6.0 - sextant;
        var p = 1.0 * (1.0 - saturation);
        var q = 1.0 * (1.0 - saturation * fraction);
        var t = 1.0 * (1.0 - saturation * (1.0 - fraction));
        var rgb = switch (sextant % 6) {
            case 0 -> new double[] {1.0, t, p};
            case 1 -> new double[] {q, 1.0, p};
            case 2 -> new double[] {p, 1.0, t};
            case 3 -> new double[] {p, q, 1.0};
            case 4 -> new double[] {t, p, 1.0};
            default -> new double[] {1.0, p, q};
        };

        return ((int) Math.rint(rgb[0] * 255) << 16) | ((int) Math.rint(rgb[1] * 255) << 8) | (int) Math.rint(rgb[2] * 255);
    }
}
