// Stand-in for CraftEngine's Player (CraftEngine), written from MachineEngine's callers; not the real library.
package net.momirealms.craftengine.core.entity.player;

import java.util.List;

import net.momirealms.craftengine.core.entity.Entity;
import net.momirealms.craftengine.core.world.BlockPos;

import org.jetbrains.annotations.NotNull;

/**
 * A player seen by CraftEngine.
 */
public interface Player extends Entity {

    /**
     * @return the platform player (a Bukkit player)
     */
    @NotNull Object platformPlayer();

    /**
     * @return whether the player's use is the secondary one (sneaking)
     */
    boolean isSecondaryUseActive();

    /**
     * Sends one packet to the player's client.
     *
     * @param immediately whether to send it without waiting for the next flush
     */
    void sendPacket(@NotNull Object packet, boolean immediately);

    /**
     * Sends packets to the player's client, in order.
     */
    void sendPackets(@NotNull List<Object> packets, boolean immediately);

    /**
     * @return whether the player is close enough to see the elements of the block entity there
     */
    boolean isDynamicBlockEntityVisible(@NotNull BlockPos pos);
}
