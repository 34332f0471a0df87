// Stand-in for CraftEngine's EntityBlock (CraftEngine), written from MachineEngine's callers; not the real library.
package net.momirealms.craftengine.core.block.behavior;

import net.momirealms.craftengine.core.block.entity.BlockEntity;
import net.momirealms.craftengine.core.block.entity.BlockEntityController;

/**
 * A behavior whose block has a block entity, on which it keeps one controller.
 */
public interface EntityBlock {

    BlockEntityController createBlockEntityController(BlockEntity blockEntity);

    /**
     * Tells the behavior the id its controller has on every block entity of the block.
     */
    void initControllerId(int id);
}
