package fr.syrelia.machineengine.api.paper;

import net.momirealms.craftengine.core.entity.player.InteractionHand;
import net.momirealms.craftengine.core.entity.player.InteractionResult;
import net.momirealms.craftengine.core.item.behavior.ItemBehavior;
import net.momirealms.craftengine.core.world.BlockPos;
import net.momirealms.craftengine.core.world.context.InteractEntityContext;
import net.momirealms.craftengine.core.world.context.UseOnContext;

import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A right-click behavior of a catalog item, seen through Bukkit types. Only main-hand uses by a player are forwarded.
 */
public abstract class PaperItemBehavior extends ItemBehavior
{
    /**
     * A use with the item.
     *
     * @param player the player using the item
     * @param item the held item
     * @param block the block looked at, or {@code null} for a use in the air
     * @param face the face of the block hit, {@code null} for a use in the air
     * @param sneaking whether the player is sneaking
     */
    public record Use(@NotNull Player player, @NotNull ItemStack item, @Nullable Block block,
        @Nullable BlockFace face, boolean sneaking)
    {

        /**
         * @return whether the use targets a block
         */
        public boolean onBlock()
        {
            return this.block != null;
        }

    }

    /**
     * Called on a right-click with the item.
     *
     * @param use the use
     * @return {@code true} to cancel the vanilla use
     */
    protected boolean use(@NotNull Use use)
    {
        return false;
    }

    /**
     * Called on a right-click with the item on an entity.
     *
     * @param player the player
     * @param item the held item
     * @param target the entity targeted
     * @return {@code true} to cancel the vanilla use
     */
    protected boolean useOnEntity(@NotNull Player player, @NotNull ItemStack item, @NotNull Entity target)
    {
        return false;
    }

    @Override
    public final InteractionResult useOnBlock(UseOnContext context)
    {
        // Uses that are not by a player or not in the main hand return PASS, so the subclass never
        // sees them.
        if (context.getPlayer() == null || context.getHand() != InteractionHand.MAIN_HAND)
        {
            return InteractionResult.PASS;
        }
        // The platform player is cast to the Bukkit Player. The held item is then read from the
        // main-hand slot.
        Player player = (Player) context.getPlayer().platformPlayer();
        BlockPos pos = context.getClickedPos();
        Block block = ((World) context.getLevel().platformWorld()).getBlockAt(pos.x(), pos.y(), pos.z());
        // The face is mapped by constant name. valueOf throws if the name has no BlockFace
        // counterpart.
        BlockFace face = BlockFace.valueOf(context.getClickedFace().name());
        // The secondary-use flag is what becomes sneaking.
        return result(use(new Use(player, player.getInventory().getItemInMainHand(), block, face,
            context.isSecondaryUseActive())));
    }

    /**
     * A use in the air passes null block and face, so Use.onBlock is false.
     */
    public final InteractionResult use(net.momirealms.craftengine.core.world.World world,
        net.momirealms.craftengine.core.entity.player.@Nullable Player player, InteractionHand hand)
    {
        if (player == null || hand != InteractionHand.MAIN_HAND)
        {
            return InteractionResult.PASS;
        }
        Player bukkit = (Player) player.platformPlayer();
        return result(use(new Use(bukkit, bukkit.getInventory().getItemInMainHand(), null, null,
            player.isSecondaryUseActive())));
    }

    public final InteractionResult useOnEntity(InteractEntityContext context)
    {
        // A use without a target entity also returns PASS.
        if (context.getPlayer() == null || context.getTarget() == null
            || context.getHand() != InteractionHand.MAIN_HAND)
        {
            return InteractionResult.PASS;
        }
        Player player = (Player) context.getPlayer().platformPlayer();
        return result(useOnEntity(player, player.getInventory().getItemInMainHand(),
            (Entity) context.getTarget().platformEntity()));
    }

    private static InteractionResult result(boolean handled)
    {
        // true cancels the use. false returns PASS, so other handling continues.
        return handled ? InteractionResult.SUCCESS_AND_CANCEL : InteractionResult.PASS;
    }

}
