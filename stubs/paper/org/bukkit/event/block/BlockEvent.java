// Stand-in for Bukkit's BlockEvent (Paper/Bukkit API), written from MachineEngine's callers; not the real library.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Event;
import org.jetbrains.annotations.NotNull;

/**
 * An event about one block.
 */
public abstract class BlockEvent extends Event {

    protected final Block block;

    protected BlockEvent(@NotNull Block block) {
        this.block = block;
    }

    public final @NotNull Block getBlock() {
        return block;
    }
}
