// Stand-in for CraftEngine's Entity (CraftEngine), written from MachineEngine's callers; not the real library.
package net.momirealms.craftengine.core.entity;

import org.jetbrains.annotations.NotNull;

/**
 * An entity seen by CraftEngine.
 */
public interface Entity {

    /**
     * @return the platform entity (a Bukkit entity)
     */
    @NotNull Object platformEntity();
}
