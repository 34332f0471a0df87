// Stand-in for CraftEngine's UniqueKey (CraftEngine), written from MachineEngine's callers; not the real library.
package net.momirealms.craftengine.core.util;

import org.jetbrains.annotations.NotNull;

/**
 * A key that is known to name one registered entry.
 */
public record UniqueKey(@NotNull Key key) {
}
