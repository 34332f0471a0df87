// Stand-in for CraftEngine's InteractEntityContext (CraftEngine), written from MachineEngine's callers; not the real library.
package net.momirealms.craftengine.core.world.context;

import net.momirealms.craftengine.core.entity.Entity;
import net.momirealms.craftengine.core.entity.player.InteractionHand;
import net.momirealms.craftengine.core.entity.player.Player;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A right click with an item on an entity.
 */
public class InteractEntityContext {

    private final @Nullable Player player;
    private final InteractionHand hand;
    private final @Nullable Entity target;

    public InteractEntityContext(@Nullable Player player, @NotNull InteractionHand hand, @Nullable Entity target) {
        this.player = player;
        this.hand = hand;
        this.target = target;
    }

    public @Nullable Player getPlayer() {
        return player;
    }

    public @NotNull InteractionHand getHand() {
        return hand;
    }

    /**
     * @return the entity clicked, or null
     */
    public @Nullable Entity getTarget() {
        return target;
    }
}
