// Stand-in for CraftEngine's ItemBehaviorFactory (CraftEngine), written from MachineEngine's callers; not the real library.
package net.momirealms.craftengine.core.item.behavior;

import java.nio.file.Path;

import net.momirealms.craftengine.core.plugin.config.ConfigSection;
import net.momirealms.craftengine.core.util.Key;

/**
 * Builds an item behavior from its configuration.
 */
@FunctionalInterface
public interface ItemBehaviorFactory<T extends ItemBehavior> {

    /**
     * @param pack the name of the pack the item is in
     * @param path the file the item is configured in
     * @param id the item id
     * @param section the behavior's settings
     */
    T create(String pack, Path path, Key id, ConfigSection section);
}
