// Stand-in for CraftEngine's World (CraftEngine), written from MachineEngine's callers; not the real library.
package net.momirealms.craftengine.core.world;

import net.momirealms.craftengine.core.block.ImmutableBlockState;

import org.jetbrains.annotations.NotNull;

/**
 * A world seen by CraftEngine.
 */
public interface World {

    /**
     * @return the platform world (a Bukkit world)
     */
    @NotNull Object platformWorld();

    /**
     * @return the game's world (in the stand-in, the Bukkit world too)
     */
    @NotNull Object minecraftWorld();

    /**
     * @return where the custom blocks of the world are kept
     */
    @NotNull CEWorld storageWorld();

    /**
     * Sets a custom block state.
     *
     * @param flags {@code 1} notifies the neighbours, {@code 2} sends the change to clients
     */
    void setBlockState(int x, int y, int z, @NotNull ImmutableBlockState state, int flags);
}
