// Stand-in for CraftEngine's WorldlyContainerHolder (CraftEngine), written from MachineEngine's callers; not the real library.
package net.momirealms.craftengine.core.block.behavior;

/**
 * A behavior whose block is a container for hoppers.
 */
public interface WorldlyContainerHolder {

    /**
     * @return the game's container of the block, or null
     */
    Object getContainer(Object thisBlock, Object[] args);
}
