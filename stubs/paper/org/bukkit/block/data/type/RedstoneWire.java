// Stand-in for Bukkit's RedstoneWire (Paper/Bukkit API), written from MachineEngine's callers; not the real library.
package org.bukkit.block.data.type;

import org.bukkit.block.data.BlockData;

/**
 * The state of redstone dust.
 */
public interface RedstoneWire extends BlockData {

    /**
     * @return the signal strength on the wire, 0 to 15
     */
    int getPower();
}
