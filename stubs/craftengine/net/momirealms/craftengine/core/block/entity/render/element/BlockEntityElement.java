// Stand-in for CraftEngine's BlockEntityElement (CraftEngine), written from MachineEngine's callers; not the real library.
package net.momirealms.craftengine.core.block.entity.render.element;

import net.momirealms.craftengine.core.entity.player.Player;

/**
 * Something a block entity shows to the players near it, made of client-only entities.
 */
public interface BlockEntityElement {

    void show(Player player);

    void hide(Player player);
}
