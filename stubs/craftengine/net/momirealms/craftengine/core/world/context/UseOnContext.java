// Stand-in for CraftEngine's UseOnContext (CraftEngine), written from MachineEngine's callers; not the real library.
package net.momirealms.craftengine.core.world.context;

import net.momirealms.craftengine.core.entity.player.InteractionHand;
import net.momirealms.craftengine.core.entity.player.Player;
import net.momirealms.craftengine.core.item.Item;
import net.momirealms.craftengine.core.util.Direction;
import net.momirealms.craftengine.core.world.BlockPos;
import net.momirealms.craftengine.core.world.World;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A right click with an item on a block.
 */
public class UseOnContext {

    private final @Nullable Player player;
    private final InteractionHand hand;
    private final World level;
    private final BlockPos clickedPos;
    private final Direction clickedFace;
    private final Item item;

    public UseOnContext(@Nullable Player player, @NotNull InteractionHand hand, @NotNull World level,
            @NotNull BlockPos clickedPos, @NotNull Direction clickedFace, @NotNull Item item) {
        this.player = player;
        this.hand = hand;
        this.level = level;
        this.clickedPos = clickedPos;
        this.clickedFace = clickedFace;
        this.item = item;
    }

    /**
     * @return the item in the hand used, empty for a bare hand
     */
    public @NotNull Item getItem() {
        return item;
    }

    /**
     * @return the player clicking, or null when the use is not by a player
     */
    public @Nullable Player getPlayer() {
        return player;
    }

    public @NotNull InteractionHand getHand() {
        return hand;
    }

    public @NotNull World getLevel() {
        return level;
    }

    public @NotNull BlockPos getClickedPos() {
        return clickedPos;
    }

    public @NotNull Direction getClickedFace() {
        return clickedFace;
    }

    /**
     * @return whether the clicking player makes the secondary use (sneaking)
     */
    public boolean isSecondaryUseActive() {
        return player != null && player.isSecondaryUseActive();
    }
}
