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
public interface InteractEntityContext {

    @Nullable Player getPlayer();

    @NotNull InteractionHand getHand();

    /**
     * @return the entity clicked, or null
     */
    @Nullable Entity getTarget();
}
