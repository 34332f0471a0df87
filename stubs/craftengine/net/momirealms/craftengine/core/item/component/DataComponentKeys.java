// Stand-in for CraftEngine's DataComponentKeys (CraftEngine), written from MachineEngine's callers; not the real library.
package net.momirealms.craftengine.core.item.component;

import net.momirealms.craftengine.core.util.Key;

/**
 * The item components by key.
 */
public final class DataComponentKeys {

    public static final Key LORE = Key.of("minecraft", "lore");
}
