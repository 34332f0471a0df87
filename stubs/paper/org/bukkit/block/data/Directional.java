// Stand-in for Bukkit's Directional (Paper/Bukkit API), written from MachineEngine's callers; not the real library.
package org.bukkit.block.data;

import org.bukkit.block.BlockFace;
import org.jetbrains.annotations.NotNull;

/**
 * A block state facing one way.
 */
public interface Directional extends BlockData {

    @NotNull BlockFace getFacing();
}
