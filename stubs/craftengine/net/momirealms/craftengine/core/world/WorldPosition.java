// Stand-in for CraftEngine's WorldPosition (CraftEngine), written from MachineEngine's callers; not the real library.
package net.momirealms.craftengine.core.world;

import org.jetbrains.annotations.NotNull;

/**
 * A point in a world.
 */
public record WorldPosition(@NotNull World world, double x, double y, double z) {
}
