// Stand-in for CraftEngine's CEChunk (CraftEngine), written from MachineEngine's callers; not the real library.
package net.momirealms.craftengine.core.world.chunk;

import java.util.List;

import net.momirealms.craftengine.core.entity.player.Player;
import net.momirealms.craftengine.core.world.CEWorld;

import org.jetbrains.annotations.NotNull;

/**
 * A loaded chunk of a world.
 */
public final class CEChunk {

    private final CEWorld world;

    public CEChunk(@NotNull CEWorld world) {
        this.world = world;
    }

    /**
     * @return the players whose clients hold the chunk: in the stand-in world, every player in the world
     */
    public @NotNull List<Player> getTrackedBy() {
        return world.players();
    }
}
