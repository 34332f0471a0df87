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

        /**
         * The stand-in server draws no particles, so the options are not kept.
         */
        public DustOptions(@NotNull Color color, float size) {
        }
    }
}
