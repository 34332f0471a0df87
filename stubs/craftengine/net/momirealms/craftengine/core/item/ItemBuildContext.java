// Stand-in for CraftEngine's ItemBuildContext (CraftEngine), written from MachineEngine's callers; not the real library.
package net.momirealms.craftengine.core.item;

import org.jetbrains.annotations.Nullable;

/**
 * What an item is built or processed for: the item being processed, when there is one.
 */
public record ItemBuildContext(@Nullable Item item) {

    private static final ItemBuildContext EMPTY = new ItemBuildContext(null);

    public static ItemBuildContext empty() {
        return EMPTY;
    }
}
