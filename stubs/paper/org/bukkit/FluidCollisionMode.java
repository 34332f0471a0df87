// Stand-in for Bukkit's FluidCollisionMode (Paper/Bukkit API), written from MachineEngine's callers; not the real library.
package org.bukkit;

/**
 * Whether a ray stops at fluids.
 */
public enum FluidCollisionMode {
    /** Fluids are passed through. */
    NEVER,
    /** Only fluid sources stop it. */
    SOURCE_ONLY,
    /** Every fluid stops it. */
    ALWAYS
}
