// Stand-in for CraftEngine's LocationUtils (CraftEngine), written from MachineEngine's callers; not the real library.
package net.momirealms.craftengine.bukkit.util;

import net.momirealms.craftengine.core.world.BlockPos;

import org.jetbrains.annotations.NotNull;

/**
 * Moves positions between their game and CraftEngine forms (the same in the stand-in world).
 */
public final class LocationUtils {

    public static @NotNull BlockPos fromBlockPos(@NotNull Object minecraftPos) {
        return (BlockPos) minecraftPos;
    }

    public static @NotNull Object toBlockPos(@NotNull BlockPos pos) {
        return pos;
    }
}
