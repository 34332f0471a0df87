// Stand-in for CraftEngine's BlockStateUtils (CraftEngine), written from MachineEngine's callers; not the real library.
package net.momirealms.craftengine.bukkit.util;

import net.momirealms.craftengine.core.block.ImmutableBlockState;

import org.jetbrains.annotations.NotNull;

/**
 * Block state helpers.
 */
public final class BlockStateUtils {

    /**
     * @return the block a game state belongs to (in the stand-in world, the custom block's definition)
     */
    public static @NotNull Object getBlockOwner(@NotNull Object minecraftState) {
        return ((ImmutableBlockState) minecraftState).owner().value();
    }
}
