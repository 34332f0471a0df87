// Stand-in for CraftEngine's ItemProcessor (CraftEngine), written from MachineEngine's callers; not the real library.
package net.momirealms.craftengine.core.item.processor;

import net.momirealms.craftengine.core.item.ItemBuildContext;

/**
 * Changes an item as it is built.
 */
public interface ItemProcessor {

    /**
     * Changes {@link ItemBuildContext#item()}.
     */
    void apply(ItemBuildContext context);
}
