// Stand-in for CraftEngine's ItemProcessorFactory (CraftEngine), written from MachineEngine's callers; not the real library.
package net.momirealms.craftengine.core.item.processor;

/**
 * Builds an item processor from its configured value.
 */
@FunctionalInterface
public interface ItemProcessorFactory<T extends ItemProcessor> {

    T create(Object value);
}
