// Stand-in for Bukkit's BlockData (Paper/Bukkit API), written from MachineEngine's callers; not the real library.
package org.bukkit.block.data;

import org.bukkit.Material;
import org.jetbrains.annotations.NotNull;

/**
 * The state of a block; the sub-interfaces add the properties a state has.
 */
public interface BlockData {

    @NotNull Material getMaterial();
}
