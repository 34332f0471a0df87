// Stand-in for CraftEngine's LootFunctionFactory (CraftEngine), written from MachineEngine's callers; not the real library.
package net.momirealms.craftengine.core.loot.function;

import net.momirealms.craftengine.core.plugin.config.ConfigSection;

/**
 * Builds a loot function from its configuration.
 */
@FunctionalInterface
public interface LootFunctionFactory<T extends LootFunction> {

    T create(ConfigSection section);
}
