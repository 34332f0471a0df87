// Stand-in for CraftEngine's WorldlyContainer (CraftEngine), written from MachineEngine's callers; not the real library.
package net.momirealms.craftengine.core.world;

import net.momirealms.craftengine.core.item.Item;
import net.momirealms.craftengine.core.util.Direction;

/**
 * A container whose slots hoppers reach through given faces.
 */
public interface WorldlyContainer {

    int[] getSlotsForFace(Direction face);

    boolean canPlaceItemThroughFace(int slot, Item item, Direction face);

    boolean canTakeItemThroughFace(int slot, Item item, Direction face);
}
