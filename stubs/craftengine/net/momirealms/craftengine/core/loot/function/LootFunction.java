// Stand-in for CraftEngine's LootFunction (CraftEngine), written from MachineEngine's callers; not the real library.
package net.momirealms.craftengine.core.loot.function;

import net.momirealms.craftengine.core.item.Item;
import net.momirealms.craftengine.core.loot.LootContext;

/**
 * Changes a dropped item.
 */
public interface LootFunction {

    /**
     * @return the item to drop instead
     */
    Item apply(Item item, LootContext context);
}
