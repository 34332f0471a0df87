// Stand-in for Bukkit's PlayerBucketEmptyEvent (Paper/Bukkit API), written from MachineEngine's callers; not the real library.
package org.bukkit.event.player;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Fired when a player pours a bucket out.
 */
public class PlayerBucketEmptyEvent extends PlayerBucketEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    public PlayerBucketEmptyEvent(@NotNull Player player, @NotNull Block block, @NotNull Material bucket,
            @Nullable ItemStack itemStack, @NotNull EquipmentSlot hand) {
        super(player, block, bucket, itemStack, hand);
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    public static @NotNull HandlerList getHandlerList() {
        return HANDLERS;
    }
}
