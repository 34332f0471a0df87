// Stand-in for Bukkit's FluidCollisionMode (Paper/Bukkit API), written from MachineEngine's callers; not the real library.
package org.bukkit;

/**
 * Whether a ray stops at fluids.
 */
public enum FluidCollisionMode {
    /** Every fluid stops it. */
    ALWAYS
}
