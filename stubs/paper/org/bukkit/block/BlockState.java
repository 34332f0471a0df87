// Stand-in for Bukkit's BlockState (Paper/Bukkit API), written from MachineEngine's callers; not the real library.
package org.bukkit.block;

import org.bukkit.Material;
import org.jetbrains.annotations.NotNull;

/**
 * The state of a block, with what its block entity holds.
 */
public interface BlockState {

    @NotNull Material getType();
}
