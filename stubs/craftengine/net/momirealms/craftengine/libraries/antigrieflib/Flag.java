// Stand-in for CraftEngine's anti-grief library (CraftEngine), written from MachineEngine's callers; not the real library.
package net.momirealms.craftengine.libraries.antigrieflib;

/**
 * What a player asks a protection to do.
 */
public enum Flag {
    OPEN_CONTAINER
}
