// Stand-in for CraftEngine's SimpleNetworkItemProcessor (CraftEngine), written from MachineEngine's callers; not the real library.
package net.momirealms.craftengine.core.item.processor;

import net.momirealms.craftengine.core.item.Item;
import net.momirealms.craftengine.core.item.ItemBuildContext;
import net.momirealms.craftengine.core.item.network.ItemPacketSource;
import net.momirealms.craftengine.core.util.Key;

/**
 * A processor applied only to the copy of an item a client is sent, writing one component.
 */
public interface SimpleNetworkItemProcessor extends ItemProcessor {

    /**
     * @return whether the item sent from this source is left as it is
     */
    boolean shouldSkip(ItemPacketSource source);

    /**
     * @return the component this processor writes
     */
    Key componentType(Item item, ItemBuildContext context);

    /**
     * @return the tag path of that component on versions that keep it as a tag
     */
    Object[] nbtPath(Item item, ItemBuildContext context);

    /**
     * @return the same path, dotted
     */
    String nbtPathString(Item item, ItemBuildContext context);
}
