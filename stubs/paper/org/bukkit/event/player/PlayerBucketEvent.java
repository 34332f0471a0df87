// Stand-in for Bukkit's PlayerBucketEvent (Paper/Bukkit API), written from MachineEngine's callers; not the real library.
package org.bukkit.event.player;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A player using a bucket on a block; cancelling it leaves block and bucket as they were.
 */
public abstract class PlayerBucketEvent extends PlayerEvent implements Cancellable {

    private final Block block;
    private final Material bucket;
    private final EquipmentSlot hand;
    private @Nullable ItemStack itemStack;
    private boolean cancelled;

    protected PlayerBucketEvent(@NotNull Player player, @NotNull Block block, @NotNull Material bucket,
            @Nullable ItemStack itemStack, @NotNull EquipmentSlot hand) {
        super(player);
        this.block = block;
        this.bucket = bucket;
        this.itemStack = itemStack;
        this.hand = hand;
    }

    /**
     * @return the block the fluid is poured into or taken from
     */
    public final @NotNull Block getBlock() {
        return block;
    }

    /**
     * @return the bucket in hand before the event
     */
    public @NotNull Material getBucket() {
        return bucket;
    }

    public @NotNull EquipmentSlot getHand() {
        return hand;
    }

    /**
     * @return the item the player holds afterwards
     */
    public @Nullable ItemStack getItemStack() {
        return itemStack;
    }

    public void setItemStack(@Nullable ItemStack itemStack) {
        this.itemStack = itemStack;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
