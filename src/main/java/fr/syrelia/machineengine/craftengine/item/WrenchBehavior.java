package fr.syrelia.machineengine.craftengine.item;

import fr.syrelia.machineengine.api.item.MachineTool;
import fr.syrelia.machineengine.api.paper.MachineBlocks;
import fr.syrelia.machineengine.api.paper.PaperItemBehavior;
import fr.syrelia.machineengine.api.world.Direction;
import fr.syrelia.machineengine.api.world.WorldPosition;

import net.momirealms.craftengine.core.item.behavior.ItemBehaviorFactory;

import org.bukkit.block.Block;
import org.jetbrains.annotations.NotNull;

/**
 * A wrench: use it on a side of a transport to cycle that side's mode.
 */
public final class WrenchBehavior extends PaperItemBehavior implements MachineTool {

    public static final ItemBehaviorFactory<WrenchBehavior> FACTORY = (pack, path, id, section) -> new WrenchBehavior();

    /** Cycles the clicked side; a click that reaches no transport is left to others. */
    @Override
    protected boolean use(final @NotNull Use use) {
        final Block block = use.block();
        final MachineBlocks blocks = MachineBlocks.current();
        if (block == null || use.face() == null || blocks == null) return false;
        return blocks.cycleTransportSide(WorldPosition.of(block.getWorld().getKey(),
                block.getX(), block.getY(), block.getZ()), Direction.valueOf(use.face().name())) != null;
    }
}
