package fr.syrelia.machineengine.api.resource.fluid;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * How a fluid looks: textures, tint, fog, transparency.
 *
 * @param still      the body texture; may be {@code null}
 * @param flow       the flowing texture; may be {@code null}
 * @param tint       the body color {@code 0xRRGGBB}; {@code null} means no
 *                   explicit tint
 * @param opacity    {@code [0,1]}
 * @param glow       {@code [0,1]} self-lighting
 * @param fog        the fog color {@code 0xRRGGBB}; {@code null} means
 *                   "same as tint"
 * @param frameTime  animation rhythm in game ticks; {@code >= 1}
 */
public record FluidLook(
    @Nullable FluidTexture still,
    @Nullable FluidTexture flow,
    @Nullable Integer tint,
    double opacity,
    double glow,
    @Nullable Integer fog,
    int frameTime
) {

    /**
     * The default look is untextured, with no explicit tint or fog and two-tick frames.
     * FluidType.Builder takes its starting opacity and frameTime from this look.
     */
    public static final FluidLook TINTED_WATER = new FluidLook(
        null,
        null,
        null,
        0.7058823529411765d,
        0.0d,
        null,
        2
    );

    /**
     * Ranges are only enforced here, so bad values set on a builder fail when the look is built.
     */
    public FluidLook {
        if (opacity < 0.0d || opacity > 1.0d) {
            throw new IllegalArgumentException("opacity must be between 0 and 1, got " + opacity);
        }
        if (glow < 0.0d || glow > 1.0d) {
            throw new IllegalArgumentException("glow must be between 0 and 1, got " + glow);
        }
        if (frameTime < 1) {
            throw new IllegalArgumentException("frameTime must be 1 or more, got " + frameTime);
        }
        // Colors are masked to 24 bits, which drops any alpha byte: 0x80FF0000 becomes 0xFF0000.
        tint = tint == null ? null : tint & 0xffffff;
        fog = fog == null ? null : fog & 0xffffff;
    }

    public boolean textured() {
        return still != null || flow != null;
    }

    /**
     * Multiplier for the baked source body: a texture multiplies with white
     * so detail survives, an untextured fluid takes its whole color from the
     * palette.
     */
    public int tintFor(@Nullable Integer palette) {
        if (tint != null) {
            return tint;
        }
        // An explicit tint wins, and the palette is used only when there is no texture. Otherwise
        // the result is white, so with no tint, a still texture and palette 0x3F76E4, this gives
        // 0xFFFFFF.
        if (!textured() && palette != null) {
            return palette;
        }
        return 0xffffff;
    }

    public int fogFor(@Nullable Integer palette) {
        // An unset fog follows the tint fallback. An untextured look with no tint or fog and
        // palette 0x00FF00 gets fog 0x00FF00.
        return fog != null ? fog : tintFor(palette);
    }

    public @NotNull FluidLook withTint(@Nullable Integer tint) {
        // Passing null clears the explicit tint; the constructor masks any new value again.
        return new FluidLook(still, flow, tint, opacity, glow, fog, frameTime);
    }

}
