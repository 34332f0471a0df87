// Stand-in for CraftEngine's BlockEntity (CraftEngine), written from MachineEngine's callers; not the real library.
package net.momirealms.craftengine.core.block.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.momirealms.craftengine.core.block.ImmutableBlockState;
import net.momirealms.craftengine.core.block.behavior.BlockBehavior;
import net.momirealms.craftengine.core.block.behavior.EntityBlock;
import net.momirealms.craftengine.core.block.entity.render.element.BlockEntityElement;
import net.momirealms.craftengine.core.block.entity.tick.BlockEntityTicker;
import net.momirealms.craftengine.core.entity.player.Player;
import net.momirealms.craftengine.core.item.Item;
import net.momirealms.craftengine.core.world.BlockPos;
import net.momirealms.craftengine.core.world.CEWorld;
import net.momirealms.craftengine.libraries.nbt.CompoundTag;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The block entity of one custom block: one controller per {@link EntityBlock} behavior of the block, in order,
 * so a controller's id is its behavior's index among them.
 */
public final class BlockEntity {

    public final BlockEntityControllers controller = new BlockEntityControllers();

    private final CEWorld world;
    private final BlockPos pos;
    private volatile ImmutableBlockState state;
    private final List<Runnable> tickers = new ArrayList<>();

    public BlockEntity(@NotNull CEWorld world, @NotNull BlockPos pos, @NotNull ImmutableBlockState state) {
        this.world = world;
        this.pos = pos;
        this.state = state;
        for (BlockBehavior behavior : state.owner().value().behaviors()) {
            if (behavior instanceof EntityBlock entityBlock) {
                controller.add(entityBlock.createBlockEntityController(this));
            }
        }
    }

    public @Nullable CEWorld world() {
        return world;
    }

    public @NotNull BlockPos pos() {
        return pos;
    }

    public @NotNull ImmutableBlockState blockState() {
        return state;
    }

    /**
     * Takes a new state of the same block, telling the controllers first.
     */
    public void setBlockState(@NotNull ImmutableBlockState state) {
        controller.all().forEach(controller -> controller.preBlockStateChange(state));
        this.state = state;
    }

    /**
     * Brings the block entity to life: saved data, load, tickers, the item it was placed from, then its elements
     * are shown to the players tracking it.
     */
    public void start(@Nullable CompoundTag data, @Nullable Item placedFrom) {
        for (BlockEntityController each : controller.all()) {
            if (data != null) {
                each.loadCustomData(data);
            }
            each.onLoad();
            addTicker(each);
            if (placedFrom != null) {
                each.loadCustomDataFromItem(placedFrom);
            }
        }
        world.trackedPlayers(pos).forEach(this::show);
    }

    private <C extends BlockEntityController> void addTicker(C controller) {
        BlockEntityTicker<C> ticker = controller.createBlockEntityTicker(world, state);
        if (ticker != null) {
            tickers.add(() -> ticker.tick(world, pos, state, controller));
        }
    }

    public void tick() {
        tickers.forEach(Runnable::run);
    }

    /**
     * @return the data of every controller
     */
    public @NotNull CompoundTag save() {
        CompoundTag data = new CompoundTag();
        controller.all().forEach(each -> each.saveCustomData(data));
        return data;
    }

    /**
     * The block is removed: its elements are hidden and its controllers told.
     */
    public void remove() {
        world.trackedPlayers(pos).forEach(this::hide);
        controller.all().forEach(BlockEntityController::onRemove);
        tickers.clear();
    }

    /**
     * The block entity leaves memory with its block in place.
     */
    public void unload() {
        controller.all().forEach(BlockEntityController::onUnload);
        tickers.clear();
    }

    public void show(@NotNull Player player) {
        elements(element -> element.show(player));
    }

    public void hide(@NotNull Player player) {
        elements(element -> element.hide(player));
    }

    private void elements(Consumer<BlockEntityElement> action) {
        controller.all().stream().filter(BlockEntityController::hasElement).forEach(each -> each.gatherElements(action));
    }
}
