// Stand-in for Bukkit's Particle (Paper/Bukkit API), written from MachineEngine's callers; not the real library.
package org.bukkit;

import org.jetbrains.annotations.NotNull;

/**
 * The particles the plugin shows.
 */
public enum Particle {
    /** A colored dot; takes {@link DustOptions}. */
    DUST,
    ELECTRIC_SPARK;

    /**
     * The color and size of a {@link #DUST} particle.
     */
    public static class DustOptions {

        private final Color color;
        private final float size;

        public DustOptions(@NotNull Color color, float size) {
            this.color = color;
            this.size = size;
        }

        public @NotNull Color getColor() {
            return color;
        }

        public float getSize() {
            return size;
        }
    }
}
