// Stand-in for CraftEngine's BlockStateWrapper (CraftEngine), written from MachineEngine's callers; not the real library.
package net.momirealms.craftengine.core.block;

import org.jetbrains.annotations.NotNull;

/**
 * A custom state as the game registers it: its registry id and the game's state object (in the stand-in world,
 * the custom state itself).
 */
public record BlockStateWrapper(int registryId, @NotNull Object minecraftState) {
}
