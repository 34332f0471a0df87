// Stand-in for CraftEngine's BlockEntityController (CraftEngine), written from MachineEngine's callers; not the real library.
package net.momirealms.craftengine.core.block.entity;

import java.util.function.Consumer;

import net.momirealms.craftengine.core.block.ImmutableBlockState;
import net.momirealms.craftengine.core.block.entity.render.element.BlockEntityElement;
import net.momirealms.craftengine.core.block.entity.tick.BlockEntityTicker;
import net.momirealms.craftengine.core.item.Item;
import net.momirealms.craftengine.core.world.CEWorld;
import net.momirealms.craftengine.libraries.nbt.CompoundTag;

import org.jetbrains.annotations.Nullable;

/**
 * One behavior's part of a block entity: its data, lifecycle, ticker and elements. Every hook does nothing by
 * default.
 *
 * <p>On a block entity's start: {@link #loadCustomData} (when saved data exists), {@link #onLoad},
 * {@link #createBlockEntityTicker}, then {@link #loadCustomDataFromItem} (when placed from an item).
 */
public abstract class BlockEntityController {

    protected final BlockEntity blockEntity;

    protected BlockEntityController(BlockEntity blockEntity) {
        this.blockEntity = blockEntity;
    }

    public boolean hasElement() {
        return false;
    }

    public void gatherElements(Consumer<BlockEntityElement> consumer) {
    }

    /**
     * Reads the block entity's saved data (shared by all its controllers).
     */
    public void loadCustomData(CompoundTag data) {
    }

    /**
     * Writes into the block entity's data (shared by all its controllers).
     */
    public void saveCustomData(CompoundTag data) {
    }

    public void onLoad() {
    }

    /**
     * The block entity leaves memory with its block in place.
     */
    public void onUnload() {
    }

    /**
     * The block is removed.
     */
    public void onRemove() {
    }

    /**
     * The block was placed from the item.
     */
    public void loadCustomDataFromItem(Item item) {
    }

    /**
     * The block is about to take the new state of the same block.
     */
    public void preBlockStateChange(ImmutableBlockState newState) {
    }

    /**
     * @return the ticker run each server tick, or null for none
     */
    public <C extends BlockEntityController> @Nullable BlockEntityTicker<C> createBlockEntityTicker(CEWorld world,
            ImmutableBlockState state) {
        return null;
    }

    /**
     * @return the ticker, to return from {@link #createBlockEntityTicker}
     */
    protected <C extends BlockEntityController> BlockEntityTicker<C> createTickerHelper(BlockEntityTicker<C> ticker) {
        return ticker;
    }
}
