// Stand-in for Bukkit's Color (Paper/Bukkit API), written from MachineEngine's callers; not the real library.
package org.bukkit;

import org.jetbrains.annotations.NotNull;

/**
 * An opaque RGB color.
 */
public final class Color {

    private final int rgb;

    private Color(int rgb) {
        this.rgb = rgb;
    }

    /**
     * @param rgb the color as 0xRRGGBB
     */
    public static @NotNull Color fromRGB(int rgb) {
        return new Color(rgb);
    }

    public static @NotNull Color fromRGB(int red, int green, int blue) {
        return fromRGB(red << 16 | green << 8 | blue);
    }

    /**
     * @return the color as 0xRRGGBB
     */
    public int asRGB() {
        return rgb;
    }
}
