// Stand-in for CraftEngine's Platform (CraftEngine), written from MachineEngine's callers; not the real library.
package net.momirealms.craftengine.core.plugin;

import org.jetbrains.annotations.NotNull;

/**
 * What CraftEngine asks of the server it runs on.
 */
public interface Platform {

    /**
     * @return the game's container backed by the CraftEngine container (in the stand-in world, the container
     *         itself)
     */
    @NotNull Object createContainer(@NotNull Object container);
}
